package com.adventnet.wms.common.websocket;

import com.adventnet.wms.common.exception.WMSCommunicationException;

import java.util.Hashtable;

/**
 * A client WebSocket connection to the messaging server.
 */
public abstract class WebSocket {

	// extra headers sent with the handshake
	protected Hashtable<String, String> headers = new Hashtable<String, String>();

	// true while a request waits for its response
	protected boolean inprogress = false;

	// socket send buffer size, -1 for the system default
	protected int sendbuffersize = -1;

	/**
	 * The handler gets this connection's open, message and close events, as declared by
	 * WebSocketHandler.
	 */
	public abstract void setHandler(WebSocketHandler handler);

	public abstract void addCookie(String key, String value);

	public abstract void connect() throws WMSCommunicationException;

	public abstract boolean write(String msg) throws WMSCommunicationException;

	public abstract boolean writeBinary(byte[] msg) throws WMSCommunicationException;

	public abstract void hold();

	public abstract void resume();

	public abstract void close();
}
