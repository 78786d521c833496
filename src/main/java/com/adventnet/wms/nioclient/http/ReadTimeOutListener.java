/*
 * Times out HTTP requests whose read deadline has passed, through the single TRACKER instance of a
 * VariableTimeOutListener. isExpired compares the current time with the request's read expire
 * time, and isInvalidEntry defers to the request. handleExpired reports READ_TIMEOUT for each
 * request still open and then closes every expired request.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.EventConstants;
import com.adventnet.wms.nioclient.VariableTimeOutListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class ReadTimeOutListener extends VariableTimeOutListener
{
	private static final Logger logger = Logger.getLogger(ReadTimeOutListener.class.getName());
	private static final Logger mtlogger = Logger.getLogger("messagetracker");
	public static final ReadTimeOutListener TRACKER = new ReadTimeOutListener();
	/**
	 * The constructor is private, so TRACKER is the only instance.
	 */
	private ReadTimeOutListener()
	{
		super("ReadTimeOutListener",10000);
	}

	public boolean isExpired(Object obj)
	{
		return System.currentTimeMillis() >= ((HttpRequest)obj).getReadExpireTime();
	}

	public boolean isInvalidEntry(Object obj, long time)
	{
		return ((HttpRequest)obj).isInvalidReadTimeoutEntry(time);
	}

	public void handleExpired(ArrayList list)
	{
		logger.info("Expired Request List " + list.size());
		long readexpired = 0;
		Iterator it = list.iterator();
		while(it.hasNext())
		{
			HttpRequest client =(HttpRequest)it.next();
			// Exceptions are swallowed so one failing request does not stop the rest of the list,
			// and close is still attempted for each one.
			try { if(!client.isClosed()) { EventDispatcher.process(client,EventConstants.READ_TIMEOUT); } }catch(Exception e) { }
			try { client.close();}catch(Exception e){}
		} 
		if(readexpired>0)
		{
			mtlogger.info("Incomplete Read count " + readexpired);
		}
	}
}
