/*
 * Static helpers classify and parse the string ids used for users and chats, and map numeric call
 * events to names. Each classifier checks one id shape: a leading marker such as "$", "*", "b-",
 * "s-" or "o-", a value that parses as a long, or underscore- or dash-separated parts with length
 * limits. The combined checks build on these, and the check methods turn a false result into a
 * WMSException. MP ids are built by concatenation with "|" and read back by splitting on it. A
 * digit substitution pair picks one of four tables from the id's first digit and stores that
 * choice as the leading character, which decryptData reads to pick the same table.
 */
package com.adventnet.wms.common.util;

import com.adventnet.wms.common.ChatId;
import com.adventnet.wms.common.UserId;
import com.adventnet.wms.common.exception.WMSException;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CommonWMSUtil
{
		
	private static Logger  logger = Logger.getLogger(CommonWMSUtil.class.getName());
	
	/**
	 * String.matches anchors at both ends, so the whole message must match to return "twitter";
	 * otherwise, or when msg is null and the try catches the exception, the result is null.
	 */
	public static String getChatMessageType(String msg){
		try{
			if(msg.matches("http://twitter.com/.*")){
				return "twitter";
			}
		} catch(Exception e){}
		return null;
	}
	
	public static boolean isZohoUser(String wmsid)
	{
		return isZuid(wmsid);
	}
	
	public static boolean isAnnonUser(String wmsid)
	{
		// True only when "$" is the first character; a "$" elsewhere gives a positive index and
		// false, and a null id throws NullPointerException.
		return wmsid.indexOf("$") == 0;
	}
	
	public static boolean isMPUser(String wmsid)
	{
		return wmsid.indexOf("*") == 0;
	}

	public static boolean isRTCPUser(String wmsid)
	{
		return wmsid.startsWith("RT_") || wmsid.startsWith("RTC_");
	}

	public static boolean isBotUser(String wmsid)
	{
		return wmsid.indexOf("b-") == 0;
	}

	public static boolean isSystemUser(String wmsid)
	{
		return wmsid.startsWith("s-");
	}

	public static boolean isPortalUser(String wmsid)
	{
		try
		{
			// Needs exactly three underscore parts, e.g. "ab_12_34" passes: a two-character first
			// part, and the other two neither "-1" nor longer than 100. split drops trailing empty
			// parts, so "ab_12_" yields two parts and fails; a null id is caught and gives false.
			String us[] = wmsid.split("_");
			if(us.length != 3)
			{
				return false;
			}
			return us[0].length() == 2 
					&& !"-1".equals(us[1]) && us[1].length() <= 100 
					&& !"-1".equals(us[2]) && us[2].length() <= 100;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	public static boolean isOrgUser(String wmsid)
	{
		try
		{
			// Same rule with dashes and a literal "o" first part, e.g. "o-ab-7-99" gives four
			// parts and passes; the org getters at the end rely on this layout for indexes 1 to 3.
			String us[] = wmsid.split("-");
			if(us.length != 4)
			{
				return false;
			}
			return us[0].equals("o") 
					&& us[1].length() == 2 
					&& !"-1".equals(us[2]) && us[2].length() <= 100 
					&& !"-1".equals(us[3]) && us[3].length() <= 100;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	public static boolean isWmsId(String uname)
	{
		// Bot, system, RTCP and org ids are not among these checks, so checkWmsId rejects them.
		return isZuid(uname) || isAnnonUser(uname) || isMPUser(uname) || isPortalUser(uname);
	}
	
	public static boolean isNonZohoWmsId(String uname)
	{
		return isAnnonUser(uname) || isMPUser(uname);
	}
	
	public static void checkForNonZohoWmsId(String uname) throws WMSException
	{
		if(!isNonZohoWmsId(uname))
		{
			throw new WMSException("Invalid User");
		}
	}
	
	public static String getMPUser(String wmsid, String mpuser)
	{
		// For wmsid "a" and mpuser "x|y|z" this gives "*a|x|y|z", the layout the getters below
		// read at split indexes 1, 2 and 3.
		String mpid = "*"+wmsid+"|"+mpuser;
		return mpid;		
	}
	
	public static String getMPLoginIdfromMPUser (String mpuser)
	{
		// split takes a regex, so the bar is escaped; an id with too few parts throws
		// ArrayIndexOutOfBoundsException.
		return mpuser.split("\\|")[1];
	}
	
	public static String getMPContactIdfromMPUser(String mpuser)
	{
		return mpuser.split("\\|")[2];
	}
	
	public static String getMPProtocolfromMPUser(String mpuser)
	{
		return mpuser.split("\\|")[3];
	}
	
	public static void checkWmsId(String uname) throws WMSException
	{
		if(!isWmsId(uname))
		{
			throw new WMSException("Invalid WmsId "+uname);
		}
	}
	
	public static boolean isZuid(String id)
	{
		try
		{
			// Any signed long counts, so "-5" passes; null, empty text or values beyond the long
			// range throw NumberFormatException and give false.
			Long.parseLong(id);
			return true;
		}
		catch(NumberFormatException nexp)
		{
			return false;
		}
	}
	
	public static String getBotWmsId(String botid)
	{
		return "b-"+botid;
	}
	
	public static String getWMSPortalUser(String prd, String scopeid, String userid)
	{
		// The three parse methods below read back the parts this composes, via UserId.
		return new UserId(prd, scopeid, userid).get();
	}
	
	public static String getUserIdFromWmsId(String wmsid)
	{
		return UserId.parseUserId(wmsid);
	}
	
	public static String getScopeIdFromWmsId(String wmsid)
	{
		return UserId.parseScopeId(wmsid);
	}
	
	public static String getProductIdFromWmsId(String wmsid)
	{
		return UserId.parsePrd(wmsid);
	}
	
	public static String getRestoreKeyFromChatId(String chid)
	{
		return ChatId.parseRestoreKey(chid);
	}	
	
	public static boolean isSerializable(Object obj)
	{
		// Declared before the try so the catch can reach it; the bytes go to an in-memory buffer
		// that is discarded, so only whether writeObject succeeds matters.
		ObjectOutputStream os = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			os = new ObjectOutputStream(baos);
			os.writeObject(obj);
			os.flush();
			os.close();
			return true;
		}
		catch(Exception ex)
		{
			try {os.close();} catch(Exception e) {}
			return false;
		}
	}  
	
	public static String getCallEventAsString(int callevent)
	{
		// Codes 34 to 45 and anything above 48 fall to the default, which keeps the number, e.g.
		// 40 gives "UNKNOWN TYPE 40".
		switch(callevent)
		{
			case 1 :
				return "CALL_INITIATED";
			case 2 :
				return "CALL_REQUESTED";
			case 3 :
				return "CALL_RECEIVED";
			case 4 :
				return "CALL_UI_SHOWN";
			case 5 :
				return "CALL_ANSWERED";
			case 6 :
				return "CALL_REJECTED";
			case 7 :
				return "CALL_CANCELLED";
			case 8 :
				return "CALL_CONNECTED";
			case 9 :
				return "CALL_COMPLETED";
			case 10 :
				return "CALL_ERROR_APP";
			case 11 :
				return "CALL_ERROR_WEBRTC";
			case 12 :
				return "CALL_ERROR_OTHERS";
			case 13 :
				return "CALL_MISSED_SENDER";
			case 14 :
				return "CALL_MISSED_RECEIVER";
			case 15 :
				return "CALL_CANDIDATEPAIR";
			case 16 :
				return "OTHER_INFO";
			case 17 :
				return "CALL_ANSWERED_FALLBACK";
			case 18 :
				return "CALL_RECONNECTION";
			case 19 :
				return "CALL_ICECANDIDATE";
			case 20 :
				return "CALL_SWITCH";
			case 21 :
				return "CALL_RECONNECTION_SUCCESS";
			case 22 :
				return "CALL_RECONNECTION_FAILURE";
			case 23 :
				return "CALL_RINGING";
			case 24 :
				return "CALL_PEX_CONNECTION_TIME";
			case 25 :
				return "CALL_ANSWERED_ACK";
			case 26 :
				return "NTT_RTT_POOR";
			case 27 :
				return "WMS_RTT_POOR";
			case 28 :
				return "CANDIDATE_NOT_GENERATED";
			case 29 :
				return "CANDIDATE_NOT_RECEIVED";
			case 30 :
				return "GEO_NOT_CONNECTED";
			case 31 :
				return "PRIMARY_NOT_CONNECTED";
			case 32 :
				return "SEC_NOT_CONNECTED";
			case 33 :
				return "POLLING_FALLBACK";
			case 46 :
				return "ICE_CANDIDATE_HOST";
			case 47:
				return "ICE_CANDIDATE_SRFLX";
			case 48 :
				return "ICE_CANDIDATE_RELAY";
			default:
				return "UNKNOWN TYPE "+callevent;
			
		}
	 } 
	
	
	public static String encryptData(String uid) {
		try {
	
			// Each table is indexed by digit value 0 to 9; decryptData holds copies of the same
			// four tables, so both places must change together.
			char arr0[] = new char[] { 'b', '1', 'y', 's', 'd', '2', 'c', 'q', 'f', '3' };
			char arr1[] = new char[] { 'w', 'o', 'h', '4', 'd', 'm', 'j', '5', 'u', 'k' };
			char arr2[] = new char[] { 'p', '6', 'f', 'i', 'r', '7', 'a', 'g', 't', '8' };
			char arr3[] = new char[] { 'k', 'c', 'x', '9', 'a', 'z', '0', 'v', 'e', 'l' };
			
			// The first digit of the id selects the substitution table and is stored as a prefix
			int val = (Integer.parseInt(""+uid.replaceAll("\\D+","").charAt(0)))%4;
			// Non-digits are stripped before picking the digit, so "ab57" uses 5, 5 % 4 = 1,
			// prefix "1" and arr1; an id with no digit makes charAt throw, and the catch returns
			// null.
			String encrypteddata = ""+val;
			
			switch(val) {
			
				case 0:
					encrypteddata = encrypteddata + encrypt(arr0, uid);
					break;
					
				case 1:
					encrypteddata = encrypteddata + encrypt(arr1, uid);
					break;
					
				case 2:
					encrypteddata = encrypteddata + encrypt(arr2, uid);
					break;
					
				case 3:
					encrypteddata = encrypteddata + encrypt(arr3, uid);
					break;
			}
			
			return encrypteddata;
			
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	
	}
	
	public static String encrypt(char arr[], String text) {
		StringBuilder res = new StringBuilder();
		for(int i = 0; i < text.length(); i++) {
			try {
				// Each digit is replaced by the table entry at its value; every other character is
				// copied unchanged, and the selector prefix is added by the caller, not here.
				if(Pattern.matches("[0-9]+", String.valueOf(text.charAt(i)))) {
					res.append(arr[Integer.parseInt(String.valueOf(text.charAt(i)))]);
				}
				else {
					res.append(text.charAt(i));					
				}
			}
			catch(Exception e) {}
		}
		return res.toString();
	}
	
	public static String decryptData(String encrypteddata) {
		try {
			String decrypteddata = "";
			char arr0[] = new char[] { 'b', '1', 'y', 's', 'd', '2', 'c', 'q', 'f', '3' };
			char arr1[] = new char[] { 'w', 'o', 'h', '4', 'd', 'm', 'j', '5', 'u', 'k' };
			char arr2[] = new char[] { 'p', '6', 'f', 'i', 'r', '7', 'a', 'g', 't', '8' };
			char arr3[] = new char[] { 'k', 'c', 'x', '9', 'a', 'z', '0', 'v', 'e', 'l' };
			
			// A non-digit first character throws and yields null, while digits 4 to 9 match no
			// case and yield an empty string.
			int revval = Integer.parseInt(String.valueOf(encrypteddata.charAt(0)));
			
			switch(revval) {
			
				case 0:
					decrypteddata = decrypteddata + decrypt(arr0, encrypteddata);
					break;
					
				case 1:
					decrypteddata = decrypteddata + decrypt(arr1, encrypteddata);
					break;
					
				case 2:
					decrypteddata = decrypteddata + decrypt(arr2, encrypteddata);
					break;
					
				case 3:
					decrypteddata = decrypteddata + decrypt(arr3, encrypteddata);
					break;
			}
			
			return decrypteddata;
			
		}
		catch(Exception e) {
			return null;
		}
		
	}
	
	public static String decrypt(char arr[], String text) {
		StringBuilder res = new StringBuilder();
		// Index 0 holds the table selector, so decoding starts at 1
		for(int i = 1; i < text.length(); i++) {
			try {
					
				// Each lowercase letter or digit is written back as its table index in decimal; a
				// character absent from the table gets indexOf -1, so "-1" is appended, and other
				// characters are copied as they are.
				if(Pattern.matches("[a-z0-9]+", String.valueOf(text.charAt(i)))) {
					res.append(new String(arr).indexOf(text.charAt(i)));
				}
				else {
					res.append(text.charAt(i));					
				}
			}
			catch(Exception e) {}
		}
		return res.toString();
	}
	
	public static boolean isOrgWmsid(String wmsid)
	{
		// Checks only the "o-" prefix, while isOrgUser checks the full four-part layout.
		return wmsid.indexOf("o-") == 0;
	}
	
	public static String getZuidFromOrgWmsid(String wmsid)
	{
		// Validating first guarantees split index 3 exists; for "o-ab-7-99" this returns "99", and
		// an invalid id throws IllegalArgumentException rather than returning null.
		if(isOrgUser(wmsid))
		{
			return wmsid.split("-")[3];
		}
		throw new IllegalArgumentException("Invalid orgid specified.");
	}
	
	public static String getPrdFromOrgWmsid(String wmsid)
	{
		if(isOrgUser(wmsid))
		{
			return wmsid.split("-")[1];
		}
		throw new IllegalArgumentException("Invalid orgid specified.");
	}
	
	public static String getOrgIdFromOrgWmsid(String wmsid)
	{
		if(isOrgUser(wmsid))
		{
			return wmsid.split("-")[2];
		}
		throw new IllegalArgumentException("Invalid orgid specified.");
	}
}
