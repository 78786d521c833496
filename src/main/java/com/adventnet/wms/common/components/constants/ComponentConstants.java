/*
 * Defines error codes and messages for the StatsDB module and builds lookup tables from them. Each
 * enum constant pairs a numeric code with a message, and the module itself has code 100 and the
 * name "StatsDB". A static initializer walks the constants once and files the constant names and
 * messages by module code, then by error code. The results are wrapped as unmodifiable maps that
 * the getters return.
 */
package com.adventnet.wms.common.components.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ComponentConstants {
    /**
     * Codes must stay distinct within the module, since the lookup maps key on them and a repeated
     * code would overwrite an earlier entry. Codes 22 and 29 share a message but stay separate.
     */
    public enum StatsDB {
        INF_PROP_FILE_NOT_FOUND(1, "influxstats properties file not found"),
        STATSCONF_NOT_INITIALIZED(2, "StatsConf not initialized"),
        STATRECORD_MALFORMED(3, "StatRecord is malformed"),
        STATRECORD_NOT_INITIALIZED(4, "StatRecord is not initialized"),
        STATRECORD_COL_HEADER_MALFORMED(5, "Error in addKeyBytes"),
        STATRECORD_ERR_IN_ADD_DATA(21, "Error in addData"),
        STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA(22, "OutOfBoundsException, either array is not defined, or extra value"),
        STATRECORD_DISPTACH_UNKNOWN_ERR(23, "Unknown error in sendData to Dispatcher method"),
        STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR(24, "String to byte conversion error"),
        STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR(25, "Error in sendData to Dispatcher"),
        STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION(29, "OutOfBoundsException, either array is not defined, or extra value"),
        ENCODE_VALUE_EXCEPTION(30, "Encode value exception"),
        ;

        private final int errorCode;
        private final String errorMessage;

        StatsDB(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return this.errorCode;
        }
        public String getErrorMessage() {
            return this.errorMessage;
        }

        /**
         * Static, so the module name and code can be read without choosing a constant.
         */
        public static String getModuleName() {
            return "StatsDB";
        }
        public static int getModuleCode() {
            return 100;
        }

    }

    public static final Map<Integer, String> MODULE_MAP;
    public static final Map<Integer, HashMap<Integer, String>> ERROR_CODE_MAP;
    public static final Map<Integer, HashMap<Integer, String>> ERROR_MESSAGE_MAP;

    static {
        HashMap<Integer, String> moduleMap = new HashMap<>();
        HashMap<Integer, HashMap<Integer, String>> errorCodeMap = new HashMap<>();
        HashMap<Integer, HashMap<Integer, String>> errorMessageMap = new HashMap<>();
        moduleMap.put(StatsDB.getModuleCode(), StatsDB.getModuleName());
        HashMap<Integer, String> statsDBErrorNames = new HashMap<>();
        // toString on an enum constant gives its declared name, so code 3 maps to
        // "STATRECORD_MALFORMED".
        Arrays.stream(StatsDB.values()).forEach(statsDB -> statsDBErrorNames.put(statsDB.getErrorCode(), statsDB.toString()));
        errorCodeMap.put(StatsDB.getModuleCode(), statsDBErrorNames);
        HashMap<Integer, String> statsDBErrorMessages = new HashMap<>();
        // ERROR_MESSAGE_MAP.get(100).get(22) then returns the OutOfBoundsException message.
        Arrays.stream(StatsDB.values()).forEach(statsDB -> statsDBErrorMessages.put(statsDB.getErrorCode(), statsDB.getErrorMessage()));
        errorMessageMap.put(StatsDB.getModuleCode(), statsDBErrorMessages);
        // Only the outer maps are wrapped; the getters below hand out these same instances on
        // every call.
        MODULE_MAP = Collections.unmodifiableMap(moduleMap);
        ERROR_CODE_MAP = Collections.unmodifiableMap(errorCodeMap);
        ERROR_MESSAGE_MAP = Collections.unmodifiableMap(errorMessageMap);
    }

    public static Map<Integer, String> getModuleCodeMap() {
        return MODULE_MAP;
    }
    public static Map<Integer, HashMap<Integer, String>> getErrorCodeMap() {
        return ERROR_CODE_MAP;
    }
    public static Map<Integer, HashMap<Integer, String>> getErrorMessageMap() {
        return ERROR_MESSAGE_MAP;
    }
}
