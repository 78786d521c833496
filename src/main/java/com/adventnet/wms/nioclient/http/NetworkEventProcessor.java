/*
 * Runs connect and disconnect handling for HTTP requests on a fixed-size pool, apart from the
 * threads that read sockets. process builds a two-thread pool on first use if initialize was not
 * called, and shutdown drops the pool so the next process call builds a new one. A disconnect
 * closes the request and notifies listeners only if it was not already closed. A connect notifies
 * listeners and then writes the request data; a write failure closes the request and reports
 * ON_SUBMIT_ERROR.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.EventConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkEventProcessor
{
	private static LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private static ThreadPoolExecutor executor;
	private static boolean initialized = false;
	private static Logger logger = Logger.getLogger(NetworkEventProcessor.class.getName());
	
	/**
	 * Synchronized so concurrent first calls from process build only one executor.
	 */
	public static synchronized void initialize(int threadCount)
	{
		if(initialized)
			return;
		// Core and maximum sizes are equal, so the pool keeps exactly threadCount threads.
		executor = new ThreadPoolExecutor(threadCount,threadCount, 100,TimeUnit.MILLISECONDS, queue);
		initialized=true;
	}
	
	static ThreadPoolExecutor getExecutor()
	{
		return executor;
	}

	public static void process(HttpRequest request,int eventcode)
	{
		// This unlocked check may race, but initialize checks again under its lock.
		if(!initialized)
		{
			initialize(2);
		}
		executor.execute(new RequestNetworkEventProcessor(request,eventcode));
	}
	public static List<Runnable> shutdown()
	{
		List<Runnable> list = new ArrayList<Runnable>();
		try{
			if(executor==null)
			{
				initialized=false;
				return list;
			}
			list = executor.shutdownNow();
			// the tasks not run are handed back; the next process starts a new executor
			executor = null;
			initialized=false;
			return list;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in networkevent processor shutdown ", e);
			return null;
		}
	}

	/**
	 * An eventcode other than ON_DISCONNECT or ON_CONNECT matches no case and does nothing.
	 */
	static class RequestNetworkEventProcessor implements Runnable
	{
		private HttpRequest request;
		private int eventcode;
		public RequestNetworkEventProcessor(HttpRequest request, int eventcode)
		{
			this.request = request;
			this.eventcode=eventcode;
		}
		public void run()
		{
			try
			{
				switch(eventcode)
				{
					case EventConstants.ON_DISCONNECT:
						if(!request.isClosed())
						{
							try { request.close();} catch(Exception ignore){}
							EventDispatcher.process(request,EventConstants.ON_DISCONNECT);
						}
						break;
					case EventConstants.ON_CONNECT:
						EventDispatcher.process(request, EventConstants.ON_CONNECT);
						try
						{
							request.writeData();
						}
						catch(Exception ex) 
						{ 
							logger.log(Level.INFO, "Exception in RequestNetworkEventProcessor : ", ex);
							if(!request.isClosed())
							{
								try { request.close();} catch(Exception ignore){}
								EventDispatcher.process(request,EventConstants.ON_SUBMIT_ERROR);
							}
						}
						break;
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO, "Exception in RequestNetworkEventProcessor ", ex);
			}
		}
	}
}
