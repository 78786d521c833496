/*
 * Keeps per-message reactions as a JSONObject that maps each reaction key to a JSONArray of user
 * entry strings. performOperation sends "add" or "delete", matched case-insensitively, to a helper
 * that updates data and returns it. Any other operation, or a JSONException, is logged and data is
 * returned as it stood. Users are matched by the text ":zuid:" inside an entry, so entries must
 * carry the user id between two colons.
 */
package com.adventnet.wms.common.transcript;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactionsAddlData implements WMSAddlData
{
	private static final Logger LOGGER = Logger.getLogger( ReactionsAddlData.class.getName() );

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

	/**
	 * Returns the index of the first entry that contains ":" + userZuid + ":", or -1 if none does.
	 * For example, zuid "42" matches "a:42:b" but not "a:420:b".
	 */
	private int getUserIndex( JSONArray al, String userZuid ) throws JSONException
	{
		int size = al.length();
		for( int i = 0; i < size; i++ )
		{
			String dat = (String) al.get( i );
			if( ( dat.indexOf( ":" + userZuid + ":" ) != -1 ) )
			{
				return i;
			}
		}
		return -1;
	}

	private JSONObject addOperation( JSONObject data, JSONObject operationalData ) throws JSONException
	{
		// Null or empty data is replaced with a new object, so an add always returns a non-null
		// result.
		if( ( data == null ) || ( data.length() == 0 ) )
		{
			data = new JSONObject();
		}
		Iterator iteratorObj = operationalData.keys();
		while( iteratorObj.hasNext() )
		{
			String reactionKey = (String) iteratorObj.next();
			String currentReactionValue = (String) operationalData.get( reactionKey );
			if( data.has( reactionKey ) )
			{
				JSONArray usersReacted = (JSONArray) data.get( reactionKey );
				// The user id is the text between the first and second colon of the value, and a
				// repeated add by the same user under the same key is ignored.
				if( getUserIndex( usersReacted, currentReactionValue.split( ":" )[1] ) == -1 )
				{
					usersReacted.put( currentReactionValue );
					data.put( reactionKey, usersReacted );
				}
			}
			else
			{
				JSONArray usersReacted = new JSONArray();
				usersReacted.put( currentReactionValue );
				data.put( reactionKey, usersReacted );
			}
		}

		return data;
	}

	private JSONObject deleteOperation( JSONObject data, JSONObject operationalData ) throws JSONException
	{
		if( ( data == null ) || ( data.length() == 0 ) )
		{
			return data;
		}
		Iterator iteratorObj = operationalData.keys();
		while( iteratorObj.hasNext() )
		{
			String key = (String) iteratorObj.next();
			// Unlike add, delete values are bare user ids, not full entries.
			String userZuid = (String) operationalData.get( key );
			if( data.has( key ) )
			{
				JSONArray usersReacted = (JSONArray) data.get( key );

				int userReactedIndex = getUserIndex( usersReacted, userZuid );

				if( userReactedIndex != -1 )
				{
					usersReacted = removeReaction( usersReacted, userReactedIndex );
					// Only the first matching entry is removed, and a key whose array becomes
					// empty is dropped from data.
					if( usersReacted.length() == 0 )
					{
						data.remove( key );
					}
					else
					{
						data.put( key, usersReacted );
					}
				}
			}
		}
		return data;
	}

	/**
	 * Copies every entry except the one at indexPos into a new array.
	 */
	private JSONArray removeReaction( JSONArray usersReacted, int indexPos ) throws JSONException
	{
		JSONArray dat = new JSONArray();
		int len = usersReacted.length();
		for( int i = 0; i < len; i++ )
		{
			if( i != indexPos )
			{
				dat.put( usersReacted.get( i ) );
			}
		}
		return dat;
	}

	@Override
	public int getAllocatedSize()
	{
		return 2 * 1024;
	}
}
