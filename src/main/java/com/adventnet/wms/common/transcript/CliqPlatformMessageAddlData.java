/*
 * Implements WMSAddlData: a "put", matched case-insensitively, replaces the stored data outright
 * with operationalData, even if that is null. Any other operation is logged and leaves the data
 * unchanged.
 */
package com.adventnet.wms.common.transcript;

import java.util.logging.Logger;

import org.json.JSONObject;

public class CliqPlatformMessageAddlData implements WMSAddlData
{
	private static final Logger LOGGER = Logger.getLogger( CliqPlatformMessageAddlData.class.getName() );

	private enum operations
	{
		put;
	}

	@Override
	public JSONObject performOperation( String operation, JSONObject operationalData, JSONObject data )
	{
		if( operations.put.name().equalsIgnoreCase( operation ) )
		{
			data = operationalData;
		}
		else
		{
			LOGGER.info( "Un allowed operation " + operation );
		}
		return data;
	}

	@Override
	public int getAllocatedSize()
	{

		return 10 * 1024;
	}
}
