/*
 * Watches pending connects on the RTSP side and tears down those that outlive their deadline.
 * TRACKER is the single instance, built with a 10,000 ms interval. Its entries are SelectionKeys
 * whose attachment is an RTSPAgent, and the agent answers whether its connect has expired. Expired
 * keys get a CONNECT_ERROR notice, are cancelled, have their channel closed and are detached.
 */
package com.adventnet.wms.nioclient.rtsp;

import com.adventnet.wms.nioclient.EventConstants;
import com.adventnet.wms.nioclient.VariableTimeOutListener;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectTimeOutListener extends VariableTimeOutListener {

    private static Logger logger = Logger.getLogger(ConnectTimeOutListener.class.getName());
    private static long timerinterval = (long) (10 * 1000);
    public final static ConnectTimeOutListener TRACKER = new ConnectTimeOutListener(timerinterval);

    private ConnectTimeOutListener(long timerinterval) {
        super("ConnectTimeOutListener ", timerinterval);
    }
    
    /**
     * Any failure answers true, such as a null attachment or an attachment that is not an
     * RTSPAgent.
     */
    public boolean isExpired(Object obj){
    	try{
            RTSPAgent req = (RTSPAgent) ((SelectionKey) obj).attachment();
            return req.isConnectExpired();
    	} 
        catch (Exception e){
            return true;
    	} 
    }
    
    /**
     * Uses the same fallback: a key that cannot yield an RTSPAgent answers true.
     */
    public boolean isInvalidEntry(Object obj, long time){
		try{
	    		RTSPAgent req = (RTSPAgent) ((SelectionKey) obj).attachment();
	    		return req.isInvalidConnectExpireTime(time);
		} catch (Exception e){
	    		return true;
		} 
    }

    /**
     * Each key is handled in its own try, so a failing entry is logged and the rest are still
     * processed. A failing notify is caught separately, so that key is still cancelled and its
     * channel closed.
     */
    public void handleExpired(ArrayList list){
        logger.log(Level.INFO,"Expired Connect list : {0}",new Object[]{list.size()});
        Iterator itr = list.iterator();
        while (itr.hasNext()){
            try{
                SelectionKey key = (SelectionKey) itr.next();
                RTSPAgent req = (RTSPAgent) key.attachment();
                try {
                    req.notifyListener(EventConstants.CONNECT_ERROR);
                }catch(Exception ex){
                    logger.log(Level.INFO,"Exception in connect time out notify ", ex);
                }
                if ( key != null ){
                    SocketChannel ch = null;
                    try {
                        ch = (SocketChannel) key.channel();
                    }catch(Exception ex){
                        logger.log(Level.INFO,"Channel type cast exp", ex);
                    }
                    try {
                        key.cancel();
                    }catch(Exception ex){
                        logger.log(Level.INFO,"Exception in key cancel ", ex);
                    }
                    try {
                        if ( ch.isOpen() ){
                                ch.close();
                        }
                    }catch(Exception ex){
                        logger.log(Level.INFO,"Exception in key channel close for client ", ex);
                    }
                    // Detaching leaves the key with no agent, and NIONetDataProcessor.process
                    // closes such a key instead of queuing it.
                    key.attach(null);
                 }
            } catch (Exception ex){
                logger.log(Level.INFO, "CONNECT TIMEOUT LISTENER ERROR : ", ex);
            }
        }
    }
    
    /**
     * Updates the interval of the already built TRACKER as well as the stored value.
     */
    public static void setTimerInterval(long interval){
    	timerinterval = interval;
    	TRACKER.setInterval(interval);
    }
}
