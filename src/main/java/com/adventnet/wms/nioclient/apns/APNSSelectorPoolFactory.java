/*
 * Keeps one started selector pool per port in a static map keyed by the port as a String; init
 * must run for a port before getInstance returns anything but null.
 */
package com.adventnet.wms.nioclient.apns;

import java.io.IOException;
import java.util.HashMap;

public class APNSSelectorPoolFactory
{
	private static APNSSelectorPoolFactory spool;
	private static HashMap selectorPoolMap = new HashMap();

	public static APNSSelectorPool getInstance(int port)
	{
		if(selectorPoolMap.containsKey(""+port))
		{
			 return (APNSSelectorPool) selectorPoolMap.get(port+"");
		}
		return null;
	}
	
	public static void init(int port, int count) throws IOException
	{
		APNSSelectorPool apnspool = new APNSSelectorPoolImpl(count);
		apnspool.init();
		selectorPoolMap.put(""+port,apnspool);
	}
}
