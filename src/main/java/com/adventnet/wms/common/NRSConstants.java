/*
 * Gathers the numeric codes and string keys that the rest of the program shares into one holder
 * class with no methods. It also has a nested class of content kinds and an enum that pairs an int
 * code with a lowercase address key. Every field is public static final, and primitives or String
 * literals set this way are compile-time constants, so Java copies their values into each class
 * that reads them; changing a value here needs those classes recompiled. Numbers repeat across
 * groups (51 is both AUDIO and CONFERENCE_CREATE, 101 both ERRORCODE_BLOCKEDIP and
 * PNS_NOTIFIED_AC_FB), so an int only means something within the group it is checked against.
 */
package com.adventnet.wms.common;

/**
 * No instance fields or methods exist, so every member is reached through the class name, for
 * example NRSConstants.CONFERENCE or NRSConstants.ContentFileType.IMAGE.
 */
public class NRSConstants {
	//User Constants
    public static final int OPEN_TO_ALL=11;
    /**
     * The user values 11 to 14 share numbers with other groups: 11 is also CALL_ERROR_WEBRTC,
     * PLAY_ARCHIVE and ERROR_SPOTLIGHT_USER_COUNT_EXCEEDED. A stored 11 therefore can't be told
     * apart by value alone, only by the group the reader expects.
     */
    public static final int PRIVATE_GROUP=12;
    public static final int PUBLIC_GROUP=13;
    public static final int ORG=14;


	// Audio / Video Constants
	public static final int NO_AUDIOVIDEO=50;
    /**
     * NO_AUDIOVIDEO is 50 and the media choices follow one by one, not as bit flags. AUDIOVIDEO
     * (53) is not AUDIO|VIDEO: 51|52 works out to 55, which is P2PVIDEO.
     */
    public static final int AUDIO=51;
    public static final int VIDEO=52;
    public static final int AUDIOVIDEO=53;


	// P2P Constants
    public static final int P2PAUDIO=54;
    /**
     * P2PAUDIO and P2PVIDEO carry the 50s run on to 54 and 55. 54 is also the value of
     * CONFERENCE_DATA_CHANNEL and CONFERENCE_DATACHANNEL.
     */
    public static final int P2PVIDEO=55;
    /**
     * The accept and reject replies are lowercase, and String.equals is case-sensitive, so a reply
     * spelled Accept would match neither constant.
     */
    public static final String P2P_ACCEPT="accept";
    public static final String P2P_REJECT="reject";

    // stats Constants
    public static final int VALIDATION_WMS=21;
    /**
     * VALIDATION_WMS and VALIDATION_SERVICE (21 and 22) have the same values as
     * CALL_RECONNECTION_SUCCESS and CALL_RECONNECTION_FAILURE in the stats group further down.
     */
    public static final int VALIDATION_SERVICE=22;
    public static final String UPSTREAM="upstream";
    public static final String DOWNSTREAM="downstream";

	//Call Constants
	public static final int CONFERENCE = 31;
	public static final int BROADCAST=32;
	/**
	 * BOTH is simply the next number after BROADCAST, not a mix of CONFERENCE and BROADCAST: 31|32
	 * gives 63, which is REINIT.
	 */
	public static final int BOTH = 33;
	public static final int DIRECT = 34;
	public static final int VOD = 35;
	//custom archiving constants
    public static final int ARCHIVE = 36;
    /**
     * ARCHIVE to REGENERATE_VOD (36 to 38) continue the call-type numbers 31 to 35 with no gap, so
     * 31 to 38 form one run of distinct values across both headings.
     */
    public static final int FILECONVERSION = 37;
    public static final int REGENERATE_VOD = 38;


	//Broadcast Constants
	public static final int BROADCAST_CREATE=41;//Broacast API
	/**
	 * The broadcast API values 41 to 44 don't clash with any other int constant in this class.
	 */
	public static final int BROADCAST_PARTICIPATE=42;//Broacast API
	public static final int BROADCAST_RESTART=43;//Broadcast API
	public static final int BROADCAST_SCREENSHARING=44;//Broadcast API

    //Conference Constants
    public static final int CONFERENCE_CREATE=51;//Conference API
    /**
     * CONFERENCE_CREATE, CONFERENCE_JOIN and CONFERENCE_SCREENSHARING reuse 51 to 53, the same
     * numbers as AUDIO, VIDEO and AUDIOVIDEO.
     */
    public static final int CONFERENCE_JOIN=52;//Conference API
    public static final int CONFERENCE_SCREENSHARING = 53;//Conference API
    public static final int CONFERENCE_DATA_CHANNEL = 54;//Conference API
    /**
     * Holds the same 54 as CONFERENCE_DATA_CHANNEL on the line above, so the two names compare
     * equal to each other and to P2PAUDIO.
     */
    public static final int CONFERENCE_DATACHANNEL = 54;

    //Notification Constants
    public static final int NOTIFICATION_NRS=71;
    public static final int NOTIFICATION_SERVICE=72;

	//errorcodes
	public static final int ERRORCODE_BLOCKEDIP=101;
	/**
	 * The ERRORCODE_ values from here count up from 101. 101 and 102 also belong to
	 * PNS_NOTIFIED_AC_FB and PNS_NOTIFIED_AC_FB_NODEVICE in the push-notification group.
	 */
	public static final int ERRORCODE_BLOCKEDZUID=102;
	public static final int ERRORCODE_CLOSEDBROADCAST=103;
    public static final int ERRORCODE_INVALID_PARTICIPANT=104;
    public static final int ERRORCODE_INVALID_BROADCASTID=105;
    public static final int ERRORCODE_INVALID_DATA=106;
    public static final int ERRORCODE_INVALID_OFFER=107;
    public static final int ERRORCODE_EXCEED_MAX_PARTICIPANT=108;
    public static final int ERRORCODE_ALREADY_IN_USE=109;
    public static final int ERRORCODE_REJECTED_PARTICIPATION=110;
    public static final int ERRORCODE_INVALID_OPERATION=111;
    public static final int ERRORCODE_ARCHIVING_FAILED=112;
    public static final int ERRORCODE_WRONG_FILENAME=113;
    public static final int ERRORCODE_EXCEED_MAX_SS_PARTICIPANT=114;
    public static final int ERRORCODE_UNSUPPORTED_BROWSER=115;
    public static final int ERRORCODE_ARCHIVING_INCOMPLETE=116;
    public static final int ERRORCODE_AUDIODATA_NOT_RECEIVED=117;
    public static final int ERRORCODE_INTERDC_CONN_FAILURE=118;
    /**
     * The run skips from 118 to 120, and no constant in this class holds 119.
     */
    public static final int ERRORCODE_INITIATE_CONFERENCE_FAILED = 120;
    public static final int ERRORCODE_INVALID_APPROVE_PARTICIPATION = 121;
    public static final int ERRORCODE_UNMUTE_RESTRICTED =122;
    public static final int ERRORCODE_IP_NOT_ALLOCATED=123;
    public static final int ERRORCODE_IP_DATA_NOT_PRESENT=124;
    public static final int ERRORCODE_CONNECTION_FAILED_IN_JOIN=125;
    /**
     * These two spotlight codes (126, 127) and the two archiving codes after them have like-named
     * ERROR_ constants numbered 12, 11, 9 and 10 further down. No single offset links the two
     * sets: 126 minus 12 is 114, but 127 minus 11 is 116.
     */
    public static final int ERRORCODE_NO_EXISTING_SPOTLIGHT_USERS=126;
    public static final int ERRORCODE_SPOTLIGHT_USER_COUNT_EXCEEDED=127;
    public static final int ERRORCODE_ARCHIVING_ALREADY_STARTED_FOR_INDEX=128;
    public static final int ERRORCODE_ARCHIVING_DETAILS_NOT_PRESENT=129;
    public static final int ERRORCODE_PRIVATEIP_RECEIVED_FOR_IPADDRESS=130;
    public static final int ERRORCODE_BITRATE_LESS_THAN_MIN_VALUE=131;
    public static final int ERRORCODE_ENTITYID_GREATER_THAN_MAXIMUM_LENGTH=132;
    public static final int ERRORCODE_JOIN_CONFERENCE_FAILED=133;
    public static final int ERRORCODE_MANDATORY_PARAMS_MISSING=134;
    public static final int ERRORCODE_REGENERATE_ARCHIVING_FAILED=135;
    public static final int ERRORCODE_UDP_NOT_REACHABLE = 136;
    public static final int ERRORCODE_DUPLICATE_ADD_CONTENT = 137;
    public static final int ERRORCODE_INVALID_DOWNSTREAM_VIEW = 138;
    public static final int ERRORCODE_START_SCREENSHARE_FAILURE = 139;
    public static final int ERRORCODE_END_SCREENSHARE_FAILURE = 140;
    public static final int ERRORCODE_START_CONTENT_SCREENSHARE_FAILURE = 141;
    public static final int ERRORCODE_END_CONTENT_SCREENSHARE_FAILURE = 142;
    public static final int ERRORCODE_INVALID_GRID_RECORDING_CONFERENCE = 143;

    //Errorcodes returned by File Conversion Service
    public static final int ERRORCODE_INTERNAL_ERROR=200;
    /**
     * This block starts at 200. Values 201 to 213 equal PT_INIT through PT_RAISEHAND, so a number
     * in this range means something different depending on the group it is read against.
     */
    public static final int ERRORCODE_INVALID_DFS_FILEPATH=201;
    public static final int ERRORCODE_UNSUPPORTED_OUTPUT_FORMAT=202;
    public static final int ERRORCODE_UNSUPPORTED_INPUT_FORMAT=203;
    public static final int ERRORCODE_UNSUPPORTED_INPUT_VIDEOCODEC=204;
    public static final int ERRORCODE_UNSUPPORTED_INPUT_AUDIOCODEC=205;
    public static final int ERRORCODE_UNSUPPORTED_OUTPUT_VIDEOCODEC=206;
    public static final int ERRORCODE_UNSUPPORTED_OUTPUT_AUDIOCODEC=207;
    public static final int ERRORCODE_NO_DATA_RECEIVED=208;
    public static final int ERRORCODE_SESSION_ALREADY_EXIST=209;
    public static final int ERRORCODE_DFS_FILE_NOT_EXIST=210;
    public static final int ERRORCODE_SESSION_DOES_NOT_EXIST=211;
    public static final int ERRORCODE_SESSION_TIMED_OUT=212;
    public static final int ERRORCODE_INVALID_STORAGE_TYPE=213;

    //Errorcodes for user operations in screen share
    public static final int ERRORCODE_USER_ALREADY_PINNED=214;
    /**
     * The screen-share pin codes go on from 214 to 221 with no gap after the conversion block ends
     * at 213.
     */
    public static final int ERRORCODE_NO_USER_AVAILABLE_TO_PIN=215;
    public static final int ERRORCODE_USER_CANNOT_BE_PINNED_IN_STAGE_VIEW=216;
    public static final int ERRORCODE_USER_NOT_PINNED=217;
    public static final int ERRORCODE_NO_USER_AVAILABLE_TO_UNPIN=218;
    public static final int ERRORCODE_UNSUPPORTED_LAYOUT_TYPE_FOR_USER_PIN=219;
    public static final int ERRORCODE_USER_PIN_LIMIT_EXCEEDED=220;
    public static final int ERRORCODE_LAYOUT_TYPE_NOT_SUPPORTED=221;

    /**
     * The numbering carries on from 222 to 233 down to
     * ERRORCODE_UNSUPPORTED_FEATURE_IN_THIS_CONFERENCE_MODE, each value one more than the last.
     */
    public static final int ERRORCODE_INVALID_SCREENSHARE_REQUEST=222;
    public static final int ERRORCODE_INVALID_JOIN_FROM_BLOCKED_USER =223;
    public static final int ERRORCODE_COHOSTS_LIMIT_EXCEEDED=224;
    public static final int ERRORCODE_INVALID_CONFERENCE_ID=225;
    public static final int ERRORCODE_INVALID_DC_REQUEST=226;
    public static final int ERRORCODE_INVALID_USERID=227;

    public static final int ERRORCODE_DELAYED_API_TASK_DROPPED=228;

    public static final int ERRORCODE_API_THROTTLE_LIMIT_EXCEEDED=229;

    public static final int ERRORCODE_INVALID_OUT_OF_SYNC_API_REQUEST=230;

    public static final int ERRORCODE_AV_MUTE_SYNC_REQUIRED = 231;

    public static final int ERRORCODE_UNAUTHORIZED_OPERATION_BY_USER = 232;
    public static final int ERRORCODE_UNSUPPORTED_FEATURE_IN_THIS_CONFERENCE_MODE = 233;


    /**
     * The ERROR_ set starts again at 1 and goes up to 17. That is the same range as CALL_INITIATED
     * through CALL_ANSWERED_FALLBACK, so these values are only distinct from one another.
     */
    public static final int ERROR_START_ARCHIVING_FAILED = 1;
    public static final int ERROR_STOP_ARCHIVING_FAILED = 2;
    public static final int ERROR_START_STREAMING_FAILED = 3;
    public static final int ERROR_STOP_STREAMING_FAILED = 4;
    public static final int ERROR_FILE_CONVERSION_FAILED = 5;
    public static final int ERROR_ARCHIVING_FAILED = 6;
    public static final int ERROR_STREAMING_STOPPED = 7;
    public static final int ERROR_ARCHIVING_STOPPED = 8;
    public static final int ERROR_ARCHIVING_ALREADY_STARTED_FOR_INDEX = 9;
    public static final int ERROR_ARCHIVING_DETAILS_NOT_PRESENT = 10;
    public static final int ERROR_SPOTLIGHT_USER_COUNT_EXCEEDED = 11;
    public static final int ERROR_NO_EXISTING_SPOTLIGHT_USERS = 12;
    public static final int ERROR_ADD_CONTENT_FAILED = 13;
    /**
     * These two take 14 and 15 from the 1 to 17 sequence despite their ERRORCODE_ prefix, so they
     * don't fall in the 101 or 200 ranges of the other ERRORCODE_ constants.
     */
    public static final int ERRORCODE_OFFER_FROM_SILENT_PARTICIPANT = 14;
    public static final int ERRORCODE_INVALID_USER_INITIATE_SS = 15;
    public static final int ERROR_NO_ARCHIVING_SESSION_FOR_INDEX = 16;
    public static final int ERROR_RECORDING_ALREADY_IN_PROGRESS = 17;



//STATS
     //1 : Start call
    public static final int CALL_INITIATED=1;
    /**
     * Call events are numbered with no gaps, from CALL_INITIATED at 1 to ICE_CANDIDATE_RELAY at
     * 48.
     */
    public static final int CALL_REQUESTED=2;
    public static final int CALL_RECEIVED=3;
    public static final int CALL_UI_SHOWN=4;
    public static final int CALL_ANSWERED=5;
    public static final int CALL_REJECTED=6;
    public static final int CALL_CANCELLED=7;
    public static final int CALL_CONNECTED = 8;
    public static final int CALL_COMPLETED = 9;

    public static final int CALL_ERROR_APP=10;
    public static final int CALL_ERROR_WEBRTC=11;
    public static final int CALL_ERROR_OTHERS=12;
    public static final int CALL_MISSED_SENDER=13;
    public static final int CALL_MISSED_RECEIVER=14;

    public static final int CALL_CANDIDATEPAIR=15;
    public static final int OTHER_INFO=16;

    /**
     * CALL_ANSWERED_FALLBACK (17) is the last stats value that also appears in the 1 to 17 ERROR_
     * set above.
     */
    public static final int CALL_ANSWERED_FALLBACK=17;
    public static final int CALL_RECONNECTION=18;
    public static final int CALL_ICECANDIDATE=19;
    public static final int CALL_SWITCH=20;

    public static final int CALL_RECONNECTION_SUCCESS=21;
    public static final int CALL_RECONNECTION_FAILURE=22;

    public static final int CALL_RINGING=23;

    public static final int CALL_PEX_CONNECTION_TIME = 24;

    public static final int CALL_ANSWERED_ACK=25;
    public static final int NTT_RTT_POOR = 26;
    public static final int WMS_RTT_POOR = 27;

    public static final int CANDIDATE_NOT_GENERATED = 28;
    public static final int CANDIDATE_NOT_RECEIVED = 29;
    public static final int GEO_NOT_CONNECTED = 30;
    public static final int PRIMARY_NOT_CONNECTED = 31;
    public static final int SEC_NOT_CONNECTED = 32;
    public static final int POLLING_FALLBACK = 33;

    public static final int AVG_PACKET_RATE = 34;
    public static final int AVG_PACKET_LOSS = 35;
    public static final int AVG_RTT = 36;
    public static final int RTT_CALLSTART = 37;
    public static final int RTT_CALLEND = 38;
    public static final int AVG_WMS_RTT = 39;


    public static final int FIRST_ICE_CANDIDATE = 40;
    public static final int LAST_ICE_CANDIDATE = 41;
    public static final int FIRST_ADD_CANDIDATE = 42;
    public static final int LAST_ADD_CANDIDATE = 43;
    public static final int CALLEE_CALLSTATS = 44;
    public static final int CALLER_CALLSTATS = 45;
    public static final int ICE_CANDIDATE_HOST = 46;
    public static final int ICE_CANDIDATE_SRFLX = 47;
    public static final int ICE_CANDIDATE_RELAY = 48;


    /**
     * INIT, RESTART and REINIT (61 to 63) are separate from INIT_MODE, RETRY_MODE and REINIT_MODE
     * (0 to 2) further down, so a value from one set can't be compared with the other.
     */
    public static final int INIT=61;
    public static final int RESTART=62;
    public static final int REINIT=63;



    /**
     * The PT_ values run from 201 to 215 and then jump to PT_VIDEO_LOADED at 217. They overlap the
     * conversion and pin error codes that use the same 200s numbers.
     */
    public static final int PT_INIT=201;
    public static final int PT_INIT_CALLBACK=202;
    public static final int PT_OFFER_GENERATED=203;
    public static final int PT_ANSWER_RECEIVED=204;
    public static final int PT_HOST_CONNECTED=205;
    public static final int PT_HOST_FAILED=206;

    public static final int PT_JOIN=207;
    public static final int PT_OFFER_RECEIVED=208;
    public static final int PT_ANSWER_GENERATED=209;
    public static final int PT_JOIN_CONNECTED=210;
    public static final int PT_JOIN_FAILED=211;
    public static final int PT_COMPLETED=212;


    public static final int PT_RAISEHAND=213;
    public static final int PT_APPROVERH=214;
    public static final int PT_WMS_DISCONNECT=215;

    /**
     * 216 isn't used in the PT_ run. It belongs to ERRORCODE_USER_CANNOT_BE_PINNED_IN_STAGE_VIEW.
     */
    public static final int PT_VIDEO_LOADED=217;

//####Call Control Statuses
	public static final int ON_HOLD=81;
	/**
	 * Call control uses 81 to 84, and no other int constant here takes these numbers.
	 */
	public static final int RESUMED=82;
	public static final int MUTE=83;
	public static final int UNMUTE=84;

// Push Notification Service APIs
	public static final int PNS_NOTIFY_IC_REQ = 91;
	/**
	 * Each notification kind takes three numbers in a row, in the order request, notified, no
	 * device. For a request value r the other two are r+1 and r+2; for example PNS_NOTIFY_MC_REQ
	 * at 97 gives 98 and 99.
	 */
	public static final int PNS_NOTIFIED_IC = 92;
	public static final int PNS_NOTIFIED_IC_NODEVICE = 93;

	public static final int PNS_NOTIFY_AC_REQ = 94;
	public static final int PNS_NOTIFIED_AC = 95;
	public static final int PNS_NOTIFIED_AC_NODEVICE = 96;

	public static final int PNS_NOTIFY_MC_REQ = 97;
	public static final int PNS_NOTIFIED_MC = 98;
	public static final int PNS_NOTIFIED_MC_NODEVICE = 99;

	public static final int PNS_NOTIFY_AC_FB_REQ = 100;
	public static final int PNS_NOTIFIED_AC_FB = 101;
	public static final int PNS_NOTIFIED_AC_FB_NODEVICE = 102;

	//For add content
	public static final int RTP_STREAMING=1;
    /**
     * Streaming, archiving, mixing and transcription are the powers of two 1, 2, 4 and 8, so they
     * can be OR-ed into one int and tested with &. For example 1|4 = 5 marks streaming plus
     * mixing, and 5 & 2 = 0 shows archiving is not set.
     */
    public static final int RTP_ARCHIVING=2;
    /**
     * Holds the same bit, 2, as RTP_ARCHIVING, so a mask test for either name gives the same
     * answer.
     */
    public static final int RTP_RECORDING=2;
    public static final int RTP_MIXING=4;
    public static final int LIVE_TRANSCRIPTION=8;

	//Auth Constants
	  public static final int USER_AUTH=4;
	  /**
	   * The auth types are single bits from 4 to 64 and leave bits 1 and 2 unused. A mask such as
	   * USER_AUTH|ORG_AUTH = 20 can be split back with &, because no two of these values share a
	   * bit.
	   */
	  public static final int GROUP_AUTH=8;
	  public static final int ORG_AUTH=16;
	  public static final int WMS_AUTH=32;
	  public static final int SERVICE_AUTH=64;

        /**
         * The number in each VIEW_LAYOUT_ name is not its value: 4, 6, 8 and 16 map to the bits 1,
         * 2, 4 and 8. The GRID_LAYOUT_ constants further down differ, since each value there
         * equals the number in its name.
         */
        public static final int VIEW_LAYOUT_4=1;
        public static final int VIEW_LAYOUT_6=2;
        public static final int VIEW_LAYOUT_8=4;
        public static final int VIEW_LAYOUT_16=8;

        public static final String POWERGRID_LAYOUT_V1 = "POWERGRID_LAYOUT_V1";

        //User Type Related Constants
        public static final int ACTIVE_PARTICIPANT=1;
	    /**
	     * SILENT_PARTICIPANT is 2, while SILENT_USER in the grid section is 3, so the participant
	     * and user numberings can't be swapped even where the names match.
	     */
	    public static final int SILENT_PARTICIPANT=2;

    	//Headers Constants
    	  public static final String X_AUTH_GROUP="X-AUTH-GROUP";
    	  /**
    	   * The header values use hyphens where the field names use underscores, so the text to
    	   * send or look up is the hyphenated form, such as X-AUTH-USER.
    	   */
    	  public static final String X_AUTH_ORG="X-AUTH-ORG";
    	  public static final String X_AUTH_SERVICE="X-AUTH-SERVICE";
    	  public static final String X_AUTH_WMS="X-AUTH-WMS";
    	  public static final String X_AUTH_USER="X-AUTH-USER";
    	  public static final String BLOCK_ID="BLOCK-ID";
    	  public static final String ORGID="ORGID";
    	  public static final String USERID="USERID";
    	  public static final String SSRC="SSRC";
    	  public static final String PRD="PRD";
    	  public static final String AUTHTYPE="AUTHTYPE";
    	  public static final String WEBMLIVE_MANIFEST="WEBMLIVE_MANIFEST";
    	  public static final String H264LIVE_MANIFEST="H264LIVE_MANIFEST";
    	  public static final String WEBMLIVE_ORIGINALMANIFEST = "WEBMLIVE_ORIGINALMANIFEST";
    	  public static final String H264LIVE_ORIGINALMANIFEST = "H264LIVE_ORIGINALMANIFEST";
    	  public static final String X_MEDIA_FEATURE="X-MEDIA-FEATURE";
    	  public static final String X_MEDIA_STREAM="X-MEDIA-STREAM";

    	  /**
    	   * These values, like CALLSTREAM to CALLAUTHDETAILS below, begin with an underscore.
    	   * Appending one to another string gives a separated name: an id abc plus CALLINFO
    	   * becomes abc_INFO.
    	   */
    	  public static final String WEBM_VIDEO_HEADER="_WEBM_VHDR";
    	  public static final String WEBM_AUDIO_HEADER="_WEBM_AHDR";
    	  
    	  public static final String H264_AUDIO_HEADER = "_H264_AHDR";
    	  public static final String H264_VIDEO_HEADER = "_H264_VHDR";


    	  public static final String CALLSTREAM="_STREAM";
    	  public static final String CALLARCHIVE="_ARCHIVE";
    	  public static final String CALLINFO="_INFO";
    	  public static final String CALLAUTHDETAILS = "_AUTHDETAILS";
    	  /**
    	   * Unlike the suffixes above it, CALL_ID has no leading underscore and equals its own
    	   * field name.
    	   */
    	  public static final String CALL_ID = "CALL_ID";

    	  public static final String AUDIOCHUNKCOUNTER = "AUDIOCHUNKCOUNTER";
    	  public static final String VIDEOCHUNKCOUNTER = "VIDEOCHUNKCOUNTER";

    	  /**
    	   * Each prefix is a single lowercase letter, so a reference id of 12 becomes v12 or a12,
    	   * and the two stay distinct.
    	   */
    	  public static final String REF_ID_VIDEO_PREFIX="v";
    	  public static final String REF_ID_AUDIO_PREFIX="a";

    	  public static final String AMSPRIMARY = "AMSPRIMARY";
    	  public static final String AMSSECONDARY = "AMSSECONDARY";

          /**
           * CALLSTARTTIME holds the text STARTTIME, the same as the thumbnail constant STARTTIME
           * further down. Used as map or hash keys, both names point to one entry.
           */
          public static final String CALLSTARTTIME = "STARTTIME";
    	  public static final String CALLENDTIME = "ENDTIME";


    	// Live stream Constants
    	  public static final String VIDEO_STREAM="wmslive_video_";
    	  /**
    	   * The WebM stream names end with an underscore, but the H264 names are complete words
    	   * ending in media0 and media1.
    	   */
    	  public static final String AUDIO_STREAM="wmslive_audio_";
    	  public static final String H264_VIDEO_STREAM="wmslive_media0";
    	  public static final String H264_AUDIO_STREAM="wmslive_media1";



    	// Live stream Constants
    	  public static final String DELIMITER_MPD_SID="$sid";

    	  public static final int STREAM_AUDIO=1;
    	  public static final int STREAM_VIDEO=2;

    	  public static final String MANIFEST_REPRESENTATION_ID="MANIFEST_REPRESENTATION_ID";
    	  public static final String WEBMLIVE_REPRESENTATION_ID="WEBMLIVE_REPRESENTATION_ID";
    	  public static final String H264LIVE_REPRESENTATION_ID="H264LIVE_REPRESENTATION_ID";

    	// Init Constants
    	  public static final int INIT_MODE=0;
    	  /**
    	   * INIT_MODE is 0, which is also the default of a Java int field, so an int mode that is
    	   * never assigned equals INIT_MODE.
    	   */
    	  public static final int RETRY_MODE=1;
    	  public static final int REINIT_MODE=2;

    	// PostProcessor Constants Yet-To-Start/In Progress
    	  public static final String AMSARCHIVE_PREFIX="amsarchive_";

    	// PostProcessor Request Constants
    	  public static final String AMSARCHIVE_FILENAME="AMSARCHIVE_FILENAME";
    	  /**
    	   * Each key's text matches its field name, so a logged key maps back to the constant by
    	   * eye. USER_ZUID is the one exception: it holds ZUID.
    	   */
    	  public static final String AMSARCHIVE_FILESIZE="AMSARCHIVE_FILESIZE";
    	  public static final String AMSARCHIVE_FILETYPE="AMSARCHIVE_FILETYPE";
    	  public static final String AMSARCHIVE_FILEPATH="AMSARCHIVE_FILEPATH";
    	  public static final String AMSARCHIVE_SERVICENAME="AMSARCHIVE_SERVICENAME";
    	  public static final String AMSARCHIVE_DURATION="AMSARCHIVE_DURATION";
    	  public static final String AMSARCHIVE_STARTTIME="AMSARCHIVE_STARTTIME";
    	  public static final String AMSARCHIVE_SCREENSHARE="AMSARCHIVE_SCREENSHARE";
          public static final String AMSARCHIVE_FINAL="AMSARCHIVE_FINAL";
    	public static final String AMSARCHIVE_INDEX="AMSARCHIVE_INDEX";
    	  public static final String AMSARCHIVE_STORAGESIZE="AMSARCHIVE_STORAGESIZE";
    	  public static final String USER_ZUID="ZUID";
    	  public static final String SAVED_DFS_BLOCKID = "SAVED_DFS_BLOCKID";
    	public static final String DFS_COMPRESSION = "DFS_COMPRESSION";
	    public static final String EAR_COMPRESSION = "EAR_COMPRESSION";

    	// Storage Scope Constants
    	  public static final String STORAGE_SCOPE = "STORAGE_SCOPE";
    	  /**
    	   * The scope values start at 1, so an int left at Java's default 0 equals neither
    	   * STORAGE_SCOPE_DEFAULT nor STORAGE_SCOPE_ZFS.
    	   */
    	  public static final int STORAGE_SCOPE_DEFAULT = 1;
    	  public static final int STORAGE_SCOPE_ZFS = 2;

    	/**
    	 * These three keys are camelCase, unlike the upper-case keys around them; a lookup must
    	 * match the exact case, such as bucketName.
    	 */
    	public static final String FOLDERNAME = "folderName";
	    public static final String BUCKETNAME = "bucketName";
	    public static final String FILENAME = "fileName";

    	  // Encryption Type Constants
    	  public static final String ENCRYPTION_TYPE = "ENCRYPTION_TYPE";
    	  /**
    	   * ENCRYPTION_TYPE_NONE is 1, while NO_ENCRYPTION in the XMPP group is 0, so the two ways
    	   * of saying no encryption are not interchangeable.
    	   */
    	  public static final int ENCRYPTION_TYPE_NONE = 1;
    	  public static final int ENCRYPTION_TYPE_KMS = 2;

    	// Post Processor Streamtype Constants
    	  public static final String STREAMING_TYPE="STREAMING_TYPE";
    	  /**
    	   * The streaming types are ints from 1 to 3. The HLS_VOD names below are separate
    	   * lowercase strings, not these numbers.
    	   */
    	  public static final int WEBM_DASH=1;
    	  public static final int H264_DASH=2;
    		public static final int HLS=3;

    	  /**
    	   * Extensions are stored without the leading dot, so a file name needs the dot added:
    	   * name plus "." plus MP4 gives name.mp4.
    	   */
    	  public static final String WEBM="webm";
    	  public static final String MP4="mp4";
    	  public static final String MP3="mp3";
    	  public static final String M4A="m4a";
          public static final String HLS_VOD = "hlsvod";
          public static final String HLS_AUDIO_VOD = "hlsvod_audio";
          public static final String HLS_VIDEO_VOD = "hlsvod_video";

    	// Download Token Constants
    	  public static final String EARTOKEN="eartoken";
          /**
           * EARTOKEN holds eartoken and EAR_TOKEN holds EARTOKEN. Since String comparison is
           * case-sensitive, these are two different keys.
           */
          public static final String EAR_TOKEN = "EARTOKEN"; // No I18N

    	// AMS Store Constants
    	  public static final String AMSTORE_PRIMARY = "AMSTORE_PRIMARY";
    	  public static final String AMSTORE_SECONDARY = "AMSTORE_SECONDARY";

    		// Archived File Play Constants
    	  public static final int PLAY_ARCHIVE=11;
    	  /**
    	   * The play controls use 11 to 13, the same numbers as OPEN_TO_ALL, PRIVATE_GROUP and
    	   * PUBLIC_GROUP.
    	   */
    	  public static final int PAUSE_ARCHIVE=12;
    	  public static final int STOP_ARCHIVE=13;

          // DFS push enabled constant
          public static final String DFS_PUSH_ENABLED = "DFS_PUSH_ENABLED";

          // AMS Edit Constants
          public static final String AMS_EDIT_APPEND="AMS_EDIT_APPEND";
          public static final String AMS_EDIT_OVERWRITE="AMS_EDIT_OVERWRITE";
          public static final String AMS_EDIT_REPLACE="AMS_EDIT_REPLACE";

          //Thumbnail Constants
          public static final String STARTTIME="STARTTIME";
          public static final String INTERVAL="INTERVAL";

          // Session type constant
          public static final String SESSION_TYPE="SESSION_TYPE";

          //AddInfo Constants
          public static final String ADDINFO_HASH="_ADDINFO";
          /**
           * ADDINFO_HASH and ADDINFO differ in case and in the leading underscore, so they never
           * match each other.
           */
          public static final String ADDINFO="addinfo";

          /**
           * The key storage_type is lowercase, while the storage names DFS, WFS, STRATUS and FMS
           * are uppercase.
           */
          public static final String STORAGE_TYPE = "storage_type";
          public static final String STORAGETYPE_DFS = "DFS";
          public static final String STORAGETYPE_WFS = "WFS";
          public static final String STORAGETYPE_STRATUS = "STRATUS";
          public static final String STORAGETYPE_FMS = "FMS";

          public static final String INVALID_RECID = "INVALID_RECID";
          public static final String YET_TO_START = "YET_TO_START";

          public static final String PROCESSING_IN_PROGRESS = "PROCESSING_IN_PROGRESS";
          public static final String PROCESSING_DONE = "PROCESSING_DONE";
          public static final String STORAGE_IN_PROGRESS = "STORAGE_IN_PROGRESS";
          public static final String STORAGE_DONE = "STORAGE_DONE";
          public static final String SERVICE_CALLBACK_COMPLETED ="SERVICE_CALLBACK_COMPLETED" ;
          public static final String SERVICE_CALLBACK_FAILED = "SERVICE_CALLBACK_FAILED";

          public static final String POSTPROCESSING_SUCCESSFULL = "POSTPROCESSING_SUCCESSFULL";
          public static final String POSTPROCESSING_FAILED = "POSTPROCESSING_FAILED";

          /**
           * Client type names are all lowercase, so compare them against lowercase input.
           */
          public static final String CLIENTTYPE = "clienttype";
          public static final String CHROME = "chrome";
          public static final String FIREFOX = "firefox";
          public static final String ANDROID = "android";
          public static final String IOS = "ios";

          //HLS File constants
          public static final String HLS_STREAM = "wmslive_media_";
          /**
           * MPD names a DASH manifest (.mpd), and MASTER_HLS and MPD_HLS name HLS playlists
           * (.m3u8). HLS_STREAM, wmslive_media_, is not a prefix of H264_VIDEO_STREAM
           * wmslive_media0, because the character after media differs.
           */
          public static final String MPD = "manifest_wmslive_final.mpd";
          public static final String MASTER_HLS = "master_final.m3u8";
          public static final String MPD_HLS = "manifest_wmslive_final.m3u8";
    		/**
    		 * These counter keys are separate from AUDIOCHUNKCOUNTER and VIDEOCHUNKCOUNTER, so HLS
    		 * and DASH counts are stored under different names.
    		 */
    		public static final String HLSAUDIOCHUNKCOUNTER = "HLSAUDIOCHUNKCOUNTER";
    		public static final String HLSVIDEOCHUNKCOUNTER = "HLSVIDEOCHUNKCOUNTER";
    		public static final String HLSLIVE_MASTERM3U8 = "HLSLIVE_MASTERM3U8";
    		public static final String HLSLIVE_MANIFESTM3U8 = "HLSLIVE_MANIFESTM3U8"; // No I18N

          //HLS and DASH foldername constants
          public static final String HLSSTREAMINGFOLDERNAME = "hls";
          /**
           * Folder names are lowercase, and their text matches their stream type: hls and dash.
           */
          public static final String DASHSTREAMINGFOLDERNAME = "dash";


          //hls file tags
          public static final String EXT_X_CUSTOM_STREAMING_STARTTIME = "EXT-X-CUSTOM-STREAMING-STARTTIME";
          
          /**
           * HLS playlist tags sit on lines that start with #, and these strings include neither
           * that character nor the colon between a tag and its value.
           */
          public static final String EXT_X_CUSTOM_CONFERENCE_STARTTIME = "EXT-X-CUSTOM-CONFERENCE-STARTTIME"; // No I18N
          public static final String EXT_X_CUSTOM_VIEWER_COUNT = "EXT-X-CUSTOM-VIEWER-COUNT"; // No I18N
          public static final String EXT_X_CUSTOM_SESSION_COUNT = "EXT-X-CUSTOM-SESSION-COUNT"; // No I18N
          public static final String EXT_X_CUSTOM_WSS_SWITCH_URL = "EXT-X-CUSTOM-WSS-SWITCH-URL"; // No I18N
          public static final String EXT_X_CUSTOM_WSS_POP_URL = "EXT-X-CUSTOM-WSS-POP-URL"; // No I18N

          //hls file replace constants
          public static final String HLS_REPLACE_VIEWER_COUNT = "$viewer_count$"; // No I18N
          /**
           * Each placeholder, like DELIMITER_MPD_SID, contains dollar signs. String.replace takes
           * them literally, while replaceAll reads the target as a regular expression, where $
           * anchors the end, and reads the replacement's $ as a group reference.
           */
          public static final String HLS_REPLACE_SESSION_COUNT = "$session_count$"; // No I18N
          public static final String HLS_REPLACE_WSS_SWITCH_URL = "$wss_switch_url$"; // No I18N
          public static final String HLS_REPLACE_WSS_POP_URL = "$wss_pop_url$"; // No I18N

          // API Type
          public static final String LEGACY_API = "LEGACY_API";
          /**
           * The two API kinds are strings that equal their field names, so they can be logged or
           * stored as they are.
           */
          public static final String STANDARDIZED_API = "STANDARDIZED_API";

          //Invalid user constants
          public static final String INVALID_USER = "INVALID_USER"; //No i18N
          public static final String CUSTOM_FILEPATH = "CUSTOM_FILEPATH";//No i18N

          //VOD file constants
          public static final String FILEPATH_AUDIO = "FILEPATH_AUDIO";//No i18N
          /**
           * These VOD keys equal their field names, the same pattern as the AMSARCHIVE keys above.
           */
          public static final String FILEPATH_VIDEO = "FILEPATH_VIDEO";//No i18N
          public static final String FILEPATH_MPD = "FILEPATH_MPD";//No i18N
          public static final String DOWNLOAD_FILEPATH = "DOWNLOAD_FILEPATH";//No i18N
          public static final String DOWNLOAD_FORMAT = "DOWNLOAD_FORMAT";//No i18N

    	public static final String VOD_SOURCE_DETAILS = "VOD_SOURCE_DETAILS";	//No i18N
	    public static final String FILE_FORMAT = "FILE_FORMAT";			//No i18N
	    public static final String FILE_PATH = "FILE_PATH";				//No i18N
	    public static final String FILE_SIZE = "FILE_SIZE";				//No i18N
	    public static final String FILE_EARTOKEN = "FILE_EARTOKEN";		//No i18N
	    public static final String SERVICE_NAME = "SERVICE_NAME";			//No i18N
	    public static final String FILE_TYPE = "FILE_TYPE";				//No i18N
          
          /**
           * The image extensions are stored without a dot, the same as MP4 and WEBM above.
           */
          public static final String PNG = "png";
          public static final String JPG = "jpg";

          //File constants
      	  public static final String QUALITY_DEFAULT = "480p";

          //Watermark constants
          public static final String DFS_LOCATION = "DFS_LOCATION";
          public static final String VIDEO_POSITION = "VIDEO_POSITION";
          public static final String LOGO = "LOGO";
          public static final String WATERMARK = "WATERMARK";
          public static final String COORDINATE_X = "COORDINATE_X";
          public static final String COORDINATE_Y = "COORDINATE_Y";
          public static final String OPACITY = "OPACITY";
          public static final String POSITION = "POSITION";
      	  /**
      	   * POSITION_DISABLE is 0 and the corners are 1 to 4, in the order top-left, top-right,
      	   * bottom-left, bottom-right. A position int that is never assigned equals
      	   * POSITION_DISABLE.
      	   */
      	  public static final int POSITION_DISABLE = 0;
      	  public static final int POSITION_TOP_LEFT =1;
      	  public static final int POSITION_TOP_RIGHT =2;
      	  public static final int POSITION_BOTTOM_LEFT =3;
      	  public static final int POSITION_BOTTOM_RIGHT =4;

        //Play immediately check constant
      	  public static final String PLAY_IMMEDIATELY="PLAY_IMMEDIATELY";

      	  public static final String ADAPTIVE_STREAMING = "ADAPTIVE_STREAMING";

      	// Attachment Constants
          public static final String DUPLICATE_ATTACHMENT = "DUPLICATE_ATTACHMENT";
          /**
           * The attachment kinds are plain numbers 1 and 2, and ATTACHMENT_TYPE below is the
           * string key listed with them.
           */
          public static final int ATTACH_LOGO = 1;
          public static final int ATTACH_WATERMARK = 2;
      	  public static final String ATTACHMENT_TYPE = "ATTACHMENT_TYPE";
      	  public static final String ATTACHMENT_DETAILS="ATTACHMENT_DETAILS";
          /**
           * These content states are upper-case strings that equal their field names.
           */
          public static final String CONTENT_NOT_RECEIVED = "CONTENT_NOT_RECEIVED";
      	  public static final String CONTENT_FETCH_IN_PROGRESS = "CONTENT_FETCH_IN_PROGRESS";
          public static final String CONTENT_TRANSFER_IN_PROGRESS = "CONTENT_TRANSFER_IN_PROGRESS";
          public static final String CONTENT_TRANSFER_COMPLETE = "CONTENT_TRANSFER_COMPLETE";
          public static final String CONTENT_FAILED = "CONTENT_FAILED";

          /**
           * Each VOD file key comes as a FILENAME and FILESIZE pair with the same prefix, split by
           * format into WebM manifest, audio and video, and MP4 audio and video.
           */
          public static final String AMSARCHIVE_VOD_WEBM_MANIFESTFILENAME="AMSARCHIVE_VOD_WEBM_MANIFESTFILENAME"; //No i18N
          public static final String AMSARCHIVE_VOD_WEBM_MANIFESTFILESIZE="AMSARCHIVE_VOD_WEBM_MANIFESTFILESIZE"; //No i18N
          public static final String AMSARCHIVE_VOD_WEBM_AUDIOFILENAME="AMSARCHIVE_VOD_WEBM_AUDIOFILENAME"; //No i18N
          public static final String AMSARCHIVE_VOD_WEBM_AUDIOFILESIZE="AMSARCHIVE_VOD_WEBM_AUDIOFILESIZE"; //No i18N
          public static final String AMSARCHIVE_VOD_WEBM_VIDEOFILENAME="AMSARCHIVE_VOD_WEBM_VIDEOFILENAME"; //No i18N
          public static final String AMSARCHIVE_VOD_WEBM_VIDEOFILESIZE="AMSARCHIVE_VOD_WEBM_VIDEOFILESIZE"; //No i18N

          public static final String AMSARCHIVE_VOD_MP4_AUDIOFILENAME="AMSARCHIVE_VOD_MP4_AUDIOFILENAME"; //No i18N
          public static final String AMSARCHIVE_VOD_MP4_AUDIOFILESIZE="AMSARCHIVE_VOD_MP4_AUDIOFILESIZE"; //No i18N
          public static final String AMSARCHIVE_VOD_MP4_VIDEOFILENAME="AMSARCHIVE_VOD_MP4_VIDEOFILENAME"; //No i18N
          public static final String AMSARCHIVE_VOD_MP4_VIDEOFILESIZE="AMSARCHIVE_VOD_MP4_VIDEOFILESIZE"; //No i18N
          
          public static final String AMSARCHIVE_MP4_DOWNLOADABLEFILENAME="AMSARCHIVE_MP4_DOWNLOADABLEFILENAME"; //No i18N
          public static final String AMSARCHIVE_MP4_DOWNLOADABLEFILESIZE="AMSARCHIVE_MP4_DOWNLOADABLEFILESIZE"; //No i18N
          public static final String AMSARCHIVE_WEBM_DOWNLOADABLEFILENAME="AMSARCHIVE_WEBM_DOWNLOADABLEFILENAME"; //No i18N
          public static final String AMSARCHIVE_WEBM_DOWNLOADABLEFILESIZE="AMSARCHIVE_WEBM_DOWNLOADABLEFILESIZE"; //No i18N
          
          public static final String ARCHIVING_STATUS="ARCHIVING_STATUS"; //No i18N
          
          /**
           * Recording states are split into start and stop, each with success, failure and
           * in-progress forms, plus overall RECORDING_SUCCESSFUL and RECORDING_FAILED.
           */
          public static final String START_RECORDING_SUCCESSFUL = "START_RECORDING_SUCCESSFUL"; //No I18N
          public static final String STOP_RECORDING_SUCCESSFUL = "STOP_RECORDING_SUCCESSFUL"; //No I18N
          public static final String START_RECORDING_FAILED = "START_RECORDING_FAILED"; //No I18N
          public static final String STOP_RECORDING_FAILED = "STOP_RECORDING_FAILED"; //No I18N
        
          public static final String START_RECORDING_INPROGRESS = "START_RECORDING_INPROGRESS"; //No I18N
          public static final String STOP_RECORDING_INPROGRESS = "STOP_RECORDING_INPROGRESS"; //No I18N
          
          public static final String RECORDING_SUCCESSFUL = "RECORDING_SUCCESSFUL"; //No I18N
          public static final String RECORDING_FAILED = "RECORDING_FAILED"; //No I18N

          public static final String TRANSFER_MEDIA_STARTED = "TRANSFER_MEDIA_STARTED"; //No I18N
          public static final String TRANSFER_MEDIA_FAILED = "TRANSFER_MEDIA_FAILED"; //No I18N

		      //KMS Constants
		  public static final String KMS_ORG = "kms_org";
		  /**
		   * The KMS keys are lowercase with underscores, unlike the upper-case keys used elsewhere
		   * in this class.
		   */
		  public static final String KMS_FILE = "kms_file";

		  public static final String KMS_CUSTOM_URL = "kms_custom_url";
		      
		  /**
		   * Success is 0 here, which is the opposite of reading 0 as false.
		   */
		  public static final int ARCHIVING_SUCCESS_STATUS = 0;

		  /**
		   * Each WFD key names one output form, either a download, a VOD stream type or a raw
		   * audio or video track.
		   */
		  public static final String AMSARCHIVE_DOWNLOAD_MP4_WFD="AMSARCHIVE_DOWNLOAD_MP4_WFD";//No i18N
		  public static final String AMSARCHIVE_DOWNLOAD_WEBM_WFD="AMSARCHIVE_DOWNLOAD_WEBM_WFD";//No i18N
		  public static final String AMSARCHIVE_VOD_HLS_WFD="AMSARCHIVE_VOD_HLS_WFD";//No i18N
		  public static final String AMSARCHIVE_VOD_MPEGDASH_WFD="AMSARCHIVE_VOD_MPEGDASH_WFD";//No i18N
		  public static final String AMSARCHIVE_VOD_WEBMDASH_WFD="AMSARCHIVE_VOD_WEBMDASH_WFD";//No i18N

		  public static final String AMSARCHIVE_RAW_VIDEO_WFD="AMSARCHIVE_RAW_VIDEO_WFD";//No i18N
		  public static final String AMSARCHIVE_RAW_AUDIO_WFD="AMSARCHIVE_RAW_AUDIO_WFD";//No i18N

          /**
           * These session keys equal their field names. The IMAGE_ ones describe an inserted image
           * by path, block id and from/to timestamps.
           */
          public static final String IS_FILECONVERSION_SESSION = "IS_FILECONVERSION_SESSION"; //No i18N
          public static final String IS_FILEEDITING_SESSION = "IS_FILEEDITING_SESSION"; //No i18N
          public static final String SOURCE_DFS_BLOCKID = "SOURCE_DFS_BLOCKID"; //No i18N
          public static final String SOURCE_FILE_SIZE = "SOURCE_FILE_SIZE"; //No i18N
          public static final String SOURCE_DFS_FILEPATH = "SOURCE_DFS_FILEPATH"; //No i18N
          public static final String SOURCE_IMAGES = "SOURCE_IMAGES"; //No i18N
          public static final String IMAGE_DFS_FILEPATH = "IMAGE_DFS_FILEPATH"; //No i18N
          public static final String IMAGE_DFS_BLOCKID = "IMAGE_DFS_BLOCKID"; //No i18N
          public static final String IMAGE_FROM_TS = "IMAGE_FROM_TS"; //No i18N
          public static final String IMAGE_TO_TS = "IMAGE_TO_TS"; //No i18N
          public static final String NO_OF_INSERTION = "NO_OF_INSERTION"; //No i18N

		  /**
		   * Because this class is nested and static, its members are read as
		   * NRSConstants.ContentFileType.AUDIO (2). Inside it, the simple name AUDIO means its own
		   * 2 and hides the outer AUDIO (51).
		   */
		  public static class ContentFileType{
		  	public static final int IMAGE = 1;
		  	public static final int AUDIO = 2;
		  	public static final int VIDEO = 3;
		  }

          // GRID & FAV - START
   	    public static final int GRID = 1;
	      /**
	       * Together with GRID (1), these form a three-bit set of FAVORITE 2 and SMARTCONF 4, and
	       * each combined name is the OR of its parts. For example SMARTCONF_GRID = 4|1 = 5 and
	       * SMARTCONF_GRID_FAVORITE = 4|2|1 = 7, so value & FAVORITE != 0 shows whether favorite
	       * is included.
	       */
	      public static final int FAVORITE = 2;
	      public static final int GRID_FAVORITE = 3;
        public static final int SMARTCONF = 4;
        public static final int SMARTCONF_GRID = 5;
        public static final int SMARTCONF_FAVORITE = 6;
        public static final int SMARTCONF_GRID_FAVORITE = 7;


	      public static final String GLOBAL_PIN = "GLOBAL_PIN";
          
          public static final String MODERATOR_PIN = "MODERATOR_PIN";
    		public static final String USER_PIN = "USER_PIN";
          
          public static final String GLOBAL_RECORDING_PIN = "GLOBAL_RECORDING_PIN";

		  /**
		   * User kinds run from 1 to 4. ACTIVE_USER equals ACTIVE_PARTICIPANT at 1, but
		   * SILENT_USER (3) does not equal SILENT_PARTICIPANT (2).
		   */
		  public static final int ACTIVE_USER=1;
	      public static final int ONDEMAND_USER=2;
	      public static final int SILENT_USER=3;
	      public static final int STREAMING_USER=4;
    	// GRID & FAV - STOP

    	//VOD Constants
    	public static final String VOD_FD = "fd";			//No i18N
	    /**
	     * The VOD keys are short lowercase words, unlike the upper-case VOD file keys above.
	     */
	    public static final String VOD_TYPE = "type";		//No i18N
	    public static final String VOD_INDEX = "index";	//No i18N
	    public static final String VOD_SERVICEINFO = "serviceinfo";	//No i18N
	    public static final String VOD_AUTHTYPE = "authtype";	//No i18N

        //Layout Constants
        public static final String SMART_CONF_MODE = "smart_conf"; // smart conf mode;
        /**
         * The layout modes are lowercase, and smart_conf keeps its underscore, so a match must use
         * that exact text.
         */
        public static final String GRID_MODE = "grid"; // grid mode
        public static final String MIXED_MODE = "mixed"; // mixed mode;

        /**
         * Each value equals the number in its name, from 4 up to 20.
         */
        public static final int GRID_LAYOUT_4 = 4;
        public static final int GRID_LAYOUT_6 = 6;
        public static final int GRID_LAYOUT_8 = 8;
        public static final int GRID_LAYOUT_9 = 9;
    	public static final int GRID_LAYOUT_12 = 12;
    	public static final int GRID_LAYOUT_15 = 15;
    	public static final int GRID_LAYOUT_20 = 20;

          // VIEW CONSTANTS
          public static final String MEETING = "meeting";
          public static final String WEBINAR = "webinar";
    		public static final String LIVEEVENT = "liveevent";
          /**
           * The roles are 1 to 3, the same numbers as ACTIVE_USER, ONDEMAND_USER and SILENT_USER.
           */
          public static final int MODERATOR=1;
          public static final int PRESENTER=2;
          public static final int VIEWER=3;

    	public static final String INITIATE_SUCCESSFUL = "INITIATE_SUCCESSFUL";
	    public static final String INITIATE_FAILED = "INITIATE_FAILED";

	    //ZVP country codes
    	public static final String ZVP_COUNTRY_CODE_IN = "IN"; // No I18N
    	/**
    	 * The country codes are two-letter upper-case strings, so compare them against upper-case
    	 * input.
    	 */
    	public static final String ZVP_COUNTRY_CODE_SG = "SG"; // No I18N
    	public static final String ZVP_COUNTRY_CODE_US = "US"; // No I18N
    	public static final String ZVP_COUNTRY_CODE_EU = "EU"; // No I18N

    	// Constants for mail alerts
    	public static final int LIVE_CONTENT_STREAMING = 1;
        /**
         * The mail alert kinds are 1 and 2. The error category strings below are lowercase and use
         * underscores.
         */
        public static final int PREVIEW_CONTENT_STREAMING = 2;
        
        public static final String CONFERENCE_ERROR = "conference_error"; //NO I18N
        public static final String BROADCAST_ERROR = "broadcast_error"; //NO I18N
        public static final String ARCHIVING_ERROR = "archiving_error"; //NO I18N
        public static final String RECORDING_ERROR = "recording_error"; //NO I18N
        public static final String STREAMING_ERROR = "streaming_error"; //NO I18N
        public static final String FILECONVERSION_ERROR = "fileconversion_error"; //NO I18N
        public static final String POSTPROCESSING_ERROR = "postprocessing_error"; //NO I18N
        public static final String ORIGINAL_AUDIO = "original_audio"; //NO I18N
        public static final String STEREO_AUDIO = "stereo_audio"; //NO I18N
        public static final String DEFAULT_AUDIO = "default_audio"; //NO I18N

		/**
		 * success and failure are lowercase, unlike POSTPROCESSING_SUCCESSFULL and
		 * POSTPROCESSING_FAILED, which are upper case.
		 */
		public static final String SUCCESS = "success";//No I18N
		public static final String FAILURE = "failure";//No I18N

		//Broadcast API - User app type
		public static final int INITIAL = 1;
		/**
		 * The app-type values 1 and 2 are another small set that starts at 1, like ATTACH_LOGO and
		 * ATTACH_WATERMARK.
		 */
		public static final int REPETITION = 2;

		/**
		 * These strings equal their field names and mirror the ERROR_SPOTLIGHT_USER_COUNT_EXCEEDED
		 * and ERROR_NO_EXISTING_SPOTLIGHT_USERS ints.
		 */
		public static final String SPOTLIGHT_USER_COUNT_EXCEEDED = "SPOTLIGHT_USER_COUNT_EXCEEDED";
        public static final String NO_EXISTING_SPOTLIGHT_USERS = "NO_EXISTING_SPOTLIGHT_USERS";

		// Disconnection reasons
		public static final String NEGOTIATION_FAILURE = "negotiation_failure";
		public static final String SESSION_EXPIRED = "session_expired";
		public static final String API_TRIGGERED = "api_triggered";
		public static final String TTL_EXPIRED = "ttl_expired";
		public static final String SERVER_TRIGGERED = "server_triggered";
		public static final String HOST_UNAVAILABLE = "host_unavailable";
		public static final String COHOSTS_UNAVAILABLE = "cohosts_unavailable";
		public static final String UPSTREAM_INACTIVE_CALL = "upstream_inactive_call";
		public static final String USER_INACTIVE = "user_inactive";
		public static final String HOST_NOT_ASSIGNED = "host_not_assigned";
		/**
		 * HSDATA_UNAVAILABLE holds hs_data_unavailable, which has one more underscore than its
		 * field name.
		 */
		public static final String HSDATA_UNAVAILABLE = "hs_data_unavailable";
		public static final String DECRYPTION_ERROR = "decryption_error";
		public static final String ENCRYPTION_ERROR = "encryption_error";
		/**
		 * The server reasons don't repeat their field names. SERVER_UPGRADE holds upgrade, and
		 * SERVER_RESTART holds Restart with a capital R, which String.equals treats as different
		 * from restart.
		 */
		public static final String SERVER_UPGRADE = "upgrade";
		public static final String SERVER_DEPROVISION = "deprovision";
		public static final String SERVER_RESTART = "Restart";

		//Latest disconnection reasons other than above
		public static final String DUPLICATE_UFRAG = "duplicate_ufrag";
		/**
		 * These later reasons follow the same lowercase, underscore style as the list above.
		 */
		public static final String CALL_ENDED = "call_ended";
		public static final String USER_REJOINED = "user_rejoined";
		public static final String USER_KICKED_OUT = "user_kicked_out";

		//Action reasons
		public static final String SS_USER_NOT_IN_SPOTLIGHT = "SS_USER_NOT_IN_SPOTLIGHT"; // NO I18N
	    /**
	     * The action reasons equal their field names, in upper case.
	     */
	    public static final String SS_USER_REMOVED_FROM_SPOTLIGHT = "SS_USER_REMOVED_FROM_SPOTLIGHT"; // NO I18N

	    // Streaming Quality Constants
		 public static final String HD_QUALITY_VIDEO = "HD_QUALITY_VIDEO";
		 /**
		  * The quality names are upper-case strings. They are separate from QUALITY_DEFAULT, which
		  * holds 480p.
		  */
		 public static final String SD_QUALITY_VIDEO = "SD_QUALITY_VIDEO";
		 public static final String LOW_QUALITY_VIDEO = "LOW_QUALITY_VIDEO";
		 
		 /**
		  * title, content and screenshare are lowercase strings that equal their field names in
		  * lower case.
		  */
		 public static final String TITLE = "title";
		 public static final String CONTENT = "content";
		 public static final String SCREENSHARE = "screenshare";

		// XMPP Plugin Encryption Methods
		public static final int NO_ENCRYPTION=0;
		/**
		 * The XMPP methods are 0 to 3, so an int left at Java's default 0 equals NO_ENCRYPTION.
		 */
		public static final int BASE_64_ENCODED=1;
		public static final int SHARED_SYMMETRIC_PUBLIC_KEY_ENCRYPTION=2;
		public static final int AMS_PUBLIC_KEY_ENCRYPTION=3;
		
		/**
		 * Each constant pairs an int code with a lowercase key. The codes 0 to 7 are listed in the
		 * same order as the constants, so getCode() equals ordinal() for each one as declared; if
		 * the entries were reordered, only getCode() would keep its value.
		 */
		public enum ZVPAddressConstants {
			MEDIA_HIGHER_PORT(0, "mediahigherporturl"), //	NO I18N
			MEDIA_DEFAULT_PORT(1, "mediadefaultporturl"), //	NO I18N
			TURN_HIGHER_PORT(2, "turnhigherporturl"), //	NO I18N
			TURN_DEFAULT_PORT(3,  "turndefaultporturl"),//	NO I18N
			
			/**
			 * The MEX and ROUTER entries carry the codes on from 4 to 7, again as higher-port and
			 * default-port pairs.
			 */
			MEX_HIGHER_PORT(4, "mexhigherporturl"), //	NO I18N
			MEX_DEFAULT_PORT(5, "mexdefaultporturl"), //	NO I18N
			ROUTER_HIGHER_PORT(6, "routerhigherporturl"), //	NO I18N
			ROUTER_DEFAULT_PORT(7, "routerdefaultporturl"); //	NO I18N

		    /**
		     * Both fields are final and set only by the constructor, so each constant's key and
		     * code never change after the enum loads.
		     */
		    private final String type;
		    private final int code;

		    /**
		     * Takes the code first and the key second, the same order as the arguments in each
		     * constant above.
		     */
		    private ZVPAddressConstants(int code, String type){
		        this.code = code;
		        this.type = type;
		    }

		    /**
		     * Returns the lowercase key given to the constructor; for example
		     * MEDIA_DEFAULT_PORT.getType() returns mediadefaultporturl.
		     */
		    public String getType(){
		        return type;
		    }
		    /**
		     * Returns the code given to the constructor; for example ROUTER_HIGHER_PORT.getCode()
		     * returns 6.
		     */
		    public int getCode(){
		    	return code;
		    }
		}
}
