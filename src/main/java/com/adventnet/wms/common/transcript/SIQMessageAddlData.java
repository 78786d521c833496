/*
 * Implements WMSAddlData over a flat JSON object, with operations matched case-insensitively.
 * "put" copies each key of operationalData into the data, and "remove" deletes the keys named in
 * operationalData. Any other operation returns the data unchanged. Exceptions in either helper are
 * logged, and the object is returned as far as it was changed.
 */
package com.adventnet.wms.common.transcript;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SIQMessageAddlData implements WMSAddlData
{
	private static final Logger LOGGER = Logger.getLogger( SIQMessageAddlData.class.getName() );

	private enum operations
	{
		put, remove;
	}

	@Override
	public JSONObject performOperation( String operation, JSONObject operationalData, JSONObject data )
	{
		if( operations.put.name().equalsIgnoreCase( operation ) )
		{
			data = addData( data, operationalData );
		}else if( operations.remove.name().equalsIgnoreCase( operation ) )
		{
			data = removeData( data, operationalData );
		}
		return data;
	}

	private JSONObject removeData( JSONObject data, JSONObject operationalData )
	{
		try
		{
			// With nothing to remove, the data is returned as it is, including null.
			if( ( data == null ) || ( data.length() == 0 ) || ( operationalData == null ) || ( operationalData.length() == 0 ) )
			{
				return data;
			}

			if( ( operationalData != null ) && ( operationalData.length() != 0 ) )
			{
				Iterator itr = operationalData.keys();
				while( itr.hasNext() )
				{
					String key = (String) itr.next();
					// Only the key names of operationalData matter; their values are ignored.
					data.remove( key );
				}
			}
		}
		catch( Exception ex )
		{
			LOGGER.log( Level.SEVERE, "Exception while adding addData data : " + data + "operationalData : " + operationalData, ex );
		}
		return data;
	}

	@Override
	public int getAllocatedSize()
	{

		return 10 * 1024;
	}

	private JSONObject addData( JSONObject data, JSONObject operationalData )
	{
		try
		{
			// A put with empty operationalData also replaces existing data with an empty object.
			if( ( data == null ) || ( data.length() == 0 ) || ( operationalData == null ) || ( operationalData.length() == 0 ) )
			{
				data = new JSONObject();
			}

			if( ( operationalData != null ) && ( operationalData.length() != 0 ) )
			{
				Iterator itr = operationalData.keys();
				while( itr.hasNext() )
				{
					String key = (String) itr.next();
					// Existing keys are overwritten with the incoming values.
					data.put( key, operationalData.get( key ) );
				}
			}
		}
		catch( Exception ex )
		{
			LOGGER.log( Level.SEVERE, "Exception while adding addData data : " + data + "operationalData : " + operationalData, ex );
		}
		return data;
	}
}
