package com.adventnet.wms.common.transcript;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgHeaderUtil {
	
	public static final String UNIT_DELIMITER = "%20";
	private static final int MAX_SEQUENCEID = 21;
		
	/**
	 * This method is used to get the SeqID from msgid
	 */
	public static int getSequenceID(String msgid){
		return getSequenceID(getUniqueid(msgid));
	}
	
	/**
	 * 
	 * @return the sequence id stored in bits 32 to 55 of the unique id
	 */
	public static int getSequenceID(long uniqueID) {
			return (int)((uniqueID >>>  32) & 0xFFFFFFL);
	} 
	
	/**
	 * 
	 * @param msgID
	 * @return unique id from message as long
	 */
	public static long getUniqueid(String msgID) {
		return Long.parseLong(msgID.split(UNIT_DELIMITER)[1]);
	}	
	/**
	 * 
	 * @param msgID %20 delimited string
	 * @return time part of the msgid as long value
	 */
	public static long getMsgTime(String msgID) {
		return Long.parseLong(msgID.split(UNIT_DELIMITER)[0]);
	}
	
	/**
	 * calculates the number of seq between two given message ids. sequence ids wrap around after MAX_SEQUENCEID
	 * @param msgID1 first msgid
	 * @param msgID2 second msgid
	 * @return 
	 */
	public static int getNumberOfLines(String msgID1, String msgID2){
		int numberOfLines = getSequenceID(msgID1) - getSequenceID(msgID2);
		if(numberOfLines < 0 && getMsgTime(msgID1) > getMsgTime(msgID2) ){
			numberOfLines = (MAX_SEQUENCEID - getSequenceID(msgID2)) + getSequenceID(msgID1);
		}	
		return numberOfLines;
	}
	
	/**
	 * this method is used to extract the headerline in between comments and parse it as json object
	 * @param header
	 * @return 
	 * @throws JSONException 
	 */
	public static JSONObject parseHeader(String header) throws JSONException	{
		header =  header.substring(header.indexOf("<!--")+4) ;
		header = header.substring(0,header.indexOf("-->"));
		JSONObject headerJson = new JSONObject();
		String headerDetails[] = header.split(",");
		for(String tuple: headerDetails)	{
			String tupleDetails[] = tuple.split("=");
			headerJson.put(tupleDetails[0], tupleDetails[1]);
		}
		return headerJson;
	}
	
	/**
	 * this will return the string form of the msgid when entire string is giveen
	 * @param header
	 * @return
	 * @throws JSONException
	 */
	public static String getMsgID(String header) throws JSONException	{
		JSONObject details = parseHeader(header);
		return (String)details.get("msgid");
	}
	
	/**
	 * this will return the string form of the msgid when json object is giveen
	 * @param header
	 * @return
	 * @throws JSONException
	 */
	public static String getMsgID(JSONObject header) throws JSONException	{
		return (String)header.get("msgid");
	}
	/**
	 * 
	 * @param header
	 * @return the view count, or "0" if it cannot be read
	 * @throws JSONException
	 */
	
	public static String getViewCount(JSONObject header) throws JSONException	{
		try{
			return (String)header.get("viewcount");
		}catch (Exception e){
			return "0";
		}
	}
	/**
	 * <p>to check if the message is editted from the header</p>
	 * @return true if message is editted 
	 * */
	public static boolean isEdited(JSONObject header) throws NumberFormatException, JSONException{
		Long flag =Long.parseLong((String) header.get("flags"));
		return (flag>>2 & 1)==1;
	}
	
	/**
	 * to check if the message is deleted from the data
	 * @return true if it is deleted
	 * @throws JSONException 
	 * @throws NumberFormatException 
	 */
	public static boolean isDeleted(JSONObject header) throws NumberFormatException, JSONException{
		Long flag =Long.parseLong((String) header.get("flags"));
		return (flag>>6 & 1)==1;
	}
	
	/**
	 * to check if the message is internal 
	 * @param header
	 * @return true if msg is internal
	 * @throws NumberFormatException
	 * @throws JSONException
	 */
	public static boolean isInternal(JSONObject header) throws NumberFormatException, JSONException{
		Long flag =Long.parseLong((String) header.get("flags"));
		return (flag>>8 & 1)==1;
	}
	
	public static boolean isInfoVisibility(JSONObject header) throws NumberFormatException, JSONException{
		Long flag =Long.parseLong((String) header.get("flags"));
		return (flag>>9 & 1L)==1;
	}
	
	public static boolean allRead(JSONObject header) throws NumberFormatException, JSONException{
		Long flag =Long.parseLong((String) header.get("flags"));
		return (flag>>4 & 1L)==1;
	}
	
	/**
	 * 
	 * @param msgLine
	 * @return msgLine converted to an ArrayList
	 */
	public static ArrayList formatMsg(String msgLine){
		
		return (ArrayList)HttpDataWraper.getObject(msgLine);
	}
	
	/**
	 * @return always null
	 * @throws JSONException
	 */
	public static JSONObject formatMsgAsJSON(String msgLine) throws JSONException{
		return null;
	}

	public static boolean isMsgRead(long flag) {
		return (flag >> 4 & 1) == 1;		
	}
	
	public static boolean isThreadFlagSet(long flag) {
		return (flag >> 10 & 1) == 1;
	}

	public static boolean isMsgBlocked(long flag) {
		return (flag >> 11 & 1) == 1;
	}

	public static boolean isMsgRead(JSONObject header) throws NumberFormatException, JSONException{
		Long flag =Long.parseLong((String) header.get("flags"));		
		return isMsgRead(flag);
	}	
	
	public static boolean isMsgBlocked(JSONObject header) throws NumberFormatException, JSONException{
		Long flag =Long.parseLong((String) header.get("flags"));		
		return isMsgBlocked(flag);
	}
	
	public static boolean isThreadFlagSet(JSONObject header) throws NumberFormatException, JSONException {
		Long flag =Long.parseLong((String) header.get("flags"));		
		return isThreadFlagSet(flag);
	}

	public static boolean isModeratedMsg(long flag) {
		return (flag >> 14 & 1) == 1;	
	}
}
