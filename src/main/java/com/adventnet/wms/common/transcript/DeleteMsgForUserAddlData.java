/*
 * Implements WMSAddlData to record which users deleted a message. An "add" appends the user to an
 * array and can also store a user-to-last-message entry. A "delete" returns the data unchanged.
 * Operations are matched case-insensitively, and unknown ones are logged. A JSONException is
 * logged and performOperation returns its original data reference, which addOperation may already
 * have changed in place.
 */
package com.adventnet.wms.common.transcript;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteMsgForUserAddlData implements WMSAddlData
{
	private static final Logger LOGGER = Logger.getLogger( DeleteMsgForUserAddlData.class.getName() );
	public static final String LAST_MSG_DETAILS = "userlastmsguiddetails";// update the last msg details for the user message table
	public static final String USER_LIST = "messagedeleteduserlist";
	public static final String DELETE_MSG_ADDL_SEPARATOR = ":";

	private enum operations
	{
		add,
		delete;
	}

	@Override
	public JSONObject performOperation( String operation, JSONObject operationalData, JSONObject data )
	{
		try
		{
			if( operations.add.name().equalsIgnoreCase( operation ) )
			{
				data = addOperation( data, operationalData );
			}
			else if( operations.delete.name().equalsIgnoreCase( operation ) )
			{
				data = deleteOperation( data, operationalData );
			}
			else
			{
				LOGGER.info( "Un allowed operation " + operation );
			}
		}
		catch( JSONException jsone )
		{
			LOGGER.log( Level.SEVERE, "Error while performOperation ", jsone );
		}
		return data;
	}

	private JSONObject addOperation( JSONObject data, JSONObject operationalData ) throws JSONException
	{
		// Null or empty data starts over as a new object.
		if( ( data == null ) || ( data.length() == 0 ) )
		{
			data = new JSONObject();
		}
		String userLastMsguidData;
		if( operationalData.has( LAST_MSG_DETAILS ) )
		{
			// The value is expected as "user:value". For "u1:123", the nested object gets "u1" set
			// to "123"; any text after a second colon is ignored.
			userLastMsguidData = (String) operationalData.get( LAST_MSG_DETAILS );
			JSONObject userLastMsguidDetails = new JSONObject();
			// The existing nested object is reused, so entries accumulate and a repeated user key
			// is overwritten.
			if( data.has( LAST_MSG_DETAILS ) )
			{
				userLastMsguidDetails = data.getJSONObject( LAST_MSG_DETAILS );
			}
			userLastMsguidDetails.put( userLastMsguidData.split( DELETE_MSG_ADDL_SEPARATOR )[0], userLastMsguidData.split( DELETE_MSG_ADDL_SEPARATOR )[1] );
			data.put( LAST_MSG_DETAILS, userLastMsguidDetails );
		}
		// USER_LIST is required: get throws JSONException when it is missing, which
		// performOperation catches.
		String messageDeletedUser = (String) operationalData.get( USER_LIST );
		JSONArray messageDeletedUserList = new JSONArray();
		if( data.has( USER_LIST ) )
		{
			messageDeletedUserList = data.getJSONArray( USER_LIST );
		}
		// The user is appended even if already present, so the array can hold duplicates.
		messageDeletedUserList.put( messageDeletedUser );
		data.put( USER_LIST, messageDeletedUserList );
		LOGGER.log( Level.SEVERE, "JMADDLCheck ", data );
		return data;
	}

	private JSONObject deleteOperation( JSONObject data, JSONObject operationalData ) throws JSONException
	{
		// Both branches return data unchanged; delete makes no modification.
		if( data.length() == 0 )
		{
			return data;
		}

		return data;

	}

	@Override
	public int getAllocatedSize()
	{
		return 2 * 1024;
	}
}
