/*
 * Integer codes for connection events: negative values mark disconnect, retry, timeout and connect
 * failure, while zero and one mark connect and read.
 */
package com.adventnet.wms.nioclient.tcp;

public class NioTCPConstants {

	public static final int DISCONNECT = -1;
	
	public static final int RETRY = -2;
	
	public static final int TIMEOUT = -3;
	
	public static final int CONNECT_FAILURE = -4;
	
	public static final int CONNECT = 0;
	
	public static final int READ = 1;
}
