package com.adventnet.wms.nioclient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks objects against the times at which they expire. A daemon thread, started on construction, wakes every
 * interval (or, for an interval of 0 or less, when the earliest entry falls due), takes the entries that are due,
 * and hands those still valid and expired to handleExpired. An entry is kept under the time it was touched with;
 * remove and update take that same time.
 */
public abstract class VariableTimeOutListener extends Thread
{
	private static final Logger logger = Logger.getLogger(VariableTimeOutListener.class.getName());

	/**
	 * The sorted keys let headMap take every due time at once. A set ignores the same object
	 * touched twice at one time.
	 */
	private final TreeMap<Long, LinkedHashSet<Object>> entries = new TreeMap<Long, LinkedHashSet<Object>>();
	private long interval;

	protected VariableTimeOutListener(String threadName, long interval)
	{
		super(threadName);
		this.interval = interval;
		setDaemon(true);
		start();
	}

	/**
	 * @return true when the object's time has really passed
	 */
	public abstract boolean isExpired(Object obj);

	/**
	 * @return true when the object no longer expires at the given time (it moved on, or is gone)
	 */
	public abstract boolean isInvalidEntry(Object obj, long expireTime);

	/**
	 * Handles the expired objects; it may call remove.
	 */
	public abstract void handleExpired(ArrayList list);

	/**
	 * Sets the interval the thread wakes at (0 or less: when the earliest entry falls due).
	 */
	protected void setInterval(long interval)
	{
		synchronized(entries)
		{
			this.interval = interval;
			// This wakes the thread so the new interval applies at once, not after the old wait
			// ends.
			entries.notifyAll();
		}
	}

	public void touch(long expireTime, Object obj)
	{
		synchronized(entries)
		{
			LinkedHashSet<Object> set = entries.get(expireTime);
			if(set == null)
			{
				set = new LinkedHashSet<Object>();
				entries.put(expireTime, set);
			}
			set.add(obj);
			// Only with no fixed interval is the thread woken, so it can recompute its wait
			// against a possibly earlier first time.
			if(interval <= 0)
			{
				entries.notifyAll();
			}
		}
	}

	public void remove(long expireTime, Object obj)
	{
		synchronized(entries)
		{
			LinkedHashSet<Object> set = entries.get(expireTime);
			// Empty sets are removed, so firstKey is always a time that still holds entries.
			// Removing an absent object does nothing.
			if(set != null && set.remove(obj) && set.isEmpty())
			{
				entries.remove(expireTime);
			}
		}
	}

	public void update(long oldExpireTime, long newExpireTime, Object obj)
	{
		synchronized(entries)
		{
			// Both steps run under one lock, so the thread never takes the object between its old
			// and new time.
			remove(oldExpireTime, obj);
			touch(newExpireTime, obj);
		}
	}

	public void run()
	{
		while(true)
		{
			try
			{
				ArrayList<Object[]> due = new ArrayList<Object[]>();
				synchronized(entries)
				{
					if(interval > 0)
					{
						// With a fixed interval, due entries are only taken on waking, so one can
						// be handled up to an interval late.
						entries.wait(interval);
					}
					else if(entries.isEmpty())
					{
						entries.wait();
					}
					else
					{
						long wait = entries.firstKey() - System.currentTimeMillis();
						// wait(0) would wait for ever, so an overdue first entry is taken at once
						// instead.
						if(wait > 0)
						{
							entries.wait(wait);
						}
					}
					// Inclusive, so an entry whose time equals now is due.
					Iterator<Map.Entry<Long, LinkedHashSet<Object>>> it = entries.headMap(System.currentTimeMillis(), true).entrySet().iterator();
					while(it.hasNext())
					{
						Map.Entry<Long, LinkedHashSet<Object>> entry = it.next();
						for(Object obj : entry.getValue())
						{
							due.add(new Object[] {entry.getKey(), obj});
						}
						// Due entries leave the map even when found invalid or not expired;
						// nothing here puts them back.
						it.remove();
					}
				}
				// The checks and handleExpired run outside the lock, so touch and remove from
				// other threads are not blocked meanwhile.
				ArrayList expired = new ArrayList();
				for(Object[] entry : due)
				{
					if(!isInvalidEntry(entry[1], (Long) entry[0]) && isExpired(entry[1]))
					{
						expired.add(entry[1]);
					}
				}
				if(!expired.isEmpty())
				{
					handleExpired(expired);
				}
			}
			catch(Throwable t)
			{
				// Every Throwable is caught, so the thread keeps running.
				logger.log(Level.INFO, "Exception in " + getName(), t);
			}
		}
	}
}
