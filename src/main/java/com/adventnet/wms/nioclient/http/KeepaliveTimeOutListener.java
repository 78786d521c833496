package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.VariableTimeOutListener;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Closes kept-alive connections that stay unused past their expiry. Entries are HttpKeepaliveConnection objects,
 * or, for connections through a proxy, tables holding "proxyinfo" and "connectioninfo"; ConnectionManager decides.
 */
public class KeepaliveTimeOutListener extends VariableTimeOutListener
{
	public static final KeepaliveTimeOutListener TRACKER = new KeepaliveTimeOutListener();

	private KeepaliveTimeOutListener()
	{
		super("KeepaliveTimeOutListener", 1000);
	}

	public boolean isExpired(Object obj)
	{
		if(obj instanceof HttpKeepaliveConnection)
		{
			return ConnectionManager.isExpired((HttpKeepaliveConnection) obj);
		}
		return ConnectionManager.isExpired((Hashtable<String, Object>) obj);
	}

	public boolean isInvalidEntry(Object obj, long time)
	{
		return false;
	}

	public void handleExpired(ArrayList list)
	{
		for(Object obj : list)
		{
			if(obj instanceof HttpKeepaliveConnection)
			{
				ConnectionManager.handleExpired((HttpKeepaliveConnection) obj);
			}
			else
			{
				ConnectionManager.handleExpired((Hashtable<String, Object>) obj);
			}
		}
	}
}
