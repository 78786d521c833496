/*
 * Keeps static registries of selector pools keyed by port number as a string, one for normal pools
 * and one for high-priority pools. The init variants build a SelectorPoolImpl, call its init, and
 * store it under the port, replacing any earlier pool for that port. Lookups fall back to the pool
 * stored under -1, which initDefaultPool registers, and return null when neither key exists.
 */
package com.adventnet.wms.nioclient.http;

import java.io.IOException;
import java.util.HashMap;

public class SelectorPoolFactory
{	
	private static SelectorPoolFactory spool;
	private static HashMap selectorPoolMap = new HashMap();
	private static HashMap highpriorityselectorPoolMap = new HashMap();
	/**
	 * Key used for the general pool that serves any port without its own entry.
	 */
	private final static int DEFAULT_PORT = -1;

	
	public static SelectorPool getInstance(int port)
	{
		// Keys are the string form of the port, so port 8080 is stored and looked up as "8080".
		if(selectorPoolMap.containsKey(port+""))
		{
			return  (SelectorPool) selectorPoolMap.get(port+"");
		}
		else if(selectorPoolMap.containsKey(DEFAULT_PORT+""))
		{
			return  (SelectorPool) selectorPoolMap.get(DEFAULT_PORT+"");
		}
		return null;
		
	}
	public static SelectorPool getHighPriorityInstance(int port)
	{
		if(highpriorityselectorPoolMap.containsKey(port+""))
		{
			return  (SelectorPool) highpriorityselectorPoolMap.get(port+"");
		}
		else if(highpriorityselectorPoolMap.containsKey(DEFAULT_PORT+""))
		{
			return  (SelectorPool) highpriorityselectorPoolMap.get(DEFAULT_PORT+"");
		}
		return null;
	}
	
	/**
	 * To initialize selectorPool for a specific port
	 * @throws IOException
	 */
	public static void init(int port,int count) throws IOException
	{
		init(port,count,-1);
	}
	public static void init(int port,int count,int highprioritycount) throws IOException
	{
		// A timeout of 100 is applied when the caller gives none.
		init(port,count,highprioritycount,100);
	}
	
	/**
	 * To initialize selectorPool as a general pool
	 * @throws IOException
	 */
	public static void initDefaultPool(int count) throws IOException
	{
		initDefaultPool(count,-1,100);
	}
	public static void initDefaultPool(int count,int timeout) throws IOException
	{
		initDefaultPool(count,-1,timeout);
	}
	public static void initDefaultPool(int count,int highprioritycount,int timeout) throws IOException
	{
		init(DEFAULT_PORT,count,highprioritycount,timeout);
	}
	public static void init(int port,int count,int highprioritycount, int timeout) throws IOException
	{
		SelectorPool httppool = new SelectorPoolImpl(count,timeout);
		httppool.init();
		selectorPoolMap.put(port+"", httppool);
		// A count of -1 means no high-priority pool is created; that pool is built without the
		// timeout argument.
		if(highprioritycount!=-1)
		{
			SelectorPool highpriorityhttppool = new SelectorPoolImpl(highprioritycount);
			highpriorityhttppool.init();
			highpriorityselectorPoolMap.put(port+"", highpriorityhttppool);
		}
	}
}
