/*
 * Implements WMSAddlData with an operation that does nothing: it returns its second argument as it
 * is, whatever the operation is. The reported size is 2 KB.
 */
package com.adventnet.wms.common.transcript;

import org.json.JSONObject;

public class DRAddlData implements WMSAddlData
{
	public static final int TYPE = 1;
	public static final String MSGID = "100%20100";

	public static enum OPERATION
	{
		ADD
	};

	@Override
	public JSONObject performOperation( String operation, JSONObject data, JSONObject operationalData )
	{
		return data;
	}

	@Override
	public int getAllocatedSize()
	{
		return 2 * 1024;
	}

}
