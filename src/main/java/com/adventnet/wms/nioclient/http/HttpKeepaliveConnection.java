/*
 * Holds one pooled connection: the "host:port" key it is pooled under, its channel, its selection
 * key, its SSL engine and its absolute expiry time, all fixed at construction.
 */
package com.adventnet.wms.nioclient.http;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

public class HttpKeepaliveConnection{

    private String host;
    private SocketChannel sc;
    private SelectionKey key;
    private SSLEngine engine; 
    /**
     * A System.currentTimeMillis() deadline that ConnectionManager.isExpired compares against; it
     * is also the key used with the timeout tracker.
     */
    private long connectionExpireTime;

    public HttpKeepaliveConnection(String host, SocketChannel sc, SelectionKey key,SSLEngine engine,long connectionExpireTime){

	    this.host = host;
	    this.sc = sc;
	    this.key = key;
	    this.engine = engine;  
	    this.connectionExpireTime = connectionExpireTime;
    }

    public SocketChannel getSocketChannel(){
	    return sc;
    }

    public SelectionKey getSelectionKey(){
	    return key;
    }

    public SSLEngine getSSLEngine(){
	   return engine; 
    }

    public String getHost(){
	    return host;
    }

    public long getConnectionExpireTime(){
	    return connectionExpireTime;
    }
}
