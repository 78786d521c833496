package com.adventnet.wms.common.transcript.subscribers;

import com.adventnet.wms.common.HttpDataWraper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/*
 * Header format
 * 
 * LENGTH 73 bytes
 * 
 * 1. INACTIVE FLAG 	1 BYTE
 * 2. UPDATED TIME		8 BYTE
 * 3. SEQUENCEID		8 BYTE
 * 4. FLAG 				8 BYTE {MUTED_FLAG, IS_GUEST, ARCHIVED_FLAG}
 * 5. MUTEDTILLTIME  	8 BYTE 
 * 6. ARCHIVEDTILLTIME 	8 BYTE
 * 7. FUTUREUSE1		8 BYTE
 * 8. FUTUREUSE2		8 BYTE
 * 9. FUTUREUSE3		8 BYTE
 * 10. DATALENGTH		8 BYTE
 */

public class SubscriberHeader {

	private ByteBuffer header;
	public static final int LENGTH = 73;

	public SubscriberHeader(ByteBuffer header) {
		this.header = header;
	}
	
	public SubscriberHeader(boolean isMuted, boolean isGuest, boolean isArchived, long sequenceID, long mutedTillTime, long archivedTillTime) {
		this.header = ByteBuffer.allocate(LENGTH);
		header.put(0, (byte) 0);
		setTime(System.currentTimeMillis()); // UpdatedTime is set
		
		if (isGuest) {
			header.putLong(17,  header.getLong(17) | (1L << magicNumberForIsGuestPos));
		}
		setSequenceID(sequenceID);
		setMutedTime(mutedTillTime);
		setMutedFlag(isMuted);
		setArchivedFlag(isArchived);
		setArchivedTillTime(archivedTillTime);
	}

	SubscriberHeader(boolean isMuted, boolean isGuest, boolean isArchived, long sequenceID, long mutedTillTime, long archivedTillTime,
			long dataLength) {
		this(isMuted, isGuest, isArchived, sequenceID, mutedTillTime, archivedTillTime);
		setDataLength(dataLength);
	}

	SubscriberHeader(long dataLength) {
		this.header = ByteBuffer.allocate(LENGTH);
		header.put(0, (byte) 0);
		setTime(System.currentTimeMillis()); // UpdatedTime is set
		setDataLength(dataLength);
	}
	
	private static final long magicNumberForMutedFlagPos = 0x0000000000000000L;
	
	public void setMutedFlag(boolean isMuted) {
		header.putLong(17, setBitAtPos(header.getLong(17), magicNumberForMutedFlagPos, isMuted));
	}
	
	private void setTime(long time) {
		header.putLong(1, time);
	}

	public void setDataLength(long length) {
		header.putLong(65, length);
	}

	public void setDeleteFlag() {
		header.put(0, (byte) 1);
	}

	public boolean isActive() {
		if (header.get(0) == '\u0000') {
			return true;
		}
		return false;
	}

	private static final long magicNumberForIsMutedPos = 0x0000000000000000L;
	
	public boolean isMutedFlag() {
		return ((header.getLong(17)>>magicNumberForIsMutedPos & 1) == 1) ? true : false;
	}
	
	private static final long magicNumberForIsGuestPos = 0x0000000000000001L;

	public boolean isGuest() {
		return ((header.getLong(17) >> magicNumberForIsGuestPos & 1) == 1) ? true : false ;
	}
	
	private static final long magicNumberForArchivedPos = 0x0000000000000002L;
	
	public boolean isArchivedFlag() {
		return ((header.getLong(17)>>    magicNumberForArchivedPos & 1) == 1) ? true : false;
	}
	
	public void setArchivedFlag(boolean isArchived) {	
		header.putLong(17, setBitAtPos(header.getLong(17), magicNumberForArchivedPos, isArchived));
	}
	
	public void setArchivedTillTime(long time) {
		header.putLong(33, time);
	}
	
	public long getArchivedTillTime() {
		return header.getLong(33);
	}
	
	public void setFutureUse1(long value) {
		header.putLong(41, value);
	}
	
	public long getFutureUse1() {
		return header.getLong(41);
	}
	
	public void setFutureUse2(long value) {
		header.putLong(49, value);
	}
	
	public long getFutureUse2() {
		return header.getLong(49);
	}
	public void setFutureUse3(long value) {
		header.putLong(57, value);
	}
	
	public long getFutureUse3() {
		return header.getLong(57);
	}
	
	public long getMutedTillTime() {
		return header.getLong(25);
	}

	public void setSequenceID(long sequenceID) {
		header.putLong(9, sequenceID);
	}
	
	public void setMutedTime(long time) {
		header.putLong(25, time);
	}

	public long getSequenceID() {
		return header.getLong(9);

	}

	public long getDataLength() {
		return header.getLong(65);
	}

	public ByteBuffer getBuffer() {
		return header;
	}

	public ByteBuffer getReadBuffer() {
		header.flip();
		return header;
	}

	public ByteBuffer getWriteBuffer() {
		header.rewind();
		return header;
	}

	public long getUpdatedTime() {
		return header.getLong(1);
	}

	public void setUpdatedTime(long time) {
		header.putLong(1, time);
	}
	
	private long setBitAtPos(long value, long postition, boolean set){
		if(set) {
			return (value | (1L << postition));
		}
		return (value & ~(1L<<postition));
	}

	public static SubscriberHeader createHeaderAndRemoveFromTable(Hashtable details) {
		boolean isGuest = Boolean.valueOf((String) details.remove(SubscriberConstant.ISGUEST));
		
		long mutedTillTime = -1;
		if(details.containsKey(SubscriberConstant.MUTED_TILL_TIME)) {
			mutedTillTime = (long) details.remove(SubscriberConstant.MUTED_TILL_TIME);
		}
		long archivedTillTime = -1;
		if(details.containsKey(SubscriberConstant.ARCHIVED_TILL_TIME)) {
			archivedTillTime = (long) details.remove(SubscriberConstant.ARCHIVED_TILL_TIME);
		}
		
		long currentTimeMillis = System.currentTimeMillis();
		boolean isMuted = (mutedTillTime>currentTimeMillis)? true : false ;
		boolean isArchived = (archivedTillTime>currentTimeMillis)? true : false;
		
		String data = HttpDataWraper.getString(details);
		SubscriberHeader subscriberHeader = new SubscriberHeader(isMuted, isGuest, isArchived, 0, mutedTillTime,
				archivedTillTime, data.getBytes(StandardCharsets.UTF_8).length);
		return subscriberHeader;
	}
	

	public Hashtable getHeaderTable() {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		result.put(SubscriberConstant.ISGUEST, Boolean.toString(isGuest()));
		result.put(SubscriberConstant.MUTED_TILL_TIME, getMutedTillTime());
		result.put(SubscriberConstant.ARCHIVED_TILL_TIME, getArchivedTillTime());
		return result;
	}
}
