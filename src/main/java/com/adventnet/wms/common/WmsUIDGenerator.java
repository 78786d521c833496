/*
 * Builds 64-bit ids from the host's last two IPv4 octets, a time-slice number and a sequence
 * counter held in static state. initialize must run first, and getUniqueId adds the counter to the
 * current base, reseeding once it passes 3000.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSException;

import java.net.InetAddress;
import java.util.logging.Logger;

public class WmsUIDGenerator {

	private static Logger logger = Logger.getLogger(WmsUIDGenerator.class.getName());

	//initalize flag
	private static boolean initialized=false;
	//parts of unique id
	private static long ipframe=-1;
	private static long timeseed=-1;
	//unique id
	private static long gridUID = -1;
	private static long seqCounter = 0;
	//time factor
	private static long timeslice = 1000;
	private static long timefactor = 1;

	public synchronized static boolean initialize() throws WMSException
	{
		try
		{
			String ip = InetAddress.getLocalHost().getHostAddress();
			String sub[] = ip.split("\\.");
			// Octets 3 and 4 fill bits 44-59; for example 1 and 5 give 261<<44.
			ipframe=((((Long.parseLong(sub[2]))<<8)|(Long.parseLong(sub[3])))<<44);
			setupSeed();
			initialized=true;
		}
		catch(Exception exp)
		{
			throw new WMSException("Unable to initialize WmsUIDGenerator "+exp.getMessage());
		}
		return true;
	}

	public synchronized static boolean initialize(long ts,long tf)throws WMSException
	{
		timeslice=ts;
		timefactor=tf;
		return initialize();
	}

	private synchronized static void setupSeed() throws WMSException
	{
		long ti = System.currentTimeMillis();
		// Whole slices since the epoch; the default 1000 gives seconds.
		ti=ti/timeslice;
		if (timeseed==ti)
		{
			try
			{
				// Waits timefactor slices so a new slice number is reached.
				Thread.sleep(timefactor*timeslice);
			}
			catch(Exception exp)
			{
			}
			ti = System.currentTimeMillis();
			ti=ti/timeslice;
			if (timeseed==ti)
			{
				logger.severe("timeseed is same");
				throw new WMSException("Unable to generate unique id");
			}
		}
		timeseed=ti;
		// The slice's low 32 bits take bits 12-43, leaving bits 0-11 for seqCounter.
		gridUID = (ipframe|(((timeseed)&(0xFFFFFFFFL))<<12));
		seqCounter	= 0;
		logger.fine("New gridUID "+gridUID+" "+Long.toHexString(gridUID));
	}

	protected synchronized static Long getUniqueId() throws WMSException
	{
		if (!initialized)
		{
			throw new WMSException("Generator Not Initialized");
		}
		if (seqCounter>3000)
		{
			// Reseeding resets the counter to 0, so this call returns the new base.
			setupSeed();
		}
		else
		{
			seqCounter++;
		}
		return gridUID+seqCounter;
	}

}
