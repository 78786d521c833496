package com.adventnet.wms.nioclient.http;

import java.io.IOException;

/**
 * This is Pool of Selectors which run in multiple variants.
 * This is used to do Connection , Processing and Timeout Management
 *
 */
public abstract class SelectorPool 
{	 
	/**
	 * Initialize all selectors
	 * @exception throws IOExceptions when creating Selectors
	 */
	public abstract void init() throws IOException;

	 /**
	 * Does the Socket Connection   
	 * @param host Host to connect to Non blocking
	 * @param port Port of server to connect to
	 * @param request Request that needs to be pushed to server
	 * @param connecttimeout Timeout in milliseconds when connection is not completed
	 */
	 public abstract void connect(String host,int port,HttpRequest request,long connecttimeout) throws IOException;

	 /**
	  * Does the Socket Connection   
	  * @param host Host to connect to Non blocking
	  * @param port Port of server to connect to
	  * @param request Request that needs to be pushed to server
	  * @param connecttimeout Timeout in milliseconds when connection is not completed
	  * @param sendbuffersize Send buffer size of the socket in bytes, -1 for the default
	  */
	public abstract void connect(String host,int port,HttpRequest request,long connecttimeout,int sendbuffersize) throws IOException;

	/**
	 * Does the Socket Connection   
	 * @param host Host to connect to Non blocking
	 * @param port Port of server to connect to
	 * @param request Request that needs to be pushed to server
	 * @param connecttimeout Timeout in milliseconds when connection is not completed
	 * @param sendbuffersize Send buffer size of the socket in bytes, -1 for the default
	 * @param receivebuffersize Receive buffer size of the socket in bytes, -1 for the default
	 */
	public abstract void connect(String host,int port,HttpRequest request,long connecttimeout,int sendbuffersize,int receivebuffersize) throws IOException;
	
	/**
	 * This method is for getting debug information on this pool. 
	 */
	 public abstract String getDebugInfo(boolean stacktrace);
}
