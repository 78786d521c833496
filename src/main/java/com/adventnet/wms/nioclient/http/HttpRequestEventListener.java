/*
 * Callbacks for the events of a request, each handed that request's HttpRequestWrapper. Besides
 * connect, submit, response, timeout and error events, the websocket ones report the upgrade, a
 * ping sent and the pong data.
 */
package com.adventnet.wms.nioclient.http;

/**
 * Receives the events of an HttpRequest (and of a WebSocketRequest).
 */
public interface HttpRequestEventListener
{
	void onConnect(HttpRequestWrapper req);

	void onSubmit(HttpRequestWrapper req);

	void onResponse(HttpRequestWrapper req);

	void onResponseError(HttpRequestWrapper req);

	void onSubmitError(HttpRequestWrapper req);

	void onConnectError(HttpRequestWrapper req);

	void onReadTimeout(HttpRequestWrapper req);

	/**
	 * Only the disconnect callback is given an error code alongside the wrapper.
	 */
	void onDisconnect(HttpRequestWrapper req, int errorcode);

	void onWriteRefill(HttpRequestWrapper req);

	void onWSUpgrade(HttpRequestWrapper req);

	void onPingSent(HttpRequestWrapper req);

	void onPongReceived(HttpRequestWrapper req, byte[] data);
}
