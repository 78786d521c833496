/*
 * Implements WMSAddlData to keep thread metadata with a running "msgcount". "add" replaces the
 * data with a copy of operationalData and carries the count forward. "delete" decrements the
 * stored count. "reset" replaces the data and zeroes the count. A JSONException is logged and the
 * data is returned as it stood.
 */
package com.adventnet.wms.common.transcript;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadAddlData implements WMSAddlData
{
	
	private static final Logger LOGGER = Logger.getLogger( ThreadAddlData.class.getName() );
	
	private enum operations
	{
		add,
		delete, reset;
	}
	
	@Override
	public JSONObject performOperation( String operation, JSONObject operationalData, JSONObject data )
	{
		try
		{
			if( operations.add.name().equalsIgnoreCase( operation ) )
			{
				int msgcount = 0;
				if(data != null) {
					String threadid = "";
					if(data.has( "msgcount")) {
						msgcount = data.getInt( "msgcount" );
					}
					if(data.has( "threadid")) {
						threadid = data.getString( "threadid" );
					}
					// A stored non-empty threadid must match the incoming one. A mismatch throws
					// IllegalArgumentException, which the JSONException handler does not catch. A
					// missing incoming threadid throws JSONException, which is caught, and the
					// data is returned unchanged.
					if(!threadid.isEmpty() && !(operationalData.getString( "threadid" ).equals(threadid))) {
						throw new IllegalArgumentException();
					}
				}
				// Copying through toString keeps the later put from changing the caller's
				// operationalData.
				data = new JSONObject(operationalData.toString());
				if(operationalData.has( "msgcount" )) {
					int count = operationalData.getInt( "msgcount" );
					// Example: a stored count of 5 plus an incoming msgcount of 3 gives 8; without
					// an incoming count it gives 6.
					msgcount = msgcount+count;
				} else {
					msgcount++;
				}
				data.put( "msgcount" , msgcount);
			}
			else if( operations.delete.name().equalsIgnoreCase( operation ) )
			{
				int msgcount = 0;
				if(data == null) {
					// With no stored data, the copy of operationalData gets a msgcount of 0.
					data = new JSONObject(operationalData.toString());
				} else {
					if(data.has( "msgcount")) {
						msgcount = data.getInt( "msgcount" );
					}
					// No lower bound: repeated deletes can make the count negative. The other
					// stored fields are kept.
					msgcount--;
				}
				data.put( "msgcount" , msgcount);
			}
			else if( operations.reset.name().equalsIgnoreCase( operation )) {
				if(data == null) {
					// With no stored data, any msgcount in operationalData is kept; it is forced
					// to 0 only when data already existed.
					data = new JSONObject(operationalData.toString());
				} else {
					data = new JSONObject(operationalData.toString());
					data.put( "msgcount" , 0);
				}
			}
		}
		catch( JSONException e )
		{
			LOGGER.log( Level.SEVERE, "Error while performOperation in Thread addl data", e );
		}
		return data;
	}
	
	@Override
	public int getAllocatedSize()
	{
		return 2 * 1024;
	}
}
