/*
 * Runs a single background loop that handles meta packets handed over by the connection pool and
 * periodically reports per-seed connection statistics. Callers enqueue packets through putData,
 * and run drains the queue with a 60 s poll timeout, so updateLiveStats still gets a chance to run
 * about once a minute when no packets arrive. execute passes only packet type 3 to
 * WCPSessionManager and records its processing time in the pool's stats. The pool-size getters and
 * setters are fixed or empty because all work happens on the one thread that runs this object.
 */
package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.components.net.WCPSessionManager;
import com.zoho.wms.wcp.common.callback.WCPCBEvent;
import com.zoho.wms.wcp.common.callback.WCPCBHandler;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBMetaHandler extends WCPCBHandler implements Runnable {
	/**
	 * Unbounded queue, so put in putData never blocks; it is filled by the caller's threads and
	 * drained only by run.
	 */
	private LinkedBlockingQueue<WCPCBEvent> callbackQueue = null;
	private static Logger logger = Logger.getLogger(WCPCBMetaHandler.class.getName());
	/**
	 * Volatile so a closeCBHandler call from another thread is seen by the run loop.
	 */
	private volatile boolean closed = false;
	private WCPClientConnPool connPool = null;
	/**
	 * Starts at 0, so the first pass of run always refreshes the stats.
	 */
	private long lastStatusUpdateTime = 0;
	
	public WCPCBMetaHandler(WCPClientConnPool connPool) {
		this.callbackQueue = new LinkedBlockingQueue<WCPCBEvent>();
		this.connPool = connPool;
	}
	
	/**
	 * Does nothing; run executes only on a thread that is given this object as a Runnable.
	 */
	public void start() {
	}
	
	/**
	 * A packet that is not a WCPPacket fails the cast; the event is dropped and the error is only
	 * logged.
	 */
	public void putData(String cluster, String ip, Object packet) {
		try {
			callbackQueue.put(new WCPCBEvent(cluster, ip, (WCPPacket) packet));
		} catch (Exception ex) {
			logger.log(Level.WARNING, "putData", ex);
			logger.info("[WCP][Exception - WCPCBMetaHandler]["+connPool.getContext()+"]["+cluster+"][Meta CallBack Queue Error]["+ex.getMessage()+"]");
		}
	}
	
	public void run() {
		// The loop ends only after closed is set, and at the earliest once the current poll wait
		// or execute call returns.
		while (!closed) {
			try {
				updateLiveStats();
				WCPCBEvent cbe = callbackQueue.poll(60000, TimeUnit.MILLISECONDS);
				if(cbe != null){
					execute(cbe);
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "While execute Meta",ex);
			}
		}
	}
	
    private void updateLiveStats() {
        try {
            // Throttles the refresh to once per 60 000 ms no matter how often run loops.
            if((System.currentTimeMillis() - lastStatusUpdateTime) >= 60000) {
                List<String> seedsList = connPool.getSeedList();
                for(int i = 0; i < seedsList.size(); i++) {
                    String ip = seedsList.get(i);
                    if(connPool.isAlive(ip)) {
                        long liveConnCount = connPool.getLiveConnCount();
                        long bqRatePerMin = connPool.getBqRatePerMin();
                        // Dividing by at least 1 avoids division by zero when no connection is
                        // live, e.g. 1200/4 = 300 per connection.
                        long currRatePerConn = bqRatePerMin/(liveConnCount > 0 ? liveConnCount : 1L);
                        connPool.setMaxRatePerConn(currRatePerConn);
                        long maxRatePerConn = connPool.getMaxRatePerConn();
                        
                        long optimalConnCount = 0;
                        
                        // If the pool reports a maximum of 0, optimalConnCount stays 0.
                        if(maxRatePerConn > 0) {                        
                            optimalConnCount = (long) Math.floor(((double)bqRatePerMin)/((double)maxRatePerConn));
                        }
                        
                        // The target may fall by at most one connection per refresh: with live=4,
                        // rate=1200, max=600, floor gives 2 but live-1=3 replaces it.
                        if(maxRatePerConn > currRatePerConn) {
                            long optimalLimit = liveConnCount - 1;
                            if((optimalConnCount > 0) && (optimalLimit > optimalConnCount)) {
                                optimalConnCount = optimalLimit;
                                logger.info("HB--> closing unnecessary connection. liveConnCount="+liveConnCount+" optimalConnCount="+optimalConnCount);
                            }
                        } else if(maxRatePerConn <= currRatePerConn) {
                            long optimalLimit = liveConnCount + 1;
                            if(optimalLimit < optimalConnCount) {
                                optimalConnCount = optimalLimit;
                            }
                        } else {
                            optimalConnCount = liveConnCount;
                        }                        
                        
                        // Seeds with no live connections produce no stats entry.
                        if(liveConnCount > 0) {
                            connPool.getStats().updateLiveStats(connPool.getPoolName(), ip, liveConnCount, optimalConnCount, bqRatePerMin, connPool.getLiveBQSize(), connPool.getResponseHandlerQueueSize(), 0, 0, 0, callbackQueue.size(),0);
                        }
                    }
                }
                // Updated only after all seeds are processed; if an exception occurs before this
                // line, the next loop pass tries again.
                lastStatusUpdateTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            logger.info("[Exception][WCPCBMetaHandler - updateLiveConnections]["+e.getMessage()+"]");
            logger.log(Level.WARNING, "While Update Live Connection", e);
        }
    }
	
	public void execute(WCPCBEvent cbe) {
		long execTime = System.currentTimeMillis();
		// Packets of any other type are ignored and get no timing record.
		if(cbe.getWCPPacket().getPacketType() == 3) {
			try {
				WCPSessionManager.processMetaPackets(connPool.getApiName(), connPool.getContext(), cbe.getSource(), cbe.getWCPPacket().getPayLoadType(), new String(cbe.getWCPPacket().getPayLoadData(),"UTF-8"));
			} catch(Exception e) {
				logger.info("[Exception][WCPCBMetaHandler - execute]["+e.getMessage()+"]");
				connPool.getStats().addWCPErrorStats("WCPCBMetaHandler-execute", connPool.getPoolName(), e.getMessage());
			} finally {
				// Runs in finally, so the time is recorded even when processing throws.
				connPool.getStats().addWCPHandlerProcessingTime(connPool.getPoolName(), null, "WCPCBMetaHandler", (System.currentTimeMillis() - execTime));
			}
		}
	}

	public int getActiveThreadsCount() {
		return 0;
	}
	
	public long getQueueSize() {
		return callbackQueue.size();
	}

	public int getMaxPoolSize() {
		return 0;
	}

	public int getCorePoolSize() {
		return 0;
	}

	/**
	 * run notices the flag only after its current poll or execute finishes.
	 */
	public void closeCBHandler() {
		this.closed = true;
		callbackQueue = null;
	}

	public void setCorePoolSize(int corePoolSize) {
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
	}

	public void setPoolSize(int corePoolSize, int maximumPoolSize) {
	}
}
