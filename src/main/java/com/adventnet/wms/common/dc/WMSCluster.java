/*
 * Caches three system properties in static fields; the getters return the defaults false and null
 * until refreshProperties runs, then keep that snapshot until it runs again.
 */
package com.adventnet.wms.common.dc;

public class WMSCluster {
	private static boolean wmsServer = false;
    private static String servertype = null;
	private static String cluster = null;

	public static boolean isWMSServer() {
		return wmsServer;
	}

	public static String getServertype() {
		return servertype;
	}

	public static String getCluster() {
		return cluster;
	}

	public static void refreshProperties()
	{
		// Only the exact, case-sensitive string "true" sets the flag, and a missing property gives
		// false.
		wmsServer = "true".equals(System.getProperty("com.zoho.wms"));
		cluster =  System.getProperty("com.zoho.wms.cluster");
		servertype =  System.getProperty("com.zoho.wms.servertype");
	}
}
