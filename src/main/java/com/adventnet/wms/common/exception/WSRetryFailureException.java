/*
 * A WMSException subclass that takes just a message.
 */
package com.adventnet.wms.common.exception;

public class WSRetryFailureException extends WMSException {

    public WSRetryFailureException(String msg) {
        super(msg);
    }
}
