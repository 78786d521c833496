/*
 * Delivers request events to listeners on a shared thread pool, so the caller does not run
 * listener code itself. The pool is built once, lazily with two threads on the first process call
 * if initialize was not called before, and shutdown discards it so a later call builds a new one.
 * Events that end or fail a connection attempt also remove the request from the connect timeout
 * tracker before being queued.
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

public class EventDispatcher{

	
	private static Logger logger = Logger.getLogger(EventDispatcher.class.getName());

	/**
	 * Unbounded queue: with core and maximum pool size equal, events beyond the running thread
	 * count wait here instead of being rejected.
	 */
	private static LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private static ThreadPoolExecutor executor;
	private static boolean initialized = false;
	
	/**
	 * Repeated calls do nothing, so the first caller's thread count holds until shutdown.
	 */
	public synchronized static void initialize(int parallelevent){
		if(initialized){
			return; 
		}
		executor  = new ThreadPoolExecutor(parallelevent, parallelevent, 100, TimeUnit.MILLISECONDS,queue);
		initialized = true;
	}

	static ThreadPoolExecutor getExecutor(){
		return executor;
	}

	public static void process(HttpRequest request, int eventcode){
		// The error code is -1 when the event carries none.
		process(request, eventcode, -1,null);
	}

	public static void process(HttpRequest request, int eventcode, byte[] data){
		process(request, eventcode, -1, data);
	}
	
	public static void process(HttpRequest request, int eventcode, int errorcode){
		process(request, eventcode, errorcode, null);
	}

	private static void process(HttpRequest request, int eventcode, int errorcode, byte[] data){

		if(!initialized){
			initialize(2);
		}

		if(eventcode == EventConstants.ON_SUBMIT || eventcode == EventConstants.ON_SUBMIT_ERROR || eventcode == EventConstants.CONNECT_ERROR || eventcode == EventConstants.ON_DISCONNECT ){
			ConnectTimeOutListener.TRACKER.remove(request.getConnectExpireTime(),request.getSelectionKey());
		}

		executor.execute(new RequestEventDispatcher(request, eventcode, errorcode,data));
	}
	
	/**
	 * Returns the queued events that never ran, an empty list when no pool exists, or null if
	 * shutdown throws.
	 */
	public static List<Runnable>  shutdown(){
		List<Runnable> list = new ArrayList<Runnable>();
		try {
		if(executor == null){
			initialized = false;
			return list;
		}
		list = executor.shutdownNow();
		// the tasks not run are handed back; the next process starts a new executor
		executor = null;
		initialized = false;
		return list;
		}
		catch(Exception ex){
			logger.log(Level.INFO,"Exception in eventdispatcher shutdown ",ex);
			return null;
		}
	}

	/**
	 * Carries one event to one request's notifyListener call on a pool thread.
	 */
	static class RequestEventDispatcher implements Runnable{
		private HttpRequest request;
		private int eventcode;
		private byte[] data;
	private int errorcode;
		
		public RequestEventDispatcher(HttpRequest request, int eventcode, int errorcode, byte[] data){
			this.request = request;
			this.eventcode = eventcode;
			this.errorcode = errorcode;
			this.data = data;
		}

		/**
		 * Listener exceptions are logged here and kept from escaping run.
		 */
		public void run(){
		try{
			request.notifyListener(this.eventcode, this.data, errorcode);
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception in EventDispatcher : ", ex);
		}
		}
	}
}
