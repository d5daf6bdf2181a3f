package com.bradero.im.sdk;

/**
 * States in which the web socket is used to connect to the messaging server.
 */
public enum ConnectionSocketState {
	/**
	 * The AUC states come before the websocket states because authentication runs before the
	 * socket connects.
	 */
	CREATED,
	CONNECTING_AUC,
	CONNECTED_AUC,
	CONNECT_CREATED,
	CONNECTING,
	OPEN,
	CLOSING,
	CLOSED
}
