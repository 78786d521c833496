/*
 * Maps integer type codes to one shared handler instance per code. The handlers are built once, in
 * a static block that runs when the class loads, and getWmsAddlData looks them up by code.
 */
package com.adventnet.wms.common.transcript;

import java.util.Hashtable;

public class WMSAddlDataFactory {

    /**
     * Shared by every caller for the life of the class. Hashtable synchronizes each get and put.
     */
    private static Hashtable<Integer, WMSAddlData> wmsAddlData = new Hashtable<>(10) ;

    public static final int DR_ADDL_TYPE = 1 ;
    public static final int THREAD_ADDL_TYPE = 2 ;
    public static final int THREAD_CUSTOM_ADDL_TYPE = 3 ;
    public static final int THREAD_LASTMSG_ADDL_TYPE = 4;
    public static final int DELETE_MSG_FOR_USER_TYPE = 5;
    /**
     * Codes fall into groups: 1 to 5, 301 to 304, and 401.
     */
    public static final int REACTIONS_ADDL_TYPE = 301 ;
    public static final int PLATFORM_MSG_ADDL_TYPE = 302 ;
    public static final int TRANSLATION_ADDL_TYPE = 303 ;
    public static final int MODERATION_MSG_TYPE = 304 ;
    public static final int SIQ_MSG_ADDL_TYPE = 401 ;
    static {
        wmsAddlData.put(DR_ADDL_TYPE, new DRAddlData());
        wmsAddlData.put(THREAD_ADDL_TYPE, new ThreadAddlData());
        wmsAddlData.put(THREAD_CUSTOM_ADDL_TYPE, new ThreadCustomAddlData());
        wmsAddlData.put(REACTIONS_ADDL_TYPE, new ReactionsAddlData());
        wmsAddlData.put(PLATFORM_MSG_ADDL_TYPE, new CliqPlatformMessageAddlData());
        wmsAddlData.put(TRANSLATION_ADDL_TYPE, new CliqMessageTranslationAddlData());
        wmsAddlData.put(MODERATION_MSG_TYPE, new ModerationMessageAddlData());
        wmsAddlData.put(SIQ_MSG_ADDL_TYPE, new SIQMessageAddlData());
        wmsAddlData.put(DELETE_MSG_FOR_USER_TYPE, new DeleteMsgForUserAddlData());
    }

    /**
     * Returns the same instance on every call, so callers share the handler. A code with no entry,
     * such as THREAD_LASTMSG_ADDL_TYPE (4) or any unlisted number, gives null, so callers must
     * check the result.
     */
    public static WMSAddlData getWmsAddlData(int type) {
        return wmsAddlData.get(type);
    }
}
