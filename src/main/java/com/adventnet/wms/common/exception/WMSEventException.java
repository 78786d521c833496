/*
 * A WMSException subclass with only a message constructor.
 */
package com.adventnet.wms.common.exception;

public class WMSEventException extends WMSException {

    public WMSEventException(String msg) {
        super(msg);
    }
}
