/*
 * Records counters and timings for connection events, data traffic, round trips, timeouts, errors
 * and handler runs by handing a measurement name, tag strings and numeric values to
 * StatsDB.addData, tagged with this server's address from StatsConf.getServerIp(). Each instance
 * carries an apiName and prd that its instance methods add as tags, while the static variants take
 * both as arguments so they can be called without an instance. One static flag, set through
 * disable(), turns recording off in every method that checks it, across all instances at once.
 * Exceptions raised while recording are caught and logged at info level, so callers never see
 * them.
 */
package com.adventnet.wms.common.components.net.stats;

import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import com.zoho.wms.wcp.common.WCPCommonStats;

import java.util.logging.Logger;

public class WCPStats extends WCPCommonStats {
    private static Logger logger = Logger.getLogger(WCPStats.class.getName());
    /**
     * Static and shared by all instances; no method shown sets it back to false, so after
     * disable() is called recording stays off for the life of the class.
     */
    private static boolean disableStats = false;
    
    public static void disable() {
        disableStats = true;
    }
    
    /**
     * Both are set once by the constructor and become the per-instance tags on most measurements
     * written below.
     */
    private String apiName = null;
    private String prd = null;
    
    public WCPStats(String apiName, String prd){
        this.apiName = apiName;
        this.prd = prd;
    }
    
    /**
     * Writes to the same "wcp_error" measurement as addWCPErrorStats, but passes the literal text
     * "null" where those methods pass a pool name, and passes sid where they pass a reason.
     */
    public void addErrorStats(String errorType, String sid){
        if(!disableStats) {
            try{
                StatsDB.addData("wcp_error",errorType,apiName,prd,"null",sid,StatsConf.getServerIp(),1);
            } catch(Exception e){
                logger.info("[Exception][WCPStats - addWCPErrorStats][wcp_error]["+e.getMessage()+"]");
            }
        }
    }

    /**
     * The parameter prd hides the field, so this.prd is the instance tag and prd is the caller's
     * value; both are written. The first three numeric slots count live, connects and closes, and
     * the fourth also carries liveConn. With liveConn 5, "conn_onconnect" writes 5,1,0,0; with
     * liveConn 4, "conn_onclose" writes 0,0,1,4. Any other tag writes nothing. A null tagName
     * makes the switch throw, and that exception is caught and logged below.
     */
    public void addWCPConnection(String poolName, String remoteIp, String tagName, String prd, String stage, long liveConn) {
        if(!disableStats) {
            try {
                switch (tagName) {
                    case "conn_onconnect":
                        StatsDB.addData("wcp_clientconn", this.prd, apiName, poolName, remoteIp, prd, stage, StatsConf.getServerIp(), liveConn, 1, 0, 0);
                        break;
                        case "conn_onclose":
                        StatsDB.addData("wcp_clientconn", this.prd, apiName, poolName, remoteIp, prd, stage, StatsConf.getServerIp(), 0, 0, 1, liveConn);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                logger.info("[Exception][WCPStats - addWCPConnection][wcp_clientconn][" + e.getMessage() + "]");
            }
        }
    }
    
    /**
     * As in addWCPConnection, the prd parameter hides the field, and both values are written as
     * tags along with a count of 1.
     */
    public void addWCPConnReconnect(String poolName, String remoteIp, String prd) {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_reconnect", this.prd, apiName, poolName, remoteIp, prd, StatsConf.getServerIp(), 1);
            } catch (Exception e) {
                logger.info("[Exception][WCPStats - addWCPConnReconnect][wcp_reconnect][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Only six of the ten numeric arguments are written: liveConnCount, optimalConnCount,
     * bqRatePerMin, liveBqSize, notifyQueueSize and metaQueueSize. The remaining counts are
     * accepted but not recorded.
     */
    @Override
    public void updateLiveStats(String poolName, String remoteIp, long liveConnCount, long optimalConnCount, long bqRatePerMin, long liveBqSize, long notifyQueueSize, long resHandlerQueueSize, long idbNotiferQueueSize, long cbResponseHandlerQsize, long metaQueueSize, long pendingResponses) {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_clientlivestats", prd, apiName, poolName, remoteIp, StatsConf.getServerIp(), liveConnCount, optimalConnCount, bqRatePerMin, liveBqSize, notifyQueueSize, metaQueueSize);
            } catch (Exception e) {
                logger.info("[Exception][WCPStats - updateLiveStats][wcp_clientlivestats][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Delegates with a dataSize of 0, so the packet is still counted once but adds nothing to the
     * size total.
     */
    public void addWCPClientData(String poolName, String remoteIp, String packetType, String communication) {
        addWCPClientData(poolName, remoteIp, packetType, communication, 0);
    }

    @Override
    public void addWCPClientData(String poolName, String remoteIp, String packetType, String communication, long dataSize) {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_clientdata", prd, apiName, poolName, remoteIp, packetType, communication, StatsConf.getServerIp(), 1, dataSize);
            } catch (Exception e) {
                logger.info("[Exception][WCPStats - addWCPClientData][wcp_clientdata][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Writes the round-trip time followed by a count of 1, so the stored total can be divided by
     * the count to get an average.
     */
    @Override
    public void addWCPClientRTT(String poolName, String remoteIp, String packetTpye, long millis) {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_clientrtt", apiName, prd, poolName, remoteIp, packetTpye, StatsConf.getServerIp(), millis, 1);
            } catch (Exception e) {
                logger.info("[Exception][WCPStats - addWCPClientData][wcp_clientrtt][" + e.getMessage() + "]");
            }
        }
    }
    /**
     * Writes the size followed by a count of 1; for example, two calls of 300 and 500 bytes
     * accumulate 800 over a count of 2.
     */
    public void addWCPDataSizeStats(String poolName, String destinationIp, String servlet,long dataSize) {
        if(!disableStats) {
            try{
                StatsDB.addData("wcp_clientdatasize", prd, apiName, poolName, destinationIp, servlet, StatsConf.getServerIp(),dataSize, 1);
            }catch (Exception e) {
                logger.info("[Exception][WCPStats - addWCPDataSizeStats]["+e.getMessage()+"]");
            }
        }
    }
    /**
     * Delegates with an empty context string.
     */
    public void addWCPListenerStats(String tname, String source,long millis) {
        addWCPListenerStats(tname,source,"",millis);
    }
    /**
     * Only tname, source and millis are written; context is accepted but not recorded.
     */
    public void addWCPListenerStats(String tname, String source,String context,long millis) {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_listnr_time",tname,source,millis);
            } catch (Exception e) {
                logger.info("[Exception][WCPStats - addWCPListenerStats][wcp_listnr_time][" + e.getMessage() + "]");
            }
        }
    }
    
    /**
     * Returns early when stats are disabled. The pool name is the first tag here, and
     * isFrwdRequest and cause are not written.
     */
    public void addWCPRequestTimeout(String poolName, String destIp, String servlet, String isFrwdRequest, String cause) {
        if(disableStats) {
            return;
        }
        try {
            StatsDB.addData("wcp_req_timeout", poolName, prd, apiName, destIp, servlet, StatsConf.getServerIp(), 1);
        } catch(Exception e){
            logger.info("[Exception][WCPStats - addWCPRequestTimeout][wcp_req_timeout]["+e.getMessage()+"]");
        }
    }
    /**
     * The apiName and prd parameters hide the fields, so the tags come from the caller and not
     * from this instance.
     */
    public void addWCPCBRequestHits(String apiName,String prd, String remoteServerType, String remoteIp, String servletName, String status, long time) {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_srv_hits",apiName,prd,remoteServerType,remoteIp,servletName,status,StatsConf.getServerIp(),1,time);
            } catch (Exception e) {
                logger.info("[Exception][WCPStats - addWCPSrvHits][wcp_srv_hits][" + e.getMessage() + "]");
            }
        }
    }
    
    /**
     * destinationIp is not written; the tags are apiName, prd, pool, servlet and response code,
     * followed by takenTime and a count of 1.
     */
    public void addWCPRequestTakenTime(String poolName, String destinationIp, String servlet, String resCode, long takenTime) {
        if(disableStats) {
            return;
        }
        try {
            StatsDB.addData("wcp_request_time",apiName,prd,poolName,servlet,resCode,StatsConf.getServerIp(),takenTime,1);
        } catch (Exception e) {
            logger.info("[Exception][WCPStats - addWCPRequestTakenTime]["+e.getMessage()+"]");
        }
    }
    /**
     * uri is not recorded. This method writes the same measurement and tag order as the static
     * overload below, using this instance's apiName and prd.
     */
    public void servletNotFound(String remoteServerType,String remoteIp,String servlet,String uri) {
        if(disableStats) {
            return;
        }
        try{
            StatsDB.addData("wcp_servlet_notfound",apiName,prd,remoteServerType,servlet,remoteIp,StatsConf.getServerIp(),1);
        } catch (Exception e) {
            logger.info("[Exception][WCPStats - servletNotFound]["+e.getMessage()+"]");
        }
    }
    
    /**
     * Static, so it reads the shared disableStats flag and takes apiName and prd from the caller
     * instead of from an instance.
     */
    public static void servletNotFound(String apiName,String prd,String remoteServerType,String remoteIp,String servlet) {
        if(disableStats) {
            return;
        }
        try{
            StatsDB.addData("wcp_servlet_notfound",apiName,prd,remoteServerType,servlet,remoteIp,StatsConf.getServerIp(),1);
        } catch (Exception e) {
            logger.info("[Exception][WCPStats - servletNotFound]["+e.getMessage()+"]");
        }
    }
    
    /**
     * context is not written; handlerName is the first tag, followed by processTime and a count of
     * 1.
     */
    @Override
    public void addWCPHandlerProcessingTime(String poolName, String context, String handlerName, long processTime) {
        if(!disableStats) {
            try{
                StatsDB.addData("wcp_execution_time",handlerName,apiName,prd,poolName,StatsConf.getServerIp(),processTime,1);
            } catch(Exception e){
                logger.info("[Exception][WCPStats - addExecutionTime][wcp_execution_time]["+e.getMessage()+"]");
            }
        }
    }
    /**
     * threadInfo is written as a tag after the server address, followed by threadTime and a count
     * of 1.
     */
    public void addWSCloseStats(String threadName, String poolName, String remoteIp, String errorMsg, String threadInfo, long threadTime) {
        if(!disableStats) {
            try{
                StatsDB.addData("wcp_thread_close",threadName,apiName,prd,poolName,remoteIp,errorMsg,StatsConf.getServerIp(),threadInfo,threadTime,1);
            }catch(Exception e){
                logger.info("[Exception][WCPStats - addWSCloseStats][wcp_thread_close]["+e.getMessage()+"]");
            }
        }
    }
    
    /**
     * Uses this instance's apiName and prd; the static overload below writes the identical record
     * from explicit arguments.
     */
    @Override
    public void addWCPErrorStats(String errorType, String poolName, String reason) {
        if(!disableStats) {
            try{
                StatsDB.addData("wcp_error",errorType,apiName,prd,poolName,reason,StatsConf.getServerIp(),1);
            }catch(Exception e){
                logger.info("[Exception][WCPStats - addWCPErrorStats][wcp_error]["+e.getMessage()+"]");
            }
        }
    }
    
    public static void addWCPErrorStats(String errorType, String apiName,String prd, String poolName, String reason) {
        if(!disableStats) {
            try{
                StatsDB.addData("wcp_error",errorType,apiName,prd,poolName,reason,StatsConf.getServerIp(),1);
            }catch(Exception e){
                logger.info("[Exception][WCPStats - addWCPErrorStats][wcp_error]["+e.getMessage()+"]");
            }
        }
    }
        /**
         * This method and every method after it has an empty body, so calls are accepted and
         * nothing is recorded, whatever the disableStats flag is set to.
         */
        public void recordError(int moduleCode, int errorCode, long count) {
    }

    public void addWCPClientDataSize(String uri, String poolName, String destinationIp, String packetType, long dataSize) {
    }

    public void addNIOWriteProcessingTime(String nioContext, String remoteContext, String wcpContext, String remoteIp, long time) {
    }

    public void addNIOWriteDebug(String nioContext, String remoteContext, String wcpContext, String poolName, String destinationIp, long time, long size, int flag) {
    }

    public void addWCPRequestTimeout(String uri, String poolName, String destinationIp) {
    }

    public void addWCPHandlerProcessingTime(String handlerName, long processTime) {
    }

    public void addUnnecessaryClose(String source, String reason) {
    }

    public void addBQSize(String source, String reason, int size) {
    }

    public void addAckLossStats(String poolName, String destinationIp, String sid, long percentage) {
    }
}
