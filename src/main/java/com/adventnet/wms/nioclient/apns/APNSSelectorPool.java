/*
 * Abstract pool contract for initializing, connecting an APNSRequest to a host and port, and
 * reporting debug text.
 */
package com.adventnet.wms.nioclient.apns;

import java.io.IOException;

public abstract class APNSSelectorPool
{
	public abstract void init() throws IOException;

	public abstract void connect(String host, int port,APNSRequest request) throws IOException;
	
	public abstract String getDebugInfo(boolean details);
}
