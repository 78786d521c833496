package com.adventnet.wms.common.exception;

import java.text.MessageFormat;

public class WMSException extends Exception {

    public WMSException(String msg) {
        super(msg);
    }

    /**
     * @param pattern a java.text.MessageFormat pattern
     * @param args the values of its place holders
     */
    public WMSException(String pattern, Object... args) {
        super(MessageFormat.format(pattern, args));
    }
}
