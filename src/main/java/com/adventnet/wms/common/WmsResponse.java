/*
 * Pairs an integer status code with an optional data object, and data stays null when only a code
 * is given.
 */
package com.adventnet.wms.common;

public class WmsResponse {

    private int statuscode = 0;
    private Object data = null;

    public WmsResponse(int scode) {
        this.statuscode = scode;
    }

    public WmsResponse(int scode, Object data) {
        this.statuscode = scode;
        this.data = data;
    }

    public int getStatusCode() {
        return this.statuscode;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        // A null data prints as "null".
        return "status:" + statuscode + " data:" + data;
    }
}
