/*
 * Runs connection events for requests on a shared static thread pool with an unbounded queue. The
 * pool is built once, either by initialize or with two threads on the first process call. A
 * connect event submits the request and, if that throws, reports a submit error and closes it. A
 * disconnect event is reported, and the request closed, only if it is still open.
 */
package com.adventnet.wms.nioclient.apns;

import com.adventnet.wms.nioclient.EventConstants;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class APNSNetworkEventProcessor{
	
	private  static LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private  static ThreadPoolExecutor executor = null;
	private  static boolean initialized = false;
	
	public synchronized static void initialize(int noofthreads){
		// Later calls are ignored, so the thread count from the first call wins.
		if(!initialized){
			executor = new ThreadPoolExecutor(noofthreads,noofthreads,100,TimeUnit.MILLISECONDS,queue);
			initialized = true;
		}
	}
	public static void process(APNSRequest request,int eventcode){
		if(!initialized){
			initialize(2);
		}
		executor.execute(new APNSNetEventProcessor(request,eventcode));
	}
	 static class APNSNetEventProcessor implements Runnable{
		private APNSRequest request = null;
		private int eventcode;
		public APNSNetEventProcessor(APNSRequest request,int eventcode){
			this.request = request;
			this.eventcode = eventcode;
		}
		public void run(){
			try{
				// Event codes other than these two are ignored.
				switch(eventcode){
					case EventConstants.ON_DISCONNECT:
						if(!request.isClosed()){
							APNSEventDispatcher.process(request,EventConstants.ON_DISCONNECT);
							try{request.close();}catch(Exception e){}
						}
						break;
					case EventConstants.ON_CONNECT:
						try{
							APNSEventDispatcher.process(request,EventConstants.ON_SUBMIT);
						} catch(Exception ex){
							ex.printStackTrace();
							if(!request.isClosed()){
								APNSEventDispatcher.process(request,EventConstants.ON_SUBMIT_ERROR);
								try{request.close();}catch(Exception e){}
							}
						}
						break;
				}
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
}
