/*
 * Keeps a static pool of idle open socket channels for reuse as HTTP keep-alive connections, keyed
 * by "host:port". Direct channels sit in a per-key queue; proxied ones go into one
 * HttpProxyKeepaliveConnection per proxy key, which also holds the proxy credentials. init must
 * run first to set the per-key limit and the timeout. Callers hand channels back with
 * updateConnectionInfo, take them with getAvailableConnection, and drop stale ones with isExpired
 * and handleExpired. Each pooled direct entry is registered with KeepaliveTimeOutListener.TRACKER
 * under its expiry time and unregistered when it is taken or expired.
 */
package com.adventnet.wms.nioclient.http;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;

public class ConnectionManager{

    private static Logger logger = Logger.getLogger(ConnectionManager.class.getName());
    /**
     * Maps "host:port" to the idle direct connections for that target; handleExpired drops a key
     * once its queue is empty.
     */
    private static ConcurrentHashMap<String, ConcurrentLinkedQueue<HttpKeepaliveConnection>> connection = new ConcurrentHashMap<String, ConcurrentLinkedQueue<HttpKeepaliveConnection>>();  
 
    private static ConcurrentHashMap<String, HttpProxyKeepaliveConnection> proxyConnection = new ConcurrentHashMap<String, HttpProxyKeepaliveConnection>();

    /**
     * Target hosts, matched by exact string without the port, whose channels are never pooled.
     */
    private static HashSet<String> excludedomains = new HashSet<String>();
    /**
     * Until init runs, a threshold of -1 lets no existing queue grow, and a timeout of -1 sets
     * each new expiry time one millisecond in the past.
     */
    private static int keepaliveThreshold = -1;
    private static long keepaliveTimeout = -1;
    private static boolean keepalive = false;
    private static boolean initialized = false;

    /**
     * Only the first call takes effect, so later calls cannot change the values; init(5, 30000)
     * keeps up to five idle channels per key for 30 seconds each.
     */
    public static void init(int thresholdlimit, long timeout_in_ms){
		if(!initialized){
		    initialized = true; 
		    keepaliveThreshold = thresholdlimit;
		    keepaliveTimeout = timeout_in_ms;
		    keepalive = true;
	  	    logger.log(Level.INFO, "Connection Manager Initialized !!!");
		}  
    } 

    /**
     * Splits on commas and trims each entry, so "a.com, b.com" gives {"a.com", "b.com"}; the call
     * is ignored before init and for an empty string.
     */
    public static void setExcludeKeepaliveDomains(String domains){
	    if(initialized && domains.length() > 0){
		excludedomains = getHashSet(domains);
	    }
    }

    /**
     * A host with no queue yet gets a new queue holding this channel. Otherwise the channel is
     * queued only while the queue is below the threshold, so with a threshold of 5 and five idle
     * entries it is not pooled and is left untouched here.
     */
    public  static void updateConnectionInfo(String host, int port,SocketChannel sc, SelectionKey key,SSLEngine engine){
	    try{
		 if(excludedomains != null && !excludedomains.isEmpty() &&  excludedomains.contains(host)){
	   	 	return;
		 }
	    }catch(Exception e){
	
	    }

	if(isChannelOpen(sc)){
	    try{
		if(!connection.containsKey(getHost(host, port))){
		    ConcurrentLinkedQueue<HttpKeepaliveConnection> queue= new ConcurrentLinkedQueue<HttpKeepaliveConnection>();
		    update(sc, key, engine, getHost(host, port), queue);
		    return;
		}
		ConcurrentLinkedQueue<HttpKeepaliveConnection> queue = connection.get(getHost(host, port));
		if(queue.size() < keepaliveThreshold)
  		    update(sc, key, engine, getHost(host, port), queue);
		    return;
		}
		catch(Exception e){
		    logger.log(Level.INFO, "Exception in Update Connection Info : ", e);
		}
	}
    }

    /**
     * An existing holder for the proxy key takes the channel, stored under the target "host:port",
     * only when both the username and the password equal the ones it was created with; otherwise
     * nothing is stored. A missing holder is created with the current credentials and threshold.
     */
    public  static void updateConnectionInfo(String proxyhost, int proxyport,String host, int port,String proxyUsername, String proxyPassword ,SocketChannel sc, SelectionKey key,SSLEngine engine){
	    try{
		 if(excludedomains != null && !excludedomains.isEmpty() &&  excludedomains.contains(host)){
	   	 	return;
		 }
	    }catch(Exception e){
	
	    }
	if(isChannelOpen(sc)){
	    try{ 
		if(proxyConnection.containsKey(getHost(proxyhost, proxyport))){
			long connectionExpireTime = System.currentTimeMillis()+keepaliveTimeout;
			HttpProxyKeepaliveConnection obj = proxyConnection.get(getHost(proxyhost, proxyport));
			if(obj.getProxyUsername().equals(proxyUsername) && obj.getProxyPassword().equals(proxyPassword))
				obj.addConnection(getHost(host, port), sc, key, engine, connectionExpireTime);
			
		}else{
   		long connectionExpireTime = System.currentTimeMillis()+keepaliveTimeout;
		HttpProxyKeepaliveConnection obj = new HttpProxyKeepaliveConnection(getHost(proxyhost, proxyport), proxyUsername, proxyPassword, keepaliveThreshold); 
		proxyConnection.put(getHost(proxyhost, proxyport),obj);
		obj.addConnection(getHost(host, port), sc, key, engine, connectionExpireTime);
		}
		}
		catch(Exception e){
		    logger.log(Level.INFO, "Exception in update Connection Info : ", e);
		}
	}else{
		logger.log(Level.INFO, "Channel is closed before update channel information");
	}
    }

    /**
     * Synchronized so two callers cannot take the same entry. poll removes the earliest queued
     * channel, and its tracker entry is removed under the expiry time it was registered with.
     * Returns null for an unknown key, an empty queue or any exception.
     */
    public static synchronized HttpKeepaliveConnection getAvailableConnection(String domain, int port){

    try{
	 String host = getHost(domain, port);
	 if(!connection.containsKey(host)){
 	    return null;
	 }
	 ConcurrentLinkedQueue<HttpKeepaliveConnection> queue = connection.get(host);
	 if(queue.isEmpty()){
	    return null;
	 }
	HttpKeepaliveConnection obj = queue.poll();
	KeepaliveTimeOutListener.TRACKER.remove(obj.getConnectionExpireTime(),obj);
	return obj;
    }
    catch(Exception e){
	logger.log(Level.INFO, "Exception in getConnection : ", e);
	return null;
    }
   }

   /**
    * Returns a channel only when the proxy key is known, the stored credentials equal the given
    * ones and the holder has a connection for the target; otherwise, or on an exception, it
    * returns null.
    */
   public static synchronized HttpKeepaliveConnection getAvailableConnection(String proxyHost,int proxyport,String domain, int port,String proxyUsername,String proxyPassword){

    try{
	 if(!proxyConnection.containsKey(getHost(proxyHost, proxyport))){
 	    return null;
	 }
	HttpProxyKeepaliveConnection obj = proxyConnection.get(getHost(proxyHost, proxyport));
	if(proxyUsername.equals(obj.getProxyUsername()) && proxyPassword.equals(obj.getProxyPassword()) && obj.isConnectedHost(getHost(domain, port), proxyUsername, proxyPassword)){
		return obj.getConnection(getHost(domain, port), proxyUsername, proxyPassword);
	}
    }
    catch(Exception e){
	logger.log(Level.INFO, "Exception in getConnection : ", e);
    }
    return null;
   }

    /**
     * Counts as expired when the channel is closed or the current time is past the expiry time;
     * any exception, such as a null entry, also counts as expired.
     */
    public static boolean isExpired(HttpKeepaliveConnection obj){
	try{
		if(!isChannelOpen(obj.getSocketChannel()) || System.currentTimeMillis() > obj.getConnectionExpireTime()){
	    		return true;
		}
	    return false;
	}
	catch(Exception e){
	    return true;
	}  
   }

	public static boolean isExpired(Hashtable<String, Object> ht){
		try{
			return isExpired((HttpKeepaliveConnection)ht.get("connectioninfo"));
		}catch(Exception e){
			return true;
		}
	}

    /**
     * Closes and unqueues the entry only while it is still in its host's queue, so an entry
     * already taken by getAvailableConnection is not closed. The host key is then dropped once its
     * queue is empty.
     */
    public static void handleExpired(HttpKeepaliveConnection obj){
	try{

	    String host = obj.getHost();

	    if(connection.containsKey(host)){
			ConcurrentLinkedQueue<HttpKeepaliveConnection> queue = connection.get(host);
			if(queue.contains(obj)){
		    		handleClose(obj.getSocketChannel(), obj.getSelectionKey());
		    		queue.remove(obj);
				KeepaliveTimeOutListener.TRACKER.remove(obj.getConnectionExpireTime(),obj);
			}	
			if(isQueueEmpty(host) && connection.containsKey(host)){
		    		removeHost(host);
			}
	    }
	}
	catch(Exception e){
	    logger.log(Level.INFO, "Exception in removeFromQueue : ", e);
	}
    }

    /**
     * Reads the "proxyinfo" and "connectioninfo" keys, lets the holder expire the connection, and
     * removes the holder once it has no connections left; failures are ignored.
     */
    public static void handleExpired(Hashtable<String, Object> ht){
		try{
			HttpProxyKeepaliveConnection proxy = (HttpProxyKeepaliveConnection)ht.get("proxyinfo");
			HttpKeepaliveConnection connectioninfo = (HttpKeepaliveConnection)ht.get("connectioninfo");
			proxy.handleExpired(connectioninfo);
			if(proxy.isEmpty()){
				proxyConnection.remove(proxy.getProxyHostName());
			}
		}
		catch(Exception e){
	
		}	
    }
    
    public static boolean isKeepaliveEnabled(){
	    return keepalive;
    }

    /**
     * The expiry is now plus the timeout, e.g. 1000 + 30000 = 31000 ms, and the tracker gets that
     * same value, which the removal calls use later. The put makes a new queue visible in the map.
     */
    private  static void update(SocketChannel sc, SelectionKey key,SSLEngine engine, String host, ConcurrentLinkedQueue<HttpKeepaliveConnection> queue){
	    try{
		if(isChannelOpen(sc)){
		    long connectionExpireTime = System.currentTimeMillis()+keepaliveTimeout;
		    HttpKeepaliveConnection keepalive = new HttpKeepaliveConnection(host, sc, key, engine, connectionExpireTime);
		    queue.add(keepalive);
    		connection.put(host, queue);
		KeepaliveTimeOutListener.TRACKER.touch(connectionExpireTime,keepalive); 
		}
	    }
	    catch(Exception e){
		logger.log(Level.INFO, "Exception in updation : ", e);
    	
	    }
   }

   private static void removeHost(String host){
	    try{
		if(connection.containsKey(host)){
    		    connection.remove(host);
		}
	    }
	    catch(Exception e){
		logger.log(Level.INFO, "Exception in remove host : ", e);
	    }
   }

   /**
    * A missing key counts as empty, and a key whose queue is empty is removed as a side effect.
    */
   private static boolean isQueueEmpty(String host){
	try{
	    if(!connection.containsKey(host))
		return true;
		if(!connection.get(host).isEmpty()){
		    return false;
		}
		removeHost(host);
	    return true;
	}
	catch(Exception e){
	    return true;
        }
   }

   private static boolean isChannelOpen(SocketChannel sc){

	    try{
		return sc.isOpen();
	    }
	    catch(Exception e){
		return false;
	    }
   }

   private static HashSet<String> getHashSet(String domains){

	    try{
		if(domains.length() == 0){
		    return null;
		}
		HashSet<String> set = new HashSet<String>();
		StringTokenizer st = new StringTokenizer(domains,",");
		while(st.hasMoreTokens()){
		    set.add(st.nextToken().trim());
		}
		return set;
	    }
	    catch(Exception e){
		return new HashSet<String>();
	    }
   }


    /**
     * Cancels the key before closing the channel, each in its own try, so a failed cancel still
     * lets the channel close.
     */
    private static void handleClose(SocketChannel sc, SelectionKey key){
	try {
		key.cancel();
	}
	catch(Exception e){
		
	}
	try{
	    	if(sc.isOpen()){
	            sc.close();
			}
	    }
	    catch(Exception e){
	    }
    }


    /**
     * Pool key format: "example.com" and 443 give "example.com:443".
     */
    private static String getHost(String host, int port){

	    return (host+":"+port);
   }

}
