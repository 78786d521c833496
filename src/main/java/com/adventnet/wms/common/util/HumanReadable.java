/*
 * Turns raw numbers into short display strings: durations in milliseconds, epoch-millisecond
 * timestamps, byte sizes, plain counts and percentages. Every method is static and independent,
 * and each unit-scaling one picks the largest unit whose threshold the value strictly exceeds.
 */
package com.adventnet.wms.common.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HumanReadable
{
	
	public static String getDuration(long time)
	{
		String timestr=null;
		DecimalFormat numformat = new DecimalFormat("#.##");
		if(time > 86400000)
		{
			// Integer division first yields whole hours, so the day figure is hour-granular; for
			// 90000000 ms, 90000000*24/86400000 = 25, and 25/24 formats as 1.04 Days, while
			// exactly 86400000 is not above the bound and prints 24 Hours.
			timestr=numformat.format(((time*24)/86400000)/(float)24)+" Days";
		}
		else if(time >3600000)
		{
			timestr=numformat.format(((time*60)/3600000)/(float)60)+" Hours";
		}
		else if(time > 60000)
		{
			timestr=numformat.format(((time*60)/60000)/(float)60)+" Minutes";
		}
		else if(time > 1000)
		{
			timestr=numformat.format(((time*1000)/1000)/(float)1000)+" Seconds";
		}
		else
		{
			timestr=time+" Millis";
		}
		return timestr;
	}
	
	/**
	 * Splits the duration into cumulative units and prints each below its larger unit with a
	 * modulo; 3725000 ms gives s=3725, m=62, h=1, so "1Hours:2Minutes:5Seconds", or "1h:2m:5s" in
	 * short form.
	 */
	public static String getDuration(long duration,boolean inShortFormat )
	{
		String time = "";
		long s,m,h,d,w;
		s = duration / 1000;
		m = s / 60;
		h = m / 60;
		d = h / 24;
		w = d / 7;
		String weeks = inShortFormat ?"w":"Weeks";
		String days = inShortFormat ?"d":"Days";
		String hours = inShortFormat ?"h":"Hours";
		String minutes = inShortFormat ?"m":"Minutes";
		String seconds = inShortFormat ?"s":"Seconds";
		String milliseconds = inShortFormat ?"ms":"millis";
		if(w == 0 && d != 0 && h != 0 && m != 0)
		{
			time = d % 7 + days + ":" + h % 24 + hours + ":" + m % 60 + minutes + ":" + s % 60 + seconds;
		}
		else if(w == 0 && d == 0 && h != 0 && m != 0)
		{
			time = h % 24 + hours + ":" + m % 60 + minutes + ":" + s % 60 + seconds;
		}
		else if(w == 0 && d == 0 && h == 0 && m != 0)
		{
			time = m % 60 + minutes + ":" + s % 60 + seconds;
		}
		else if(w == 0 && d == 0 && h == 0 && m == 0 && s != 0)
		{
			time = s % 60 + seconds;
		}
		else{
			// Seven days or more, or under one second, reaches this branch and prints the raw
			// millisecond count.
			time = duration + milliseconds;
		}
		return time;
	}
	
	public static String getTime(long time)
	{
		DateFormat df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss.SSS");

		String Time = df.format(new Date(time));
		return Time;
	}
	
	public static String getDate(long time,String format)
	{
		try
		{
			// An invalid or null pattern makes SimpleDateFormat throw, which the catch below
			// handles.
			DateFormat df = new SimpleDateFormat(format);
			return df.format(new Date(time));
		}
		catch(Exception e)
		{
			// If some exception occurs, the default date format is returned
			DateFormat df = new SimpleDateFormat("E, dd MMM yyyy");
			return df.format(new Date(time));
		}
		
	}
	
	/**
	 * Scaling by 100 before integer division keeps two truncated decimals; 1536 bytes gives
	 * 153600/1024 = 150, printed as 1.5 KB.
	 */
	public static String getMemSize(long sizeInBytes)
	{
		String size=null;
		if(sizeInBytes > 0x10000000000L)
		{
			size=((sizeInBytes*100)/1099511627776l)/(float)100+" TB";
		}
		else if(sizeInBytes>0x40000000)
		{
			size=((sizeInBytes*100)/1073741824)/(float)100+" GB";
		}
		else if(sizeInBytes>0x100000)
		{
			size=((sizeInBytes*100)/1048576)/(float)100+" MB";
		}
		else if(sizeInBytes>1024)
		{
			size=((sizeInBytes*100)/1024)/(float)100+" KB";
		}
		else
		{
			size=sizeInBytes+" Bytes";
		}
		return size;
	}
	
	public static String getCountSize(long count)
	{
		String size=null;
		if(count > 1000000000)
		{
			size=(count*100/(long)1000000000)/(float)100+" B";
		}
		else if(count > 1000000)
		{
			size=(count*100/1000000)/(float)100+" M";
		}
		else if(count > 1000)
		{
			size=(count*100/1000)/(float)100+" K";
		}
		else
		{
			size=""+count;
		}
		return size;
	}

	/**
	 * Keeps two truncated decimals: 1 of 3 gives 10000/3 = 3333, printed 33.33; a zero total
	 * throws ArithmeticException.
	 */
	public static String getPercentage(long value,long total)
	{
		return ""+((value*10000)/total)/(float)100;
	}

}
