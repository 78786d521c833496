/*
 * Defines the integer message-type codes used across the messaging layer, plus a lookup from a
 * code to its group and subgroup labels. Most constants are set by constructing a WMSMsgType: its
 * constructor puts the instance into the shared MTYPE_MAP, and getMtype() returns the same code,
 * so declaring the constant also registers it. The remaining constants are plain literals and stay
 * out of the map. getGroup and getSubGroup read that map, while Group classifies codes by fixed
 * comparison lists and subGroup just formats the number.
 */
package com.adventnet.wms.common;

import java.util.HashMap;
import java.util.Map;

public class WMSTypes {

    /**
     * Must stay declared above every constant. Static fields initialise in textual order, so if a
     * WMSMsgType were built before this line ran, its constructor's put would hit a null map and
     * class loading would fail with ExceptionInInitializerError. The map is keyed by code, and a
     * second registration with the same code replaces the first.
     */
    private static final Map<Integer, WMSMsgType> MTYPE_MAP = new HashMap<>();

    /**
     * The three-argument form records both a group and a subgroup, and the constant gets the code
     * back through getMtype(). So SERVER_PING_MSG equals -110, getGroup(-110) returns "User" and
     * getSubGroup(-110) returns "Control Msg".
     */
    public static final int SERVER_PING_MSG = new WMSMsgType(-110, "User", "Control Msg").getMtype();
    public static final int WMS_DOMAIN_RECONNECT_ACK = new WMSMsgType(-30, "User", "Control Msg").getMtype();

    public static final int WMS_DOMAIN_RECONNECT = new WMSMsgType(-25, "User", "Control Msg").getMtype();

    public static final int PS_STRM_ACK = new WMSMsgType(-20, "User", "Control Msg").getMtype();

    public static final int WM_INVALID_TOKEN = new WMSMsgType(-17, "User", "Control Msg").getMtype();

    public static final int PS_REG_ACK = new WMSMsgType(-16, "User", "Control Msg").getMtype();

    public static final int CT_MOBILEAPP_PNSREGISTER = new WMSMsgType(-15, "User", "Control Msg").getMtype();

    public static final int CT_MOBILEAPP_DISABLE = new WMSMsgType(-14, "User", "Control Msg").getMtype();


    public static final int WM_INVALID_AUTH_PARAMS = new WMSMsgType(-12, "User", "Control Msg").getMtype();

    public static final int WM_WS_RECONNECT = new WMSMsgType(-11, "User", "Control Msg").getMtype();

    /**
     * Carries the same code, -11, as WM_WS_RECONNECT, so the two constants are equal ints and this
     * registration replaces the map entry for -11. Both use "User"/"Control Msg", so lookups for
     * -11 give the same result either way.
     */
    public static final int WM_WS_DISCONNECT = new WMSMsgType(-11, "User", "Control Msg").getMtype();

    public static final int WM_SYSINFO_MSG = new WMSMsgType(-10, "User", "Control Msg").getMtype();

    public static final int WM_ACK_DETACH = new WMSMsgType(-9, "User", "Control Msg").getMtype();

    public static final int WM_ACK_ATTACH = new WMSMsgType(-8, "User", "Control Msg").getMtype();

    public static final int WM_SERVICE_MSG = new WMSMsgType(-7, "User", "Control Msg").getMtype();

    public static final int WM_CLOSE_STREAM = new WMSMsgType(-6, "User", "Control Msg").getMtype();

    public static final int WM_DISABLE = new WMSMsgType(-5, "User", "Control Msg").getMtype();

    public static final int WM_CONN_UP = new WMSMsgType(-4, "User", "Control Msg").getMtype();

    public static final int WM_SERVER_UP = new WMSMsgType(-3, "User", "Control Msg").getMtype();

    public static final int WM_NFY_LOGOUT = new WMSMsgType(-2, "User", "Control Msg").getMtype();

    public static final int WM_RECONNECT = new WMSMsgType(-1, "User", "Control Msg").getMtype();
    /**
     * Code 0 closes the run of negative codes, and each code from -110 up to here is registered
     * under "User"/"Control Msg".
     */
    public static final int WM_ACK_CONNECT = new WMSMsgType(0, "User", "Control Msg").getMtype();


    /**
     * Positive codes 1 to 5 are registered with subgroup "Direct Msg".
     */
    public static final int WM_INFO = new WMSMsgType(1, "User", "Direct Msg").getMtype();
    public static final int WM_CUSTOM = new WMSMsgType(2, "User", "Direct Msg").getMtype();
    public static final int WM_LOGOUT = new WMSMsgType(3, "User", "Direct Msg").getMtype();
    public static final int WM_CROSSPRODUCT = new WMSMsgType(4, "User", "Direct Msg").getMtype();
    public static final int WM_GAMEMSG = new WMSMsgType(5, "User", "Direct Msg").getMtype();


    /**
     * A plain literal, not registered, so getGroup(6) falls through to "others" and getSubGroup(6)
     * returns "6", unlike the neighbouring codes that carry labels. Every code assigned this way
     * behaves the same.
     */
    public static final int WM_PRESENCE = 6;


    /**
     * The two-argument form leaves the subgroup at "Default", so getSubGroup(10) returns "Default"
     * and getGroup(10) returns "Chat".
     */
    public static final int CT_JOIN = new WMSMsgType(10, "Chat").getMtype();
    public static final int CT_QUIT = new WMSMsgType(11, "Chat").getMtype();
    public static final int CT_TXT_MSG = new WMSMsgType(12, "Chat").getMtype();
    public static final int CT_NFY_USERSTATUS = new WMSMsgType(13, "Chat").getMtype();
    public static final int CT_NFY_USERADD = new WMSMsgType(14, "Chat").getMtype();
    public static final int CT_NFY_USERDELETE = new WMSMsgType(15, "Chat").getMtype();
    public static final int CT_INF_MSG = new WMSMsgType(16, "Chat").getMtype();
    public static final int CT_GUEST_DENIED = new WMSMsgType(17, "Chat").getMtype();
    public static final int CT_NFY_GUESTACCESS = new WMSMsgType(18, "Chat").getMtype();
    public static final int CT_NFY_SETTITLE = new WMSMsgType(19, "Chat").getMtype();
    public static final int CT_ATT_MSG = new WMSMsgType(20, "Chat").getMtype();

    public static final int WM_NFY_COLLABADD = new WMSMsgType(21, "Chat").getMtype();
    public static final int WM_NFY_COLLABDELETE = new WMSMsgType(22, "Chat").getMtype();

    public static final int WM_NFY_STATUS = new WMSMsgType(23, "Presence", "Status").getMtype();
    public static final int WM_NFY_CSTATUSCHANGE = new WMSMsgType(24, "Presence", "Status").getMtype();

    public static final int WM_NFY_USERIMGCHANGE = new WMSMsgType(25, "User", "Direct Msg").getMtype();

    public static final int CT_MEET_MSG = new WMSMsgType(26, "Chat").getMtype();
    public static final int CONTACT_INFO = new WMSMsgType(27, "Presence", "Status").getMtype();

    public static final int CT_CLOSE_WIN = new WMSMsgType(28, "Chat").getMtype();

    public static final int WM_AV_MSG = new WMSMsgType(29, "User", "AV").getMtype();

    public static final int CT_TWEET_MSG = new WMSMsgType(30, "Chat").getMtype();

    public static final int TP_ADD_BOOK = 31;
    public static final int WM_CLEAR_NOTI = new WMSMsgType(32, "User", "Direct Msg").getMtype();
    public static final int WM_ACTIVE_CHATS = new WMSMsgType(33, "User", "Direct Msg").getMtype();
    public static final int WM_CLEAR_ACTIVE_CHATS = new WMSMsgType(34, "User", "Direct Msg").getMtype();

    public static final int CT_LEAVE_SUPPORT_MSG = new WMSMsgType(35, "Chat").getMtype();

    public static final int CT_NFY_SKIPTRANS = new WMSMsgType(36, "Chat").getMtype();

    public static final int WM_USER_LANG_CHANGE =  new WMSMsgType(37, "User", "Direct Msg").getMtype();

    public static final int WM_SYSTEM_MSG = new WMSMsgType(38, "User", "Direct Msg").getMtype();

    /**
     * Codes 39 to 42 are literals and therefore unregistered, so lookups for them yield "others"
     * and the number itself.
     */
    public static final int WM_FEED_ACC_SUB = 39;
    public static final int WM_FEED_SUB = 40;
    public static final int WM_S2S_FEED = 41;

    public static final int WMS_CONTINUE_CHAT_INFO = 42;
    public static final int WM_ACS_MSG = new WMSMsgType(43, "User", "Direct Msg").getMtype();
    public static final int WM_MEETING_INFO = new WMSMsgType(44, "Chat").getMtype();
    public static final int WM_DNAME_UPDATE = new WMSMsgType(45, "User", "Direct Msg").getMtype();
    public static final int WM_TICKET_MSG = 46;
    public static final int CT_NFY_HISTORY = new WMSMsgType(47, "Chat").getMtype();
    public static final int CT_UPD_CHATINFO = new WMSMsgType(48, "Chat").getMtype();
    public static final int CT_SESS_ATTACHED = new WMSMsgType(49, "Chat").getMtype();
    public static final int WM_ACTIVE_CHATS_INFO = new WMSMsgType(50, "Chat").getMtype();
    public static final int WM_NFY_SHOWSTATUS = 51;
    public static final int MODIFIED_CONTACTS = new WMSMsgType(52, "Presence", "Status").getMtype();
    public static final int CONTACT_CHECKSUM = new WMSMsgType(53, "Presence", "Status").getMtype();
    public static final int WM_NFY_OWNSTATUS = new WMSMsgType(54, "Presence", "Status").getMtype();
    public static final int WM_PNS_STOPPED = 55;
    public static final int LB_WM_NFY_STATUS = 56;
    public static final int CT_NFY_MOBILEUC = new WMSMsgType(57,"Chat").getMtype();
    public static final int CT_NFY_MUTECHAT = new WMSMsgType(58, "Chat").getMtype();

    public static final int WM_WEBRTC_MSG = new WMSMsgType(59, "User",  "AV").getMtype();

    public static final int CT_BOT_LIST = new WMSMsgType(60, "User", "Direct Msg").getMtype();
    public static final int CT_BOT_MSG = new WMSMsgType(61, "User", "Direct Msg").getMtype();
    public static final int WM_ZTI_CROSSPRODUCT = new WMSMsgType(62, "User", "Direct Msg").getMtype();
    public static final int CT_MSG_DELETE = new WMSMsgType(63, "Chat").getMtype();
    public static final int CT_MSG_EDIT = new WMSMsgType(64, "Chat").getMtype();
    public static final int CT_MSG_EDIT_APPEND = new WMSMsgType(65, "Chat").getMtype();
    public static final int CT_SYSTEM_EDIT = new WMSMsgType(66, "Chat").getMtype();
    public static final int CT_MSG_DELETE_FOR_USER = new WMSMsgType(67, "Chat").getMtype();
    public static final int CT_MSG_VIEW_COUNT = new WMSMsgType(68, "Chat").getMtype();
    /**
     * Codes jump from 68 to 70 here, so lookups for 69 find nothing in the map and return "others"
     * and "69".
     */
    public static final int CT_MSG_ADDL = new WMSMsgType(70, "Chat").getMtype();
    public static final int CT_MSG_READ = new WMSMsgType(71, "Chat").getMtype();

    public static final int WM_MSG_REACTIONS = new WMSMsgType(72, "Chat").getMtype();
    public static final int WM_MSG_REACTION_SENDER = new WMSMsgType(73, "Chat").getMtype();
    public static final int NFY_REACTION_MSG_SENDER = new WMSMsgType(74, "Chat").getMtype(); 
    public static final int CT_CFG_CHANGE = new WMSMsgType(80, "Chat").getMtype();
    public static final int CT_MSG_UNDELETE = 84;

    public static final int WM_NFY_USER_META_CHANGE = new WMSMsgType(90, "User", "Direct Msg").getMtype();
    /**
     * Registered with only a group, so its subgroup reads "Default", even though its neighbours at
     * 90 and 92 carry explicit subgroups.
     */
    public static final int WM_NFY_USER_META = new WMSMsgType(91, "User").getMtype();
    public static final int WM_NFY_BCHATSETTINGS = new WMSMsgType(92, "User","Bar Chat Settings").getMtype();

    // Support chat start
    public static final int CT_GUEST_REQ = new WMSMsgType(100, "Chat").getMtype();
    public static final int CT_NFY_APPROVAL = new WMSMsgType(102, "Presence", "Status").getMtype();

    public static final int NFY_GUEST_LINK = new WMSMsgType(103, "Chat").getMtype();

    public static final int NFY_USER_TYPING = new WMSMsgType(104, "Chat").getMtype();
    public static final int NFY_USER_IDLE = new WMSMsgType(105, "Chat").getMtype();
    public static final int NFY_REQ_CSUPPORT = 106;
    public static final int NFY_ACC_CSUPPORT = 108;
    public static final int NFY_QIT_CSUPPORT = 109;
    public static final int NFY_USER_ENTERED = new WMSMsgType(110, "Chat").getMtype();
    public static final int NFY_USER_BUZZ = 111;
    public static final int CT_NFY_MSG = new WMSMsgType(112, "Chat").getMtype();
    public static final int CT_END_CSUPPORT = new WMSMsgType(113, "Chat").getMtype();
    public static final int NFY_LS_OPERATIONS = new WMSMsgType(114, "Chat").getMtype();
    public static final int NFY_PUSH_MSG = 115;
    public static final int CT_EVT_MSG = new WMSMsgType(116, "Chat").getMtype();
    // Support chat end

    public static final int MOD_MSG_REVOKE = new WMSMsgType(121, "Chat").getMtype();

    //Notification Channel
    public static final int NFY_BADGE_MSG = new WMSMsgType(200, "User").getMtype();
    // Contacts
    public static final int NFY_CONTACT_ADD = new WMSMsgType(250, "Presence", "Status").getMtype();
    public static final int NFY_CONTACT_REM = new WMSMsgType(251, "Presence", "Status").getMtype();
    public static final int NFY_CONTACT_DEL = new WMSMsgType(252, "Presence", "Status").getMtype();
    public static final int NFY_CONTACT_INFO = new WMSMsgType(253, "Presence", "Status").getMtype();

    /**
     * The 300-series block and most codes after it are literals, so getGroup reports "others" for
     * them. Among the later codes, only WM_GRP_MSG (700) and CLIQ_AV_MSG (5000) are registered.
     */
    public static final int MP_LOGIN = 300;
    public static final int MP_LOGOUT = 301;
    public static final int MP_RELOGIN = 302;
    public static final int MP_PRESENCE = 303;
    public static final int MP_CONTACT_UPDATE = 304;
    public static final int MP_CONTACT_INF_UPDATE = 305;
    public static final int MP_SERVER_DOWN = 306;
    public static final int MP_ADDBOOK = 307;
    public static final int MP_CONTACT_ZOHOSTATUS = 308;
    public static final int MP_LOGIN_CAPTCHA = 309;

    public static final int WM_BANNER_MSG = 351;
    public static final int WM_ANNOUNCEMENT_MSG = 352;

    public static final int NFY_REBUILD_SESSION = 400;

    //RemoteAccess
    public static final int WM_RMAPI_MSG = 501;

    public static final int WM_ZTI_MSG = 600;
    public static final int WM_ZTI_FAIL_MSG = 601;
    public static final int WM_ZTI_RELOAD_EXTN = 602;
    public static final int WM_ZTI_DISABLE = 603;
    public static final int WM_DMS_MSG = 650;

    public static final int DMS_DOS_BLOCK = 660;
    public static final int DMS_SERVICE_DOWN = 670;

    /**
     * Registered under "Presence"/"Message", while codes 701 to 704 beside it are not.
     */
    public static final int WM_GRP_MSG = new WMSMsgType(700, "Presence", "Message").getMtype();
    public static final int WM_GRP_PRESENCE = 701;

    public static final int WM_GRP_ACCEPT = 702;

    public static final int WM_GRP_TOUCH_MSG = 703;

    public static final int NFY_PRESDISABLED = 704;
    public static final int WM_PUBSUB = 800;


    /**
     * Registered as "User"/"AV". The 5001 to 5504 codes after it are literals, so each maps to
     * "others" and to its own number.
     */
    public static final int CLIQ_AV_MSG = new WMSMsgType(5000, "User", "AV").getMtype();
    public static final int SSRC_USER_INFO = 5001;
    public static final int UPSTREAM_DEGRADE = 5002;
    public static final int DOWNSTREAM_DEGRADE = 5003;
    public static final int USER_AUDIO_MUTE = 5004;
    public static final int USER_VIDEO_MUTE = 5005;
    public static final int USER_LIVE_IMAGE = 5006;
    public static final int UNIFIED_ACTIVE_SPEAKERS = 5007;
    public static final int ACTIVEUSER_SOLO_OR_INTERACTIVE = 5008;
    public static final int EVICT_LEASTACTIVE_HANDRAISEPARTICIPANT = 5009;
    public static final int SWITCHTOSILENT = 5010;
    public static final int CLIENTREACTIONS = 5011;
    public static final int VIDEOSTREAMIDLIST = 5012;
    public static final int NOTIFY_RESOLUTION_CHANGE = 5013;
    public static final int FOCUSSPEAKER_MUTE_STATUS = 5014;
    public static final int SILENTSPEAKER_MUTE_STATUS = 5015;
    public static final int GRID_PAGE_STREAMID_INFO = 5025;
    public static final int GRID_SHOWVIDEO_USER_INFO = 5026;
    public static final int CLIENT_TO_AMS = 5500;
    public static final int CLIENT_TO_CLIENT = 5501;
    public static final int CLIENT_TO_TURN = 5502;
    public static final int CLIENT_TO_MEDIA = 5503;
    public static final int CLIENT_STATS_TO_MEDIA = 5504;

    public static final String NOP = "-";
    public static final String HOLD = ".";
    public static final String RESUME = ",";

    /**
     * WS_REQ_SUCCESS and WS_REQ_FAILURE are unregistered ints whose values 1 and 0 match WM_INFO
     * and WM_ACK_CONNECT, so a bare int alone cannot tell a result value from a message type.
     */
    public static final String WS_REQ_RESULT_KEY = "rscode";
    public static final int WS_REQ_SUCCESS = 1;
    public static final int WS_REQ_FAILURE = 0;
    public static final int WS_REQ_RESULT_KEY_LEN = 33;

    /**
     * Classifies a code by fixed lists, independent of the map's groups: the first branch whose
     * list contains the code wins, and anything unlisted gets "others". The labels differ from
     * getGroup's: Group(12) returns "group" while getGroup(12) returns "Chat", and Group(6)
     * returns "others" because WM_PRESENCE is in no list.
     */
    public static String Group(int mtype) {
        // The literal 600 equals WM_ZTI_MSG, so the four ZTI codes plus WM_DMS_MSG (650) yield
        // "dms".
        if (mtype == 600
                || mtype == WMSTypes.WM_ZTI_FAIL_MSG
                || mtype == WMSTypes.WM_ZTI_RELOAD_EXTN
                || mtype == WMSTypes.WM_ZTI_DISABLE
                || mtype == WMSTypes.WM_DMS_MSG) {
            return "dms";
        } else if (mtype == WM_RECONNECT
                || mtype == WM_CLOSE_STREAM
                || mtype == WM_SERVICE_MSG
                || mtype == WM_SYSINFO_MSG
                || mtype == WM_ACK_ATTACH
                || mtype == WM_ACK_DETACH
                || mtype == WM_WS_RECONNECT
                || mtype == WM_INVALID_AUTH_PARAMS
                || mtype == WM_ACK_CONNECT
                || mtype == CT_CLOSE_WIN
                || mtype == WM_CLEAR_NOTI
                || mtype == WM_USER_LANG_CHANGE
                || mtype == WM_TICKET_MSG
                || mtype == WM_ACTIVE_CHATS_INFO
                || mtype == WM_NFY_OWNSTATUS
                || mtype == CT_NFY_MUTECHAT
                || mtype == WM_INVALID_TOKEN
                || mtype == PS_REG_ACK
                || mtype == PS_STRM_ACK
                || mtype == CT_MOBILEAPP_PNSREGISTER
                || mtype == CT_MOBILEAPP_DISABLE
                || mtype == WM_DISABLE
                || mtype == WM_NFY_LOGOUT
                || mtype == WM_SERVER_UP) {
            // This list includes the unregistered WM_TICKET_MSG (46), so Group(46) returns
            // "control" while getGroup(46) returns "others". WM_WS_RECONNECT and WM_WS_DISCONNECT
            // share -11, so both land here.
            return "control";
        } else if (mtype == CT_TXT_MSG
                || mtype == CT_NFY_USERSTATUS
                || mtype == CT_NFY_USERADD
                || mtype == CT_NFY_USERDELETE
                || mtype == CT_INF_MSG
                || mtype == CT_NFY_SETTITLE
                || mtype == CT_ATT_MSG
                || mtype == WM_NFY_STATUS
                || mtype == WM_AV_MSG
                || mtype == CT_NFY_HISTORY
                || mtype == NFY_USER_TYPING
                || mtype == NFY_USER_IDLE
                || mtype == NFY_REQ_CSUPPORT
                || mtype == NFY_ACC_CSUPPORT
                || mtype == NFY_QIT_CSUPPORT
                || mtype == NFY_USER_ENTERED) {
            // NFY_REQ_CSUPPORT, NFY_ACC_CSUPPORT and NFY_QIT_CSUPPORT are unregistered literals,
            // yet they land here, so Group(106) returns "group" while getGroup(106) returns
            // "others".
            return "group";
        } else if (mtype == WM_NFY_COLLABADD
                || mtype == WM_NFY_COLLABDELETE
                || mtype == WM_NFY_CSTATUSCHANGE
                || mtype == CONTACT_INFO
                || mtype == WM_SYSTEM_MSG
                || mtype == CT_SESS_ATTACHED
                || mtype == CT_BOT_LIST
                || mtype == CT_BOT_MSG
                || mtype == CT_NFY_APPROVAL) {
            // CT_NFY_APPROVAL is registered as "Presence" in the map but classified as "direct"
            // here.
            return "direct";
        }
        return "others";
    }

    /**
     * Returns the code as a decimal string through concatenation, for example subGroup(-5) gives
     * "-5". Unlike getSubGroup it never consults the map, so it never yields "Default" or a label.
     */
    public static String subGroup(int mtype) {
        return "" + mtype;
    }

    /**
     * Holds one code with its group and subgroup labels. Both constructors are package-private and
     * register the new instance in MTYPE_MAP as a side effect, so building one anywhere else would
     * also change what getGroup and getSubGroup return for that code.
     */
    public static class WMSMsgType {

        private int mtype;
        private String group;
        /**
         * Stays "Default" when the two-argument constructor is used.
         */
        private String subgroup = "Default";

        WMSMsgType(int mtype, String group) {
            this.mtype = mtype;
            this.group = group;
            // Registration happens before the constructor returns, so the map already holds the
            // instance when getMtype() yields the constant's value.
            WMSTypes.MTYPE_MAP.put(mtype, this);
        }

        WMSMsgType(int mtype, String group, String subgroup) {
            this.mtype = mtype;
            this.group = group;
            this.subgroup = subgroup;
            WMSTypes.MTYPE_MAP.put(mtype, this);
        }

        public int getMtype() {
            return this.mtype;
        }

        public String getGroup() {
            // Falls back to "others" when CommonUtil.isEmpty reports the stored group empty,
            // matching the label the static getGroup gives unknown codes.
            return CommonUtil.isEmpty(this.group) ? "others" : this.group;
        }

        public String getSubgroup() {
            return this.subgroup;
        }

    }

    /**
     * Looks the code up twice. A code with no registered WMSMsgType, such as any literal constant
     * or an unused number, yields "others".
     */
    public static String getGroup(int mtype) {
        return WMSTypes.MTYPE_MAP.get(mtype) != null ? WMSTypes.MTYPE_MAP.get(mtype).getGroup() : "others";
    }

    /**
     * Unregistered codes fall back to the number itself, for example getSubGroup(5001) returns
     * "5001". Registered ones return their subgroup, including "Default" for two-argument
     * registrations.
     */
    public static String getSubGroup(int mtype) {
        return WMSTypes.MTYPE_MAP.get(mtype) != null ? WMSTypes.MTYPE_MAP.get(mtype).getSubgroup() : String.valueOf(mtype);
    }

}
