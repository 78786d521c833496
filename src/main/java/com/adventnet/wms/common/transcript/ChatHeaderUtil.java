/*
 * Reads fields from message IDs of the form "time|uniqueID" and from bit fields inside the unique
 * ID. getNumberOfLines subtracts two sequence IDs and allows for wrap-around.
 */
package com.adventnet.wms.common.transcript;

public class ChatHeaderUtil
{

	private static final String INDEX_PARTITION = "\\|";
	private static final int MAX_SEQUENCEID = 21;

	public static int getSequenceID(long uniqueID) {
		// The sequence ID is the 24 bits above the low 32 bits.
		return (int)((uniqueID >>>  32) & 0xFFFFFFL);
	}

	public static long getUniqueID(String msgID) {
		return Long.parseLong(msgID.split(INDEX_PARTITION)[1]);
	}
	
	public static long getMsgTime(String msgID) {
		return Long.parseLong(msgID.split(INDEX_PARTITION)[0]);
	}

	public static boolean isCorrupted(long uniqueID) {
       // Tests bit 5 of the low 32 bits.
       return (((uniqueID&0xFFFFFFFFL) >> 5)&1) == 1;
    }
	
	public static int getNumberOfLines(String msgID1, String msgID2){
		
		int numberOfLines = getSequenceID(getUniqueID(msgID1)) - getSequenceID(getUniqueID(msgID2));
		
		// sequence ids wrap around after MAX_SEQUENCEID
		if(numberOfLines < 0){
			
			// Example: sequence IDs 2 and 19 give -17, so the result is (21 - 19) + 2 = 4.
			numberOfLines = (MAX_SEQUENCEID - getSequenceID(getUniqueID(msgID2))) + getSequenceID(getUniqueID(msgID1));
		}	
		
		return numberOfLines;
	}

}
