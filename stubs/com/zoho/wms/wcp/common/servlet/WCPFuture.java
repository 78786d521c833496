/*
 * Stand-in for WCPFuture of the com.zoho.wms WCP library, which can't be had: the pending result of a
 * request sent by a pool; completed by the response or by the request's time-out.
 */
package com.zoho.wms.wcp.common.servlet;

import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WCPFuture {

    private final WCPRequest request;
    private final WCPResponseCBListener listener;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile WCPResponse response = null;

    public WCPFuture(WCPRequest request, WCPResponseCBListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public WCPRequest getRequest() {
        return request;
    }

    /**
     * @return the response, or null when none came within the time (or the request timed out)
     */
    public WCPResponse get(long timeoutMillis) throws InterruptedException {
        done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        return response;
    }

    public void complete(WCPResponse response) {
        this.response = response;
        done.countDown();
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public void timeout() {
        done.countDown();
        if (listener != null) {
            listener.onTimeout(request);
        }
    }
}
