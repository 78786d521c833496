/*
 * Runs listener notifications for APNS requests off the caller's thread. process hands each
 * request and event code to a shared fixed-size pool, and each pool task calls notifyListener on
 * its request with that code.
 */
package com.adventnet.wms.nioclient.apns;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class APNSEventDispatcher{
	
	private  static LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private  static ThreadPoolExecutor executor = null;
	private  static boolean initialized = false;
	
	/**
	 * Only the first call sets the pool size; later calls do nothing, including the lazy call with
	 * 2 in process.
	 */
	public synchronized static void initialize(int noofthreads){
		if(!initialized){
			executor = new ThreadPoolExecutor(noofthreads,noofthreads,100,TimeUnit.MILLISECONDS,queue);
			initialized = true;
		}
	}
	public static void process(APNSRequest request,int eventcode){
		if(!initialized){
			initialize(2);
		}
		executor.execute(new APNSDispatcher(request,eventcode));
	}
	 static class APNSDispatcher implements Runnable{
		private APNSRequest request = null;
		private int eventcode;
		public APNSDispatcher(APNSRequest request,int eventcode){
			this.request = request;
			this.eventcode = eventcode;
		}
		public void run(){
			try{
				request.notifyListener(eventcode);
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
}
