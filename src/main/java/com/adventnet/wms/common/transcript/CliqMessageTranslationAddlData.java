/*
 * Implements WMSAddlData so that a "put" operation, matched case-insensitively, merges the keys of
 * operationalData into the stored data. Any other operation returns the data unchanged.
 */
package com.adventnet.wms.common.transcript;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CliqMessageTranslationAddlData implements WMSAddlData
{
	private static final Logger LOGGER = Logger.getLogger( CliqMessageTranslationAddlData.class.getName() );

	private enum operations
	{
		put;
	}

	@Override
	public JSONObject performOperation( String operation, JSONObject operationalData, JSONObject data )
	{
		if( operations.put.name().equalsIgnoreCase( operation ) )
		{
			data = addTranslationData( data, operationalData );
		}
		return data;
	}

	@Override
	public int getAllocatedSize()
	{

		// Reported allocation of 10 KB.
		return 10 * 1024;
	}

	private JSONObject addTranslationData( JSONObject data, JSONObject operationalData )
	{
		try
		{
			// Existing data is discarded even when only operationalData is empty, so a put with
			// nothing to add leaves an empty object.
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
					// A key that already exists is overwritten.
					data.put( key, operationalData.get( key ) );
				}
			}
		}
		catch( Exception ex )
		{
			// On failure the object is returned as far as it was filled.
			LOGGER.log( Level.SEVERE, "Exception while adding translation data ", ex );
		}
		return data;
	}
}
