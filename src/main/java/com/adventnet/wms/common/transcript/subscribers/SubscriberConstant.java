/*
 * Key names and limits for subscriber files. SubscriberFileHeader.intialize writes
 * MAX_SUBSCRIBER_FILE_STORAGE into each header's allocation field.
 */
package com.adventnet.wms.common.transcript.subscribers;

public class SubscriberConstant {

    public static final String WMSID = "wmsid";
    public static final String ISGUEST = "isguest";
    public static final String MUTED_TILL_TIME = "mutedtilltime";
    public static final String ARCHIVED_TILL_TIME = "archivedtilltime";
    public static final int MAX_SUBSCRIBER_FILE_STORAGE = 10000;
    public static final int BLOOM_FILTER_MAX_SIZE = 100*1024; // 100 KB
    public static final int BLOOM_FILTER_HASHCOUNT = 2;
}
