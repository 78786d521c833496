/*
 * Stand-in for WCPException of the com.zoho.wms WCP library, which can't be had.
 */
package com.zoho.wms.wcp.common.exception;

public class WCPException extends Exception {

    public enum ErrorResponse {
        INVALID_IAM_SERVICE_NAME
    }

    private ErrorResponse errorResponse = null;

    public WCPException(String msg) {
        super(msg);
    }

    public WCPException(String msg, ErrorResponse errorResponse) {
        super(msg);
        this.errorResponse = errorResponse;
    }

    public WCPException(String msg, String poolName, String sid) {
        super(msg + " poolName=" + poolName + " sid=" + sid);
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
