package com.adventnet.wms.nioclient.http;

/**
 * Receives the events of an HttpRequest made in stream mode: the reply comes as data as it arrives.
 */
public interface HttpStreamRequestEventListener
{
	void onSubmit(HttpRequestWrapper req);

	void onData(HttpRequestWrapper req);

	void onComplete(HttpRequestWrapper req);

	void onResponseError(HttpRequestWrapper req);

	void onSubmitError(HttpRequestWrapper req);

	void onConnectError(HttpRequestWrapper req);

	void onReadTimeout(HttpRequestWrapper req);

	void onDisconnect(HttpRequestWrapper req);

	void onWriteRefill(HttpRequestWrapper req);
}
