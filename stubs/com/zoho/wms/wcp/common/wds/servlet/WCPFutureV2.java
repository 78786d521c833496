/*
 * Stand-in for WCPFutureV2 of the com.zoho.wms WCP library, which can't be had: the pending result of a
 * WDS (V2) request; completed by the response or by the request's time-out.
 */
package com.zoho.wms.wcp.common.wds.servlet;

import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WCPFutureV2 {

    private final WCPRequestV2 request;
    private final WCPResponseCBListener listener;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile WCPResponseV2 response = null;

    public WCPFutureV2(WCPRequestV2 request, WCPResponseCBListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public WCPRequestV2 getRequest() {
        return request;
    }

    /**
     * @return the response, or null when none came within the time (or the request timed out)
     */
    public WCPResponseV2 get(long timeoutMillis) throws InterruptedException {
        done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        return response;
    }

    public void complete(WCPResponseV2 response) {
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
