/*
 * Implements WMSAddlData: an "add", matched case-insensitively, replaces the data with
 * operationalData when that is non-empty. Otherwise null or empty data becomes an empty object and
 * non-empty data is kept. Other operations return the data unchanged.
 */
package com.adventnet.wms.common.transcript;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ModerationMessageAddlData implements WMSAddlData
{
	private static final Logger LOGGER = Logger.getLogger( ModerationMessageAddlData.class.getName() );

	private enum operations
	{
		add;
	}

	@Override
	public JSONObject performOperation( String operation, JSONObject operationalData, JSONObject data )
	{
		if( operations.add.name().equalsIgnoreCase( operation ) )
		{
			try
			{
				if( ( data == null ) || ( data.length() == 0 ) )
				{
					data = new JSONObject();
				}
				if( ( operationalData != null ) && ( operationalData.length() != 0 ) )
				{
					data = operationalData;
				}
			}
			catch( Exception ex )
			{
				LOGGER.log( Level.SEVERE, "Exception while adding moderation data ", ex );
			}
		}
		return data;
	}

	@Override
	public int getAllocatedSize()
	{

		return 10 * 1024;
	}
}
