/*
 * Returns the incoming JSON as the new additional data, ignoring the operation name and the
 * previous data.
 */
package com.adventnet.wms.common.transcript;

import org.json.JSONObject;

public class ThreadFirstMsgAddlData implements WMSAddlData {
    @Override
    public JSONObject performOperation(String operation, JSONObject json, JSONObject originalAddlData) {
        return json;
    }

    @Override
    public int getAllocatedSize() {
        return 3 * 1024;
    }
}
