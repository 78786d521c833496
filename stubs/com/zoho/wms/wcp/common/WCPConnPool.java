/*
 * Stand-in for WCPConnPool of the com.zoho.wms WCP library, which can't be had: a pool of WCP connections
 * to the seeds (ip -> position) of an api. It keeps the connections and the queues of each position, sends
 * packets and requests on them, and hands what comes back to its handlers: requests get a future that the
 * response completes, or the request time-out tracker invalidates.
 */
package com.zoho.wms.wcp.common;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.VariableTimeOutListener;
import com.zoho.wms.util.v1.bbpool.MemPoolAllocator;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.util.v1.wds.WMap;
import com.zoho.wms.wcp.common.callback.WCPCBHandler;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.connection.WCPConnection;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataReader;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataWriter;
import com.zoho.wms.wcp.common.servlet.WCPFuture;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.util.BIDirectionalMap;
import com.zoho.wms.wcp.common.util.WCPUIDGenerator;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;
import com.zoho.wms.wcp.common.wcputil.WCPPacketizer;
import com.zoho.wms.wcp.common.wds.servlet.WCPFutureV2;
import com.zoho.wms.wcp.common.wds.servlet.WCPRequestV2;
import com.zoho.wms.wcp.common.wds.servlet.WCPResponseV2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WCPConnPool {

    private static final Logger LOGGER = Logger.getLogger(WCPConnPool.class.getName());

    protected WCPConnectionPoolConfig conf;
    protected VariableTimeOutListener reqTimeOutListener;
    protected boolean isSSLBased = false;
    protected boolean isNIOClient;
    protected boolean isDomainBased;
    protected boolean isWDSEnabled;
    protected boolean isCVDependent = false;
    protected boolean isCustomAuth = false;
    protected int maxDataPerConn;
    protected int maxDataAddRetryCount = 3;
    protected int ipQueueSize;
    protected int minConnPerIp;
    protected int maxConnPerIp;
    protected int minConnForConnPool = 1;
    protected int seedsCount = 0;
    protected int port;
    protected BIDirectionalMap<String, String> seedsMap = new BIDirectionalMap<>();
    protected List<String> ipList = new ArrayList<>();
    protected String poolName;
    protected String context;
    protected String apiName;
    protected String prd;
    protected String domain;
    protected String nioContext;
    protected Hashtable<String, ArrayList<String>> ipSidMap = new Hashtable<>();
    protected Hashtable<String, Long> connRefusedIPS = new Hashtable<>();
    protected Hashtable<String, WCPNetDataWriter> positionQueueMap = new Hashtable<>();
    protected Hashtable<String, WCPNIOQueue> positionNIOQueueMap = new Hashtable<>();
    protected Hashtable<String, WCPConnection> sidConnMap = new Hashtable<>();
    protected AtomicInteger connectionCount = new AtomicInteger();
    protected AtomicInteger lb_rr_index = new AtomicInteger();
    protected WCPCommonStats wcpStats;
    protected Hashtable<String, WCPFuture> wcpRequestMap = new Hashtable<>();
    protected Hashtable<String, WCPFutureV2> wcpRequestMapV2 = new Hashtable<>();
    protected WCPCBHandler metaHandler;
    protected WCPCBHandler callbackHandler;
    protected WCPCBHandler responseHandler;
    private final Hashtable<String, String> requestTrackerIds = new Hashtable<>();

    protected WCPConnPool(WCPConnectionPoolConfig conf) {
        this.conf = conf;
        this.poolName = conf.getPoolName();
        this.context = conf.getContext();
        this.apiName = conf.getApiName();
        this.prd = conf.getPrd();
        this.isNIOClient = conf.isNIOClient;
        this.isDomainBased = conf.isDomainBased();
        this.isWDSEnabled = conf.isWDSEnabled();
        this.ipQueueSize = conf.getIpQueueSize();
        this.minConnPerIp = conf.minConnPerIp;
        this.maxConnPerIp = conf.getMaxConnPerIp();
        this.port = conf.getPort();
        this.nioContext = conf.nioContext;
        this.wcpStats = conf.wcpStats;
        initHandlers();
    }

    public abstract void initHandlers();

    protected abstract void returnErrorMsg(String context, String poolName, int dataType, String data, String errorMessage);

    protected abstract WCPNetDataReader getNetDataReader(WCPNetDataWriter netDataWriter, String sid);

    public abstract String getParamString();

    public abstract Hashtable getURLHeaders();

    protected abstract void createConnections() throws Exception;

    public abstract boolean createConnection(String ip) throws Exception;

    public abstract boolean sendApiPacket(WCPPacket packet) throws Exception;

    public abstract boolean sendApiPacket(WCPPacketV2 packet) throws Exception;

    public abstract void processNotifyPackets(String context, String source, String ip, String data) throws Exception;

    public abstract void processNotifyPackets(String context, String source, String ip, WByteBuffer data) throws Exception;

    public abstract String getAccessToken();

    public abstract String getServingMode();

    public abstract String getClusterVersion(String clusterName);

    public String getPoolName() {
        return poolName;
    }

    public String getContext() {
        return context;
    }

    public String getApiName() {
        return apiName;
    }

    public String getPrd() {
        return prd;
    }

    public int getPort() {
        return port;
    }

    public boolean isSSLBased() {
        return isSSLBased;
    }

    public boolean isNIOClient() {
        return isNIOClient;
    }

    public boolean isWDSEnabled() {
        return isWDSEnabled;
    }

    public boolean isDomainBased() {
        return isDomainBased;
    }

    public WCPConnectionPoolConfig getConnPoolConfig() {
        return conf;
    }

    public WCPCommonStats getStats() {
        return wcpStats;
    }

    /**
     * Takes a new seeds list: connections to ips no longer in it are closed, and connections are made.
     */
    public synchronized void manageConnections(BIDirectionalMap<String, String> seeds) throws Exception {
        for (String ip : new ArrayList<>(ipSidMap.keySet())) {
            if (!seeds.containsKey(ip)) {
                for (String sid : new ArrayList<>(ipSidMap.get(ip))) {
                    WCPConnection conn = sidConnMap.get(sid);
                    if (conn != null) {
                        conn.close();
                    }
                }
                ipSidMap.remove(ip);
            }
        }
        BIDirectionalMap<String, String> newSeeds = new BIDirectionalMap<>();
        newSeeds.putAll(seeds);
        seedsMap = newSeeds;
        seedsCount = seedsMap.size();
        ipList = new ArrayList<>(seedsMap.keySet());
        createConnections();
    }

    /** The seeds come through manageConnections; a pool that can fetch them itself overrides this. */
    public void refreshSeedsList() {
    }

    public void setMaxConnPerIp(int maxConnPerIp) {
        this.maxConnPerIp = maxConnPerIp;
    }

    public void setMaxDataPerConn(int maxDataPerConn) {
        this.maxDataPerConn = maxDataPerConn;
    }

    public void setMaxDataAddRetryCount(int maxDataAddRetryCount) {
        this.maxDataAddRetryCount = maxDataAddRetryCount;
    }

    public void setCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
        callbackHandler.setPoolSize(corePoolSize, maximumPoolSize);
    }

    public void setResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
        responseHandler.setPoolSize(corePoolSize, maximumPoolSize);
    }

    /** Queues a packet to the position of the ip; false when the ip is not a seed. */
    public boolean sendPacket(WCPPacket packet, String ip) {
        return queue(packet, ip);
    }

    public boolean sendPacket(WCPPacketV2 packet, String ip) {
        return queue(packet, ip);
    }

    private boolean queue(Object packet, String ip) {
        String position = seedsMap.get(ip);
        WCPNetDataWriter writer = position == null ? null : positionQueueMap.get(position);
        if (writer == null) {
            return false;
        }
        writer.add(packet);
        if (isNIOClient) {
            positionNIOQueueMap.get(position).addQueue();
        }
        return true;
    }

    /** An alive connection to the ip at the position, or null. */
    public WCPConnection getAliveConnectionAt(String position) {
        List<String> sids = ipSidMap.get(seedsMap.getKey(position));
        if (sids != null) {
            for (String sid : new ArrayList<>(sids)) {
                WCPConnection conn = sidConnMap.get(sid);
                if (conn != null && conn.isAlive()) {
                    return conn;
                }
            }
        }
        return null;
    }

    /** A connection closed: it leaves the pool. */
    public void connectionClosed(String ip, String sid) {
        sidConnMap.remove(sid);
        List<String> sids = ipSidMap.get(ip);
        if (sids != null) {
            sids.remove(sid);
            if (sids.isEmpty()) {
                ipSidMap.remove(ip);
            }
        }
    }

    /** A packet could not be sent: a data packet goes back to the listener of the context. */
    public void onSendFailure(Object packet, String reason) {
        if (packet instanceof WCPPacket && ((WCPPacket) packet).getPacketType() == 1) {
            WCPPacket data = (WCPPacket) packet;
            returnErrorMsg(context, poolName, data.getPayLoadType(), new String(data.getPayLoadData(), StandardCharsets.UTF_8), reason);
        }
    }

    public WCPFuture sendRequest(WCPRequest req, WCPResponseCBListener listener, boolean isForwardRequest, Hashtable<String, String> header) throws Exception {
        return sendRequest(req, listener, null, isForwardRequest, header);
    }

    /**
     * Sends a request (packet type 7, with its reqid header) to the ip, or to any seed when the ip is null.
     */
    public WCPFuture sendRequest(WCPRequest req, WCPResponseCBListener listener, String ip, boolean isForwardRequest, Hashtable<String, String> header) throws Exception {
        String reqId = Long.toString(WCPUIDGenerator.getUniqueId());
        WCPFuture future = new WCPFuture(req, listener);
        wcpRequestMap.put(reqId, future);
        track(reqId);
        Hashtable<String, String> packetHeader = header == null ? new Hashtable<>() : header;
        packetHeader.put("reqid", reqId);
        WCPPacket packet = WCPPacketizer.getPacketFromData(-1L, 7, 0L, packetHeader, 0, HttpDataWraper.getString(req.getTable()));
        if (!(ip != null ? sendPacket(packet, ip) : sendApiPacket(packet))) {
            wcpRequestMap.remove(reqId);
            untrack(reqId);
            throw new Exception("Unable to send request. poolName=" + poolName + " ip=" + ip);
        }
        return future;
    }

    public WCPFutureV2 sendRequest(WCPRequestV2 req, WCPResponseCBListener listener, String ip, boolean isForwardRequest, WMap header) throws Exception {
        String reqId = Long.toString(WCPUIDGenerator.getUniqueId());
        WCPFutureV2 future = new WCPFutureV2(req, listener);
        wcpRequestMapV2.put(reqId, future);
        track(reqId);
        WMap packetHeader = header == null ? new WMap() : header;
        packetHeader.put("reqid", reqId);
        WCPPacketV2 packet = WCPPacketizer.getPacketFromData(-1L, 7, packetHeader, 0, req.getMap().getByteBuff(MemPoolAllocator.getWCPPool()));
        if (!(ip != null ? sendPacket(packet, ip) : sendApiPacket(packet))) {
            wcpRequestMapV2.remove(reqId);
            untrack(reqId);
            throw new Exception("Unable to send request. poolName=" + poolName + " ip=" + ip);
        }
        return future;
    }

    private void track(String reqId) {
        long expiry = System.currentTimeMillis() + WCPConfManager.getRequestTimeOutInMillis();
        String id = poolName + "@" + reqId + "@" + expiry;
        requestTrackerIds.put(reqId, id);
        reqTimeOutListener.touch(expiry, id);
    }

    private void untrack(String reqId) {
        String id = requestTrackerIds.remove(reqId);
        if (id != null) {
            reqTimeOutListener.remove(Long.parseLong(id.substring(id.lastIndexOf('@') + 1)), id);
        }
    }

    public void receiveResponse(String reqId, WCPPacket packet) {
        responseHandler.putData(poolName, null, packet);
    }

    public void receiveResponse(String reqId, WCPPacketV2 packet) {
        responseHandler.putData(poolName, null, packet);
    }

    /** Completes the request the response packet answers. */
    public void processResponse(WCPPacket packet) {
        String reqId = packet.getHeader("reqid");
        WCPFuture future = reqId == null ? null : wcpRequestMap.remove(reqId);
        if (future == null) {
            LOGGER.log(Level.INFO, "WCP response of an unknown or expired request. poolName={0} reqid={1}", new Object[]{poolName, reqId});
            return;
        }
        untrack(reqId);
        future.complete(WCPResponse.parse(reqId, new String(packet.getPayLoadData(), StandardCharsets.UTF_8)));
    }

    public void processResponse(WCPPacketV2 packet) {
        String reqId = packet.getHeader("reqid");
        WCPFutureV2 future = reqId == null ? null : wcpRequestMapV2.remove(reqId);
        if (future == null) {
            LOGGER.log(Level.INFO, "WCP response of an unknown or expired request. poolName={0} reqid={1}", new Object[]{poolName, reqId});
            return;
        }
        untrack(reqId);
        future.complete(WCPResponseV2.parse(reqId, packet.getPayLoadData()));
    }

    public void processWCPNotifyData(String ip, WCPPacket packet) {
        callbackHandler.putData(poolName, ip, packet);
    }

    public void processWCPNotifyData(String ip, WCPPacketV2 packet) {
        callbackHandler.putData(poolName, ip, packet);
    }

    /** The request was not answered in time: its future and listener hear of it. */
    public void invalidateWCPRequest(String reqId) {
        requestTrackerIds.remove(reqId);
        WCPFuture future = wcpRequestMap.remove(reqId);
        if (future != null) {
            wcpStats.addWCPRequestTimeout(poolName, future.getRequest().getRemoteIp(), future.getRequest().getURI(), "false", "timeout");
            future.timeout();
        }
    }

    public void invalidateWCPRequestV2(String reqId) {
        requestTrackerIds.remove(reqId);
        WCPFutureV2 future = wcpRequestMapV2.remove(reqId);
        if (future != null) {
            wcpStats.addWCPRequestTimeout(poolName, null, future.getRequest().getURI().getString(), "false", "timeout");
            future.timeout();
        }
    }

    public boolean isValidRequest(String reqId) {
        return wcpRequestMap.containsKey(reqId) || wcpRequestMapV2.containsKey(reqId);
    }

    public long getResponseHandlerQueueSize() {
        return responseHandler.getQueueSize();
    }

    public int getPendingResponses() {
        return wcpRequestMap.size() + wcpRequestMapV2.size();
    }
}
