package com.adventnet.wms.common;

import com.adventnet.wms.nioclient.util.NIOCommonUtil;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * Common functionalities of the library; the string, list and hash helpers come from NIOCommonUtil.
 */
public class CommonUtil extends NIOCommonUtil {

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static void putIfNotNull(Hashtable<String, String> ht, String key, String value) {
        if (value != null) {
            ht.put(key, value);
        }
    }
}
