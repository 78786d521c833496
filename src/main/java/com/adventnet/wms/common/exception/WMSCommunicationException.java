/*
 * A WMSException that can also carry the status of a failed call and an error stream. Built from
 * the message alone, the status stays 0 and the stream stays null.
 */
package com.adventnet.wms.common.exception;

import java.io.InputStream;

public class WMSCommunicationException extends WMSException {

    private int status = 0;
    private InputStream errorStream = null;

    public WMSCommunicationException(String msg) {
        super(msg);
    }

    public WMSCommunicationException(int status, InputStream errorStream, String msg) {
        super(msg);
        this.status = status;
        this.errorStream = errorStream;
    }

    public int getStatus() {
        return status;
    }

    public InputStream getErrorStream() {
        return errorStream;
    }
}
