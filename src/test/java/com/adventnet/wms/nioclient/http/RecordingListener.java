/*
 * Turns every HttpRequestEventListener callback into an entry in an Events queue, under a name the
 * tests await, carrying the useful payload: the wrapper, the reply text, the HttpResponse, a
 * status code or a disconnect code. onWriteRefill serves streamed uploads. Each refill takes the
 * next queued chunk and writes it, marking it as the last one when the queue becomes empty.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.testutil.Events;

import java.util.LinkedList;

/**
 * Records each event of a request; for a streamed upload it writes the given chunks on each write refill.
 */
public class RecordingListener implements HttpRequestEventListener {

    public final Events events = new Events();
    public final LinkedList<String> uploadChunks = new LinkedList<>();

    public void onConnect(HttpRequestWrapper req) {
        events.add("connect", req);
    }

    public void onSubmit(HttpRequestWrapper req) {
        events.add("submit", req);
    }

    public void onResponse(HttpRequestWrapper req) {
        HttpResponse response = req.getResponse();
        // Uses the full body when present and otherwise the gathered chunk data, so chunked
        // replies are read too; if both are null, the text is empty.
        byte[] data = response.getBody() != null ? response.getBody() : response.getChunk();
        events.add("response", new String(data == null ? new byte[0] : data));
        // The HttpResponse itself is queued too, so tests can parse multipart data from it.
        events.add("reply", response);
    }

    public void onResponseError(HttpRequestWrapper req) {
        events.add("responseError", req.getResponse().getResponseCode());
    }

    public void onSubmitError(HttpRequestWrapper req) {
        events.add("submitError", req);
    }

    public void onConnectError(HttpRequestWrapper req) {
        events.add("connectError", req);
    }

    public void onReadTimeout(HttpRequestWrapper req) {
        events.add("readTimeout", req);
    }

    public void onDisconnect(HttpRequestWrapper req, int errorcode) {
        events.add("disconnect", errorcode);
    }

    public void onWriteRefill(HttpRequestWrapper req) {
        events.add("writeRefill", req);
        try {
            // The queue is locked while a chunk is taken and written, so the "last chunk" check
            // matches the chunk being sent.
            synchronized (uploadChunks) {
                if (!uploadChunks.isEmpty()) {
                    String chunk = uploadChunks.poll();
                    // The second argument is true only for the final chunk; refills that arrive
                    // after the queue is empty write nothing.
                    req.getRequest().writeToStream(chunk, uploadChunks.isEmpty());
                }
            }
        } catch (Exception e) {
            // A failed write is recorded as an event rather than thrown back into the client.
            events.add("writeFailed", e);
        }
    }

    public void onWSUpgrade(HttpRequestWrapper req) {
        events.add("upgrade", req);
    }

    public void onPingSent(HttpRequestWrapper req) {
        events.add("pingSent", req);
    }

    public void onPongReceived(HttpRequestWrapper req, byte[] data) {
        events.add("pong", new String(data));
    }
}
