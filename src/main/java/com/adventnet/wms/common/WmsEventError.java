/*
 * Carries an error as an integer code and message, and converts it to and from a Hashtable whose
 * "code" entry holds the code as a decimal string, so wrap and the Hashtable constructor
 * round-trip.
 */
package com.adventnet.wms.common;

import java.util.Hashtable;

public class WmsEventError {

    private int code = -1;

    private String msg = "";

    public WmsEventError(String msg) {
        this.code = 500;
        this.msg = msg;
    }

    public WmsEventError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public WmsEventError(Hashtable ht) {
        // A missing or non-numeric "code" entry makes parseInt throw NumberFormatException.
        this.code = Integer.parseInt((String) ht.get("code"));
        this.msg = (String) ht.get("msg");
    }

    public int getErrorCode() {
        return this.code;
    }

    public String getErrorMessage() {
        return this.msg;
    }

    public Hashtable wrap() {
        Hashtable ht = new Hashtable();
        ht.put("code", "" + code);
        ht.put("msg", msg);
        return ht;
    }

    @Override
    public String toString(){
        return "WmsEventError : [" + this.code + "] - "+ this.msg;
    }
}
