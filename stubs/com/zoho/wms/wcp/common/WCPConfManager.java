/*
 * Stand-in for WCPConfManager of the com.zoho.wms WCP library, which can't be had: the settings of the
 * WCP client that the pools and connections read.
 */
package com.zoho.wms.wcp.common;

public class WCPConfManager {

    protected static String serverIp;
    protected static long requestTimeOutInMillis = 10000L;
    protected static boolean cbRequestLogsEnabled = false;
    protected static int wcpMaxAcceptableDataSize = 10 * 1024 * 1024;
    protected static boolean nioPongTimeOutEnabled = false;
    protected static int nioTPEKeepAliveTime = 60 * 1000;

    public static long getRequestTimeOutInMillis() {
        return requestTimeOutInMillis;
    }

    public static void setRequestTimeOutInMillis(long millis) {
        requestTimeOutInMillis = millis;
    }

    public static boolean isCBRequestLogsEnabled() {
        return cbRequestLogsEnabled;
    }

    public static int getWcpMaxAcceptableDataSize() {
        return wcpMaxAcceptableDataSize;
    }

    public static boolean isNIOPongTimeOutEnabled() {
        return nioPongTimeOutEnabled;
    }

    /** Milliseconds the idle threads of the NIO pools are kept. */
    public static int getNioTPEKeepAliveTime() {
        return nioTPEKeepAliveTime;
    }
}
