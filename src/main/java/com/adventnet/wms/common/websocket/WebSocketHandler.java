package com.adventnet.wms.common.websocket;

/**
 * Receives the events of a WebSocket connection.
 */
public interface WebSocketHandler {

	void onOpen();

	/**
	 * This takes text messages only; the interface has no call for binary data.
	 */
	void onMessage(String msg);

	/**
	 * @param status the connection status at close (closed -1, aborted -2, error -3)
	 */
	void onClose(int status);
}
