/*
 * Listener base whose connect, lost and error hooks default to no-ops.
 */
package com.bradero.im.sdk;

public abstract class ConnectionCallback {
    public void onConnect(Connection connection) {}
    public void onConnectionLost() {}
    public void onConnectError(String message) {}
}
