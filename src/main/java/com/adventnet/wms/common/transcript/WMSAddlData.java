/*
 * Contract for handlers that turn an operation and its JSON into updated additional data.
 */
package com.adventnet.wms.common.transcript;

import org.json.JSONObject;

public interface WMSAddlData {

    JSONObject performOperation(String operation, JSONObject json, JSONObject originalAddlData) ;

    int getAllocatedSize();

}
