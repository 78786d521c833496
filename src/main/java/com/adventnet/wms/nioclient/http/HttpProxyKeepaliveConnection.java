/*
 * Holds idle kept-alive connections opened through one proxy, queued per target host.
 * addConnection queues a connection while the host's queue is under the threshold and registers it
 * with KeepaliveTimeOutListener.TRACKER under its expiry time. getConnection hands out the oldest
 * queued connection when the credentials match and unregisters it from the tracker. handleExpired
 * closes a connection still queued when the tracker reports it expired.
 */
package com.adventnet.wms.nioclient.http;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLEngine;

/**
 * The kept-alive connections through one proxy (with one set of proxy credentials), per target host:port.
 */
public class HttpProxyKeepaliveConnection
{
	private String proxyHostName;
	private String proxyUsername;
	private String proxyPassword;
	/**
	 * A negative threshold means no limit per host; zero keeps none.
	 */
	private int threshold;
	/**
	 * Keyed by the host string exactly as callers pass it; each queue is first in, first out.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<HttpKeepaliveConnection>> connections = new ConcurrentHashMap<String, ConcurrentLinkedQueue<HttpKeepaliveConnection>>();

	public HttpProxyKeepaliveConnection(String proxyHostName, String proxyUsername, String proxyPassword, int threshold)
	{
		this.proxyHostName = proxyHostName;
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
		this.threshold = threshold;
	}

	public String getProxyHostName()
	{
		return proxyHostName;
	}

	public String getProxyUsername()
	{
		return proxyUsername;
	}

	public String getProxyPassword()
	{
		return proxyPassword;
	}

	public synchronized void addConnection(String host, SocketChannel sc, SelectionKey key, SSLEngine engine, long connectionExpireTime)
	{
		ConcurrentLinkedQueue<HttpKeepaliveConnection> queue = connections.computeIfAbsent(host, k -> new ConcurrentLinkedQueue<HttpKeepaliveConnection>());
		// With a threshold of 2 and two connections queued, a third is neither queued nor tracked.
		if(threshold < 0 || queue.size() < threshold)
		{
			HttpKeepaliveConnection connection = new HttpKeepaliveConnection(host, sc, key, engine, connectionExpireTime);
			queue.add(connection);
			// The tracker files the entry under connectionExpireTime, so removal must pass the
			// same time.
			KeepaliveTimeOutListener.TRACKER.touch(connectionExpireTime, getTrackerEntry(connection));
		}
	}

	public boolean isConnectedHost(String host, String proxyUsername, String proxyPassword)
	{
		ConcurrentLinkedQueue<HttpKeepaliveConnection> queue = connections.get(host);
		// A host counts only with a non-empty queue and both credentials equal to this proxy's. A
		// different password gives false even though connections are queued.
		return queue != null && !queue.isEmpty() && this.proxyUsername.equals(proxyUsername) && this.proxyPassword.equals(proxyPassword);
	}

	public HttpKeepaliveConnection getConnection(String host, String proxyUsername, String proxyPassword)
	{
		if(!isConnectedHost(host, proxyUsername, proxyPassword))
		{
			return null;
		}
		ConcurrentLinkedQueue<HttpKeepaliveConnection> queue = connections.get(host);
		// poll can still yield null if another caller emptied the queue after the check above.
		HttpKeepaliveConnection connection = (queue != null) ? queue.poll() : null;
		if(connection != null)
		{
			// A fresh table stands for the one passed to touch, since Hashtable equality compares
			// entries.
			KeepaliveTimeOutListener.TRACKER.remove(connection.getConnectionExpireTime(), getTrackerEntry(connection));
		}
		return connection;
	}

	public synchronized void handleExpired(HttpKeepaliveConnection connection)
	{
		ConcurrentLinkedQueue<HttpKeepaliveConnection> queue = connections.get(connection.getHost());
		// remove fails for a connection already taken by getConnection, so one in use is not
		// closed here.
		if(queue != null && queue.remove(connection))
		{
			try
			{
				// Errors from cancel or close are ignored; the connection has already left the
				// queue.
				connection.getSelectionKey().cancel();
				connection.getSocketChannel().close();
			}
			catch(Exception e)
			{
			}
			// Dropping the empty host lets isEmpty report true once every queue has expired.
			if(queue.isEmpty())
			{
				connections.remove(connection.getHost());
			}
		}
	}

	public boolean isEmpty()
	{
		// Only handleExpired removes host keys, so a host whose queue getConnection emptied still
		// counts.
		return connections.isEmpty();
	}

	private Hashtable<String, Object> getTrackerEntry(HttpKeepaliveConnection connection)
	{
		Hashtable<String, Object> entry = new Hashtable<String, Object>();
		// Storing this pool lets the expiry handler find the proxy a connection belongs to.
		entry.put("proxyinfo", this);
		entry.put("connectioninfo", connection);
		return entry;
	}
}
