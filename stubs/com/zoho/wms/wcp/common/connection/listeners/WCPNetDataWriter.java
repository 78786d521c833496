/*
 * Stand-in for WCPNetDataWriter of the com.zoho.wms WCP library, which can't be had: the queues a
 * connection writes from, call-back responses first.
 */
package com.zoho.wms.wcp.common.connection.listeners;

public interface WCPNetDataWriter {

    /** @return the next data packet, waiting up to the time; null when none */
    Object poll(long time) throws InterruptedException;

    void add(Object data);

    int size();

    boolean isEmpty();

    Object pollCBResponse();

    int sizeOfCBResponseQueue();
}
