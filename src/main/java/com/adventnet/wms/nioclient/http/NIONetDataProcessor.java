/*
 * Hands selector readiness events for HTTP request channels to one of two thread pools, picked by
 * the request's priority flag, and does the read or SSL handshake work there. process expects a
 * SelectionKey whose attachment is an HttpRequest. A key with no attachment has its channel closed
 * at once. An invalid key or closed channel is still queued, but with readyops -1, so the worker
 * reports a disconnect. Each Processor holds the request's lock object while it works and passes
 * connect and disconnect events to NetworkEventProcessor. initialize has to run before process,
 * because both executors start out null.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.EventConstants;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NIONetDataProcessor{
	private static Logger logger = Logger.getLogger(NIONetDataProcessor.class.getName());
	
	/**
	 * The queue has no capacity limit, so the executor queues extra tasks instead of starting
	 * threads past its core size.
	 */
	private static LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private static ThreadPoolExecutor executor = null;
	
	private static LinkedBlockingQueue highpriorityqueue = new LinkedBlockingQueue();
	private static ThreadPoolExecutor highpriorityexecutor = null;
	
	private static boolean initialized = false;
	
	/**
	 * Passing -1 means no high-priority executor is created.
	 */
	public static void initialize(int threadCount, int maxThreadCount)
	{
		initialize(threadCount,maxThreadCount,-1,-1);
	}
	public static void initialize(int threadCount, int maxThreadCount,int highprioritythreadcount, int maxhighprioritythreadcount)
	{
		// Only the first call builds executors; later calls are ignored, even with different
		// counts.
		if(!initialized){
			executor = new ThreadPoolExecutor(threadCount,maxThreadCount,100, TimeUnit.MILLISECONDS, queue);
			// A count of -1 leaves highpriorityexecutor null.
			if(highprioritythreadcount!=-1){
				highpriorityexecutor= new ThreadPoolExecutor(highprioritythreadcount,maxhighprioritythreadcount,100, TimeUnit.MILLISECONDS, highpriorityqueue);
			}
			initialized=true;
		}
	}
	
	/**
	 * Returns null for the high-priority side when no high-priority count was given, or after
	 * shutdown cleared it.
	 */
	static ThreadPoolExecutor getExecutor(boolean highpriority)
	{
		return highpriority ? highpriorityexecutor : executor;
	}

	public static void process(SelectionKey key,int readyops)
	{
		HttpRequest requestObj = (HttpRequest)key.attachment();
		// With no request attached there is nothing to dispatch to, so the key is cancelled, the
		// channel is closed and no task is queued.
		if(requestObj==null){
			SocketChannel ch = null;
			try{
				ch = (SocketChannel)key.channel();
			}
			catch(Exception ex) { logger.log(Level.INFO, "Channel type cast exp", ex); } 
			try { key.cancel();} 
			catch(Exception ex) { logger.log(Level.INFO, "Exception in key cancel", ex); }
			try { if(ch.isOpen()) { ch.close(); } } 
			catch(Exception ex) { logger.log(Level.INFO, "Exception in key channel close for client", ex); }
			return;
		}
		// The task is still queued, so the disconnect is handled under the request lock on a pool
		// thread; readyops -1 tells Processor to report ON_DISCONNECT.
		if(!key.isValid() || (!((SocketChannel)key.channel()).isOpen()))
		{
			key.cancel();
			readyops=-1;
		}
		if(requestObj.isHighPriority()){
			highpriorityexecutor.execute(new Processor(key,readyops));
		}
		else{
			executor.execute(new Processor(key,readyops));
		}
	}
	
	/**
	 * shutdownNow returns the queued tasks that never ran, and each existing executor adds one
	 * list, normal pool first. An executor is only nulled when its list is empty, and initialized
	 * only clears when both are null. Example: the normal pool returns 3 tasks and the high pool
	 * returns 0; the result holds two lists, executor stays set, and initialized stays true.
	 */
	public static List<List<Runnable>> shutdown()
	{
		List<List<Runnable>> list = new ArrayList<List<Runnable>>();
		try{
			if(executor==null && highpriorityexecutor==null)
			{
				initialized=false;
				return list;
			}
			if(executor!=null){
				List<Runnable> executorlist =  executor.shutdownNow();
				list.add(executorlist);
				if(executorlist.isEmpty()){
					executor = null;
				}
			}
			if(highpriorityexecutor!=null){
				List<Runnable> highpriorityexecutorlist =  highpriorityexecutor.shutdownNow();
				list.add(highpriorityexecutorlist);
				if(highpriorityexecutorlist.isEmpty()){
					highpriorityexecutor = null;
				}
			}
			if(executor==null && highpriorityexecutor==null)
			{
				initialized=false;
			}
			return list;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in NIOnetdata processor shutdown ", e);
			// Null is returned only when the failure happened before any list was added.
			if(list.isEmpty())
			{
				return null;
			}
			return list;
		}
	}
	/**
	 * One instance is made per readiness event; it carries the key and the ready set seen by the
	 * selector.
	 */
	static class Processor implements Runnable
	{
		private SelectionKey key = null;
		private int readyops;
		public Processor(SelectionKey key,int readyops)
		{
			this.key = key;
			this.readyops = readyops;
		}
		public void run()
		{
			HttpRequest request = null;
			try
			{
				request = (HttpRequest)key.attachment();
				// Holding the request's lock keeps two pool threads from working on the same
				// request at once.
				synchronized(request.getLockObject()){
					if(readyops == -1 || !key.isValid() || (!((SocketChannel)key.channel()).isOpen()))
					{
						logger.warning("Key not valid for request " + request);
						NetworkEventProcessor.process(request, EventConstants.ON_DISCONNECT);
						return;
					}
					// A ready set with neither read nor write, such as connect alone, does no work
					// inside the lock.
					if((readyops&SelectionKey.OP_READ) ==  SelectionKey.OP_READ || (readyops&SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE)
					{
						if(request.isSSL())
						{
							if(!request.isHSDone())
							{		
								try {
									// A false result means the handshake needs more steps, so both
									// interests are set and the selector keeps reporting progress.
									boolean status = request.doHandshake(key);
									if(status)
									{
										request.setHSDone();
										// For SSL requests, ON_CONNECT is raised only after the
										// handshake completes.
										NetworkEventProcessor.process(request, EventConstants.ON_CONNECT);
									}
									else
									{
										key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
									}
								}
								catch(IOException ioex) 
								{
									// Reports the connect error, then rethrows so the IOException
									// handler below disconnects the request and closes the
									// channel.
									EventDispatcher.process(request,EventConstants.CONNECT_ERROR);
									throw ioex;
								}
							}
							else
							{	
								request.readData(key);
								// After a read, interest goes back to read only.
								key.interestOps(SelectionKey.OP_READ); 
							}
						}
						else
						{
							request.readData(key);
							key.interestOps(SelectionKey.OP_READ); 
						}
					}
				}
			}
			catch(CancelledKeyException cke){
				// The key was cancelled mid-work. Each cleanup step has its own try so a failure
				// in one still lets the next run.
				NetworkEventProcessor.process(request, EventConstants.ON_DISCONNECT);
				SocketChannel ch = null;
				try{
					ch = (SocketChannel)key.channel();
				}
				catch(Exception ex) { logger.log(Level.INFO, "Channel type cast exp", ex); } 
				try { key.cancel();} 
				catch(Exception ex) { logger.log(Level.INFO, "Exception in key cancel ", ex); }
				try { if(ch.isOpen()) { ch.close(); } } 
				catch(Exception ex) { logger.log(Level.INFO, "Exception in key channel close for client ", ex); }
				return;
			}
			catch(IOException excep) 
			{
				NetworkEventProcessor.process(request, EventConstants.ON_DISCONNECT);
				logger.log(Level.INFO,"SEVERE : NIONetDataProcessor : IOException  [ATTACHMENT] {0} [MESSAGE] {1}",new Object[] {key.attachment(),excep});
				SocketChannel ch = null;
				try{
					ch = (SocketChannel)key.channel();
				}
				catch(Exception ex) { logger.log(Level.INFO, "Channel type cast exp", ex); } 
				try { key.cancel();} 
				catch(Exception ex) { logger.log(Level.INFO, "Exception in key cancel ", ex); }
				try { if(ch.isOpen()) { ch.close(); } } 
				catch(Exception ex) { logger.log(Level.INFO, "Exception in key channel close for client ", ex); }
				return;
			}
			catch(Exception e)
			{
				// Any other exception also detaches the request from the key, so a later process
				// call for this key takes the no-attachment path.
				logger.log(Level.INFO, "Exception in NIONetDataProcessor ", e);
				NetworkEventProcessor.process(request, EventConstants.ON_DISCONNECT);				
				if(key!=null)
				{
					SocketChannel ch = null;
					try{
						ch = (SocketChannel)key.channel();
					}
					catch(Exception ex) { logger.log(Level.INFO, "Channel type cast exp", ex); } 
					try { key.cancel();} 
					catch(Exception ex) { logger.log(Level.INFO, "Exception in key cancel ", ex); }
					try { if(ch.isOpen()) { ch.close(); } } 
					catch(Exception ex) { logger.log(Level.INFO, "Exception in key channel close for client ", ex); }
					key.attach(null);
					return; 
				}
			}
			// Reached only when the locked block finishes without an early return or handled
			// exception. A key left with no interest is set back to read so the selector keeps
			// reporting it; a failure here, such as a concurrent cancel, is ignored.
			if(key!=null)
			{
				if(key.isValid() && key.interestOps()==0)
				{
					try{
						key.interestOps(SelectionKey.OP_READ);
					}catch(Exception e){}
				}
			}
		}
	}

}
