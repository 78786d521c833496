package com.adventnet.wms.nioclient;

import java.util.ArrayList;

/**
 * <code>NioConfManager</code> manages NIOClient API configuration.
 *
 */
public class NioConfManager
{
    /**
     * <p>Default supported methods for GET
     */
    private static ArrayList<String> supportedGetMethods = null;

    /**
     * <p>Default supported methods for POST
     */
    private static ArrayList<String> supportedPostMethods = null;
    /**
     * <p>Default read frame limit for websocket
     */
    private static long wsreadlimit=-1;

    /**
     * <p>Default write frame limit for websocket
     */
    private static long wswritelimit=-1;

    private static int maxdataperwsread=-1;

    /**
     * <p>Whether the dispatcher is to be treated as thread safe.
     */
    private static boolean dispatcherthreadsafe = false;

    private static boolean discardPingInActiveConnection = true;

    /**
     * Set while connecting, TCP_NO_DELAY or Nagle's Algorithm - Default is true
     */
    private static boolean enableTcpNoDelay = true;

    /**
     * Debug ping timeout error
     */
    private static boolean pingTimeoutDebugLog = false;

    /**
     * Milliseconds the idle threads of the thread pools are kept; retries of an empty write;
     * queue sizes of the thread pools (-1 for unbounded)
     */
    private static int tpeKeepaliveTime = 60 * 1000;
    private static int emptyWriteRetry = 0;
    private static int networkEventProcessorQueueSize = -1;
    private static int netdataProcessorQueueSize = -1;
    private static int eventDispatcherQueueSize = -1;
    static {
        init();
    }

    private static void init()
    {
        try
        {
            if(supportedGetMethods == null)
            {
                supportedGetMethods = new ArrayList<String>();
                supportedGetMethods.add ( "DELETE" );
            }

            if(supportedPostMethods == null)
            {
                supportedPostMethods = new ArrayList<String>();
                supportedPostMethods.add ( "PUT" );
            }

        }
        catch(Exception e)
        {}
    }

    /**
     * <code>setSupportedGetMethods</code> sets the ArrayList of supported GET methods
     *
     * @param supportedMethodsList -ArrayList of supported methods
     */
    public static void setSupportedGetMethods ( ArrayList<String> supportedMethodsList )
    {
        supportedGetMethods = supportedMethodsList;
    }

    /**
     * <code>setSupportedPostMethods</code> sets the ArrayList of supported POST methods
     *
     * @param supportedMethodsList -ArrayList of supported methods
     */
    public static void setSupportedPostMethods ( ArrayList<String> supportedMethodsList )
    {
        supportedPostMethods = supportedMethodsList;
    }

    /**
     * <code>isSupportedGetRequest</code> checks if the given method type is present in supportedGetMethods
     * returns false if not present
     *
     * @param requestType -request method
     * @return boolean
     */
    public static boolean isSupportedGetRequest ( String requestType )
    {
        boolean isSupported = false;
        try{
            isSupported =supportedGetMethods.contains ( requestType );
        }catch(Exception e){};

        return isSupported;
    }

    /**
     * <code>isSupportedPostRequest</code> checks if the given method type is present in supportedPostMethods
     * returns false if not present
     *
     * @param requestType -request method
     * @return boolean
     */
    public static boolean isSupportedPostRequest ( String requestType )
    {
        boolean isSupported = false;
        try{
            isSupported = supportedPostMethods.contains ( requestType );
        }catch(Exception e){};

        return isSupported;
    }

    /**
     * <code>getSupportedGetMethods</code> returns the list of supportedGetMethods
     *
     * @return -supportedGetMethods
     */
    public static ArrayList<String> getSupportedGetMethods ( )
    {
        return supportedGetMethods;
    }

    /**
     * <code>getSupportedPostMethods</code> returns the list of supportedPostMethods
     *
     * @return -supportedPostMethods
     */
    public static ArrayList<String> getSupportedPostMethods ( )
    {
        return supportedPostMethods;
    }

	/**
     * <code>setWSReadLimit</code> sets the read size for websocket
     *
     * @param readlimit -read limit
     */
    public static void setWSReadLimit(long readlimit)
    {
        wsreadlimit=readlimit;
    }

    public static long getWSReadLimit()
    {
        return wsreadlimit;
    }

    public static void setWSWriteLimit(long writelimit)
    {
        wswritelimit=writelimit;
    }

    public static long getWSWriteLimit()
    {
        return wswritelimit;
    }

    public static void setDispatcherThreadSafe(boolean status)
    {
        dispatcherthreadsafe=status;
    }

    public static boolean isDispatcherThreadSafe()
    {
        return dispatcherthreadsafe;
    }

    public static void setMaxDataPerWSRead(int limit)
    {
        maxdataperwsread=limit;
    }
    public static int getMaxDataPerWSRead()
    {
        return maxdataperwsread;
    }
    
    public static void discardPingInActiveConnection(boolean status)
    {
    	discardPingInActiveConnection = status;
    }
    
    public static boolean isDiscardPingInActiveConnection()
    {
    	return discardPingInActiveConnection;
    }
    
    public static void disableTcpNoDelay() 
    {
    	enableTcpNoDelay = false;
    }
    public static boolean isTcpNoDelayEnabled()
    {
    	return enableTcpNoDelay;
    }
    
    public static void enablePingTimeoutDebugLog(boolean status) 
    {
    	pingTimeoutDebugLog = status;
    }
    
    public static boolean isPingTimeoutDebugLogEnabled()
    {
    	return pingTimeoutDebugLog;
    }


    public static void setTpeKeepaliveTime(int time)
    {
        tpeKeepaliveTime = time;
    }

    public static int getTpeKeepaliveTime()
    {
        return tpeKeepaliveTime;
    }

    public static void setEmptyWriteRetry(int retry)
    {
        emptyWriteRetry = retry;
    }

    public static int getNetworkEventProcessorQueueSize()
    {
        return networkEventProcessorQueueSize;
    }

    public static int getNetdataProcessorQueueSize()
    {
        return netdataProcessorQueueSize;
    }

    public static int getEventDispatcherQueueSize()
    {
        return eventDispatcherQueueSize;
    }
}
