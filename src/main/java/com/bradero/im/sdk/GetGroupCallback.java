/*
 * Single-method callback that receives one result string via onResult.
 */
package com.bradero.im.sdk;

public interface GetGroupCallback {
    void onResult(String result);
}
