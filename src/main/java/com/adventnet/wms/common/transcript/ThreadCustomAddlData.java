/*
 * Stores an operation's JSON in a thread's additional-data JSON, under a key chosen by the
 * operation name. performOperation resolves the name to the Operation enum and passes it to
 * performDataAddtion. Unknown names and any exception are logged, and the original data is
 * returned as it was given.
 */
package com.adventnet.wms.common.transcript;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ThreadCustomAddlData implements WMSAddlData {

    /**
     * Each constant's key is the JSON field that performDataAddtion writes; for example,
     * ADD_LINK_INFO writes thread_link_info.
     */
    private enum Operation {

        ADD_LINK_INFO("thread_link_info"),
        ADD_THREAD_STATE_INFO("thread_state_info")
        ;

        private String key;

        Operation(String key) {

            this.key = key ;
        }

        public String getKey() {

            return key;
        }
    }
    private static final Logger LOGGER = Logger.getLogger(ThreadCustomAddlData.class.getName());

    @Override
    public int getAllocatedSize() {
        return 2 * 1024;
    }

    @Override
    public JSONObject performOperation(String operation, JSONObject operationalData, JSONObject originalData) {

        Operation operationEnum = null ;
        try {
            // valueOf matches constant names exactly, including case. An unknown name throws
            // IllegalArgumentException and null throws NullPointerException; both leave
            // operationEnum null and lead to the unsupported-operation log.
            operationEnum = Operation.valueOf(operation);
        }
        catch (Exception e) {

            // ignore
        }

        try {

            if (operationEnum != null) {
                originalData = performDataAddtion(operationalData, originalData, operationEnum) ;
            }
            else {
                LOGGER.info("Unsupported operation for thread custom additional data. Operation :  "+operation);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occured while performing operation for thread custom additional data ",ex);
        }

		return originalData ;
    }

    private JSONObject performDataAddtion(final JSONObject operationalData, final JSONObject originalData, final Operation operationEnum) {

        JSONObject finalData = originalData ;

        // A null or empty original is replaced by a new object, so an empty object passed by the
        // caller is never changed, while a non-empty one is changed in place. Example:
        // ADD_LINK_INFO with {"a":1} on {} gives {"thread_link_info":{"a":1}}.
        if (finalData == null || finalData.length() == 0) {
            finalData = new JSONObject();
        }

        if(operationalData != null) {
            // Repeating an operation overwrites the earlier value under the same key, and a null
            // operationalData adds nothing.
            finalData.put(operationEnum.getKey(), operationalData);
        }

        return finalData ;
    }


}
