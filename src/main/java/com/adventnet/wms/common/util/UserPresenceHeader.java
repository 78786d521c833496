/*
 * Holds a presence header in a fixed 17-byte buffer: byte 0 is the version, bytes 1 to 8 the CRC
 * and bytes 9 to 16 the expiry time, read and written with absolute big-endian long access. The
 * string form is version:crc:expiry; toString produces it and the parsing constructor reads it
 * back, rejecting any version but 1.
 */
package com.adventnet.wms.common.util;

import com.adventnet.wms.common.exception.WMSException;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class UserPresenceHeader
{
	private static final Logger LOGGER = Logger.getLogger(UserPresenceHeader.class.getName());
	private ByteBuffer userPresenceHeader;
	private final byte version = 1;
	private final int length = 17;

	public UserPresenceHeader()
	{
		userPresenceHeader = ByteBuffer.allocate(length);
		userPresenceHeader.put(0,version);
	}
	
	public UserPresenceHeader(String userPresenceStr) throws WMSException
	{
		userPresenceHeader = ByteBuffer.allocate(length);
		userPresenceHeader.put(0,version);
		// A non-numeric field throws NumberFormatException, and fewer than three fields throws
		// ArrayIndexOutOfBoundsException.
		String[] userPresenceList = userPresenceStr.split(":");
		
		byte userPresenceVersion = Byte.parseByte(userPresenceList[0]);
		
		if(userPresenceVersion == 1)
		{
			setUserPresenceDataFromString1(userPresenceList);
		}
		else
		{
			throw new WMSException("Unsupported UserPresenceHeader version."+userPresenceVersion);
		}
	}

	private void setUserPresenceDataFromString1(String[] userPresenceList)
	{
		setCRC(Long.parseLong(userPresenceList[1]));
		setExpiryTime(Long.parseLong(userPresenceList[2]));
	}
	
	public void setCRC(long crc)
	{
		userPresenceHeader.putLong(1,crc);
	}
	
	public void setExpiryTime(long expiryTime)
	{
		userPresenceHeader.putLong(9,expiryTime);
	}
	
	public long getCRC()
	{
		return userPresenceHeader.getLong(1);
	}
	
	public long getExpiryTime()
	{
		return userPresenceHeader.getLong(9);
	}
	
	public String toString()
	{
		return version+":"+getCRC()+":"+getExpiryTime();
	}
	
}
