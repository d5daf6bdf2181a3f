/*
 * Public class that declares no fields, constructors or methods.
 */
package com.bradero.im.sdk;

public class ConnectionDelegate {
}
