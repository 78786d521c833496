/*
 * Stand-in for WCPCommonStats of the com.zoho.wms WCP library, which can't be had: the stats a pool and
 * its connections record; the client's WCPStats writes them to StatsDB.
 */
package com.zoho.wms.wcp.common;

public abstract class WCPCommonStats {

    public abstract void updateLiveStats(String poolName, String remoteIp, long liveConnCount, long optimalConnCount, long bqRatePerMin, long liveBqSize, long notifyQueueSize, long resHandlerQueueSize, long idbNotiferQueueSize, long cbResponseHandlerQsize, long metaQueueSize, long pendingResponses);

    public abstract void addWCPClientData(String poolName, String remoteIp, String packetType, String communication, long dataSize);

    public abstract void addWCPClientRTT(String poolName, String remoteIp, String packetType, long millis);

    public abstract void addWCPHandlerProcessingTime(String poolName, String context, String handlerName, long processTime);

    public abstract void addWCPErrorStats(String errorType, String poolName, String reason);

    public abstract void addWCPRequestTimeout(String poolName, String destIp, String servlet, String isFrwdRequest, String cause);
}
