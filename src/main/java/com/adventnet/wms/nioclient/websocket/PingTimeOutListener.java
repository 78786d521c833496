/*
 * Tracks HttpRequest objects for ping timeouts through one shared instance built on
 * VariableTimeOutListener with a 10000 setting. A request counts as expired once its ping expiry
 * time is reached, and each request in an expired batch is sent a ping.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.VariableTimeOutListener;
import com.adventnet.wms.nioclient.http.HttpRequest;

import java.util.ArrayList;
import java.util.logging.Logger;

public class PingTimeOutListener extends VariableTimeOutListener {

    private static final Logger logger = Logger.getLogger(PingTimeOutListener.class.getName());
    
    /**
     * This is the only instance, because the constructor is private.
     */
    public static final PingTimeOutListener TRACKER = new PingTimeOutListener();
    
    private PingTimeOutListener() {
        super("PingTimeOutListener",10000L);
    }
    
    /**
     * An expiry equal to the current time already counts as expired, and any object that is not an
     * HttpRequest throws ClassCastException.
     */
    public boolean isExpired(Object obj) {
        return System.currentTimeMillis() >= ((HttpRequest)obj).getPingExpireTime();
    }

    public boolean isInvalidEntry(Object obj, long time) {
        return ((HttpRequest)obj).isInvalidPingTimeoutEntry(time);
    }

    public void handleExpired(ArrayList list) {
        // Only the batch size is logged, and only when ping-timeout debug logging is on.
        if(NioConfManager.isPingTimeoutDebugLogEnabled()){
            logger.info("Ping Request List : "+list.size());
        }
        for(Object obj : list) {
            HttpRequest client = (HttpRequest)obj;

            client.doPing();
        }
    }
}
