/*
 * Sets up and resizes the client's three thread pools: network events, data reading and event
 * dispatch. initialize first sizes each processor from its maximum thread count, or for the reader
 * from its minimum and maximum. It then resizes each executor through the update methods, which
 * all end in resize. Both initialize and resize are synchronized on the class, so a resize cannot
 * interleave with another resize or with an initialization.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.wmsstats.http.NioApiStatsHandler;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The NIO contexts of the client. A context sets the threads of the network event processor, the data
 * processor and the event dispatcher (the first context to initialize sets them up). A keep-alive of -1
 * means the context's keep-alive time.
 */
public class ContextManager
{
	private static Logger logger = Logger.getLogger(ContextManager.class.getName());

	public static synchronized void initialize(String context,
			int netEventMinThreads, int netEventMaxThreads, int netEventKeepAlive, int netEventQueueSize,
			int readMinThreads, int readMaxThreads, int readKeepAlive, int readQueueSize,
			int cbMinThreads, int cbMaxThreads, int cbKeepAlive, int cbQueueSize,
			int hpCbMinThreads, int hpCbMaxThreads, int hpCbKeepAlive, int hpCbQueueSize,
			int keepAliveTime, NioApiStatsHandler statsHandler)
	{
		NetworkEventProcessor.initialize(netEventMaxThreads);
		NIONetDataProcessor.initialize(readMinThreads, readMaxThreads);
		EventDispatcher.initialize(cbMaxThreads);
		// A keep-alive of -1 falls back to the shared keepAliveTime, e.g. netEventKeepAlive -1
		// with keepAliveTime 60000 resizes with 60000.
		updateNetEventThreadPool(context, netEventMinThreads, netEventMaxThreads, (netEventKeepAlive != -1) ? netEventKeepAlive : keepAliveTime, netEventQueueSize);
		// The false flag picks the normal, not the high-priority, read executor.
		updateNioNetDataThreadPool(context, readMinThreads, readMaxThreads, (readKeepAlive != -1) ? readKeepAlive : keepAliveTime, readQueueSize, false);
		// The false flag makes updateEventDispatcherThreadPool apply the resize rather than skip
		// it.
		updateEventDispatcherThreadPool(context, cbMinThreads, cbMaxThreads, (cbKeepAlive != -1) ? cbKeepAlive : keepAliveTime, cbQueueSize, false);
		logger.info("NIO context initialized : " + context);
	}

	public static void updateNetEventThreadPool(String context, int minThreads, int maxThreads, int keepAliveTime, int queueSize)
	{
		resize(NetworkEventProcessor.getExecutor(), minThreads, maxThreads, keepAliveTime);
	}

	public static void updateNioNetDataThreadPool(String context, int minThreads, int maxThreads, int keepAliveTime, int queueSize, boolean highpriority)
	{
		resize(NIONetDataProcessor.getExecutor(highpriority), minThreads, maxThreads, keepAliveTime);
	}

	/**
	 * The event dispatcher has no high priority pool; its updates are ignored.
	 */
	public static void updateEventDispatcherThreadPool(String context, int minThreads, int maxThreads, int keepAliveTime, int queueSize, boolean highpriority)
	{
		if(!highpriority)
		{
			resize(EventDispatcher.getExecutor(), minThreads, maxThreads, keepAliveTime);
		}
	}

	private static synchronized void resize(ThreadPoolExecutor executor, int minThreads, int maxThreads, int keepAliveTime)
	{
		// Bad sizes are dropped without change, e.g. min 5 with max 3, or a min of 0.
		if(executor == null || minThreads < 1 || maxThreads < minThreads)
		{
			return;
		}
		// ThreadPoolExecutor refuses a core size above the maximum, so the order depends on the
		// current core. Growing (core 4, new 2..20) raises the maximum first. Shrinking below the
		// core (core 10, new 2..5) lowers the core to 2 before the maximum goes to 5.
		if(maxThreads >= executor.getCorePoolSize())
		{
			executor.setMaximumPoolSize(maxThreads);
			executor.setCorePoolSize(minThreads);
		}
		else
		{
			executor.setCorePoolSize(minThreads);
			executor.setMaximumPoolSize(maxThreads);
		}
		// A keep-alive of zero or less keeps the executor's current one; the value is read as
		// milliseconds.
		if(keepAliveTime > 0)
		{
			executor.setKeepAliveTime(keepAliveTime, TimeUnit.MILLISECONDS);
		}
	}
}
