/*
 * Holds a type number, an operation name and a JSON payload. All three are set once in the
 * constructor and exposed only through getters.
 */
package com.adventnet.wms.common.transcript;

import org.json.JSONObject;

public class WMSAddlDataEvent {
    private int type ;
    private String operation ;
    private JSONObject operationalData ;

    public WMSAddlDataEvent(int type, String operation, JSONObject operationalData) {
        this.type = type ;
        this.operation = operation ;
        this.operationalData = operationalData ;
    }

    public int getType() {
        return type;
    }

    public String getOperation() {
        return operation;
    }

    public JSONObject getOperationalData() {
        return operationalData;
    }
}
