/*
 * Manages a client-side pool of connections to a set of seed addresses, or to one domain, creating
 * connections on demand and routing outgoing API packets to them. In NIO mode each packet is
 * handed to sendPacket for an address picked round-robin, falling back to any address with a live
 * connection. In blocking (BIO) mode every packet goes into one shared bounded queue that is
 * passed to each BIO connection's writer, and queue growth past maxDataPerConn triggers more
 * connections. Callback responses sit in per-address queues that are shared with the writers, and
 * the handlers started in initHandlers process incoming traffic. The constructor must run before
 * createConnection, because it builds the shared queues that createConnection wires into each
 * writer.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.components.net.callback.WCPCBMetaHandler;
import com.adventnet.wms.common.components.net.callback.WCPCBMetaHandlerV2;
import com.adventnet.wms.common.components.net.connection.WCPClientNetDataReader;
import com.adventnet.wms.common.components.net.connection.WCPClientNetDataWriter;
import com.adventnet.wms.common.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.adventnet.wms.common.grid.DistributionManager;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.WCPNIOLoadBalancer;
import com.zoho.wms.wcp.common.WCPNIOQueue;
import com.zoho.wms.wcp.common.callback.WCPCBNotifyHandler;
import com.zoho.wms.wcp.common.callback.WCPResponseHandler;
import com.zoho.wms.wcp.common.connection.WCPBIOClientConn;
import com.zoho.wms.wcp.common.connection.WCPConnection;
import com.zoho.wms.wcp.common.connection.WCPNIOClientConn;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataReader;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataWriter;
import com.zoho.wms.wcp.common.servlet.WCPFuture;
import com.zoho.wms.wcp.common.util.BIDirectionalMap;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;
import com.zoho.wms.wcp.common.wcputil.WCPPacketBase;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;
import com.zoho.wms.wcp.common.wcputil.WCPSessionIDGenerator;
import com.zoho.wms.wcp.common.wds.callback.WCPCBNotifyHandlerV2;
import com.zoho.wms.wcp.common.wds.callback.WCPResponseHandlerV2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps such as seedsMap, ipSidMap, sidConnMap, positionQueueMap and connRefusedIPS are not
 * declared here, so they come from the WCPConnPool base class and are shared with its code.
 */
public class WCPClientConnPool extends WCPConnPool {

    private static Logger logger = Logger.getLogger(WCPClientConnPool.class.getName());
    /**
     * Starts at -1, so the first call to setMaxRatePerConn with any non-negative value replaces
     * it; after that it only grows.
     */
    private long maxRatePerConn = -1;
    /**
     * Counts the packets queued in BIO mode since the last read; getBqStats reads it and resets it
     * to zero.
     */
    private AtomicLong bqRate;
    private ArrayList<String> domainSidList;
    /**
     * Created only when the pool is not NIO, so it stays null in NIO mode; ArrayBlockingQueue.add
     * throws IllegalStateException once ipQueueSize items are waiting.
     */
    private ArrayBlockingQueue<Object> dataQueueForBIO;
    /**
     * Holds one queue of callback response packets per address; the same queue object is handed to
     * every writer created for that address.
     */
    private Hashtable<String, LinkedBlockingQueue<Object>> cbResposeQueue;

    public WCPClientConnPool(WCPClientConnPoolConfig conf) throws Exception {
        super(conf);
        reqTimeOutListener = WCPReqTimeOutListener.TRACKER;
        isSSLBased = WCPConfManager.isSSLEnabled();
        // Multiplying before dividing keeps small thresholds from rounding to zero: a threshold of
        // 80 with a queue size of 1000 gives 80*1000/100 = 800, while 5 and 10 give 50/100 = 0.
        this.maxDataPerConn = conf.getNewConnThreshold() * conf.getIpQueueSize() / 100;
        this.bqRate = new AtomicLong();
        if (!isNIOClient) {
            this.dataQueueForBIO = new ArrayBlockingQueue<>(ipQueueSize);
        }
        cbResposeQueue = new Hashtable<>();
        domainSidList = new ArrayList<>();
        // ipList is a snapshot copy of the seed keys, and createConnections takes a fresh copy
        // each time it runs.
        seedsMap = new BIDirectionalMap();
        ipList = new ArrayList<>(seedsMap.keySet());
        // Keeps max at least min, so the NIO fill loop in createConnections, which runs until
        // minConnPerIp is reached, is not cut short by the maxConnPerIp cap in createConnection;
        // for example, min 3 and max 2 makes max 3.
        if (minConnPerIp > maxConnPerIp) {
            maxConnPerIp = minConnPerIp;
        }
        // Pools that are BIO and not domain-based open no connection here; their first connections
        // are created by sendApiPacket.
        if (isDomainBased || isNIOClient) {
            createConnections();
        }
        logger.info("[WCP - New WCPConnPool Created] poolname=" + poolName + " seedsMap=" + ipList + " context=" + context + " api=" + apiName + " prd=" + prd + " port=" + port + " domain=" + domain + " isDomainBased=" + isDomainBased);
    }

    @Override
    public void initHandlers() {

        // Both branches set isCVDependent to true; the flag only chooses between the V1 and V2
        // handler classes.
        if (isWDSEnabled) {
            isCVDependent = true;
            metaHandler = new WCPCBMetaHandlerV2(this);
        } else {
            isCVDependent = true;
            metaHandler = new WCPCBMetaHandler(this);
        }
        // The meta handler runs on its own thread, named after the pool, so the pool name shows up
        // in thread dumps.
        Thread metaHandlerThread = new Thread((Runnable) metaHandler);
        metaHandlerThread.setName("WCP/" + getPoolName() + "-CBMetaHandler");
        metaHandlerThread.start();
        if (isWDSEnabled) {
            callbackHandler = new WCPCBNotifyHandlerV2(this, conf.getIpQueueSize());
            callbackHandler.start();
            responseHandler = new WCPResponseHandlerV2(this, conf.getIpQueueSize());
            responseHandler.start();
            // The core and max pool sizes for the callback and response handlers are applied after
            // those handlers have been started.
            this.setCallBackHandlerPoolSize(conf.getCallBackCorePoolSize(), conf.getCallBackMaxPoolSize());
            this.setResponseHandlerPoolSize(conf.getResponseCorePoolSize(), conf.getResponseMaxPoolSize());
        } else {
            callbackHandler = new WCPCBNotifyHandler(this, conf.getIpQueueSize());
            callbackHandler.start();
            responseHandler = new WCPResponseHandler(this, conf.getIpQueueSize());
            responseHandler.start();
            this.setCallBackHandlerPoolSize(conf.getCallBackCorePoolSize(), conf.getCallBackMaxPoolSize());
            this.setResponseHandlerPoolSize(conf.getResponseCorePoolSize(), conf.getResponseMaxPoolSize());
        }
    }

    /**
     * Older variant of createConnections: in BIO mode it stops once minConnForConnPool addresses
     * have an entry, and it ignores exceptions per address without logging them.
     */
    @SuppressWarnings("unchecked")
    protected synchronized void oldCreateConnections() throws Exception {
        ipList = new ArrayList<>(seedsMap.keySet());

        if (!isDomainBased) {
            for (String ip : seedsMap.keySet()) {//No I18N
                try {
                    logger.info("HB--> trying to createConnection. poolName=" + poolName + " ip=" + ip);//NO I18N
                    // In BIO mode only addresses with no sid list are tried; in NIO mode each
                    // address gets one attempt per call, limited by the maxConnPerIp check in
                    // createConnection.
                    if ((ipSidMap.get(ip) == null || isNIOClient) && createConnection(ip)) {
                        if (!isNIOClient) {

                            if (ipSidMap.size() >= minConnForConnPool) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else {
            if (domainSidList.size() < conf.getMaxConnPerIp()) {
                createConnection(domain);
            }
        }

        setMaxConnPerIp(maxConnPerIp);
    }

    @SuppressWarnings("unchecked")
    protected synchronized void createConnections() throws Exception {
        ipList = new ArrayList<>(seedsMap.keySet());

        if (!isDomainBased) {
            loop:
            for (String ip : seedsMap.keySet()) {//No I18N
                try {
                    logger.info("HB--> trying to createConnection. poolName=" + poolName + " ip=" + ip);//NO I18N
                    if (isNIOClient) {
                        // NIO: fill each ip up to minConnPerIp connections
                        while (ipSidMap.get(ip) == null || ipSidMap.get(ip).size() < minConnPerIp) {
                            if (!createConnection(ip)) {
                                logger.log(Level.INFO, "Failed to create connection for ip={0}", ip);
                                continue loop;
                            }
                        }
                        // NIO skips the pool-size check below, so every seed address is filled.
                        continue;
                    } else if ((ipSidMap.get(ip) == null || ipSidMap.get(ip).isEmpty()) && !createConnection(ip)) {
                        logger.log(Level.INFO, "Failed to create BIO connection for ip={0}", ip);
                    }
                    // ipSidMap.size() counts addresses that have a sid list, including those whose
                    // attempt never reached a ready status; with a minimum of 2 and seeds A, B, C,
                    // the loop stops after A and B and leaves C untouched.
                    int totalConnections = ipSidMap.size();
                    if ((totalConnections) >= minConnForConnPool) {
                        break;
                    }

                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while createConnection to IP:{0} Ex:{1}", new Object[]{ip, e.getMessage()}); //No I18N
                }
            }
        } else {
            // The domain connection count in domainSidList is checked against the configured
            // maxConnPerIp, and at most one connection is added per call.
            if (domainSidList.size() < conf.getMaxConnPerIp()) {
                createConnection(domain);
            }
        }

        setMaxConnPerIp(maxConnPerIp);
    }

    /**
     * Validates the address, registers a new sid under it, wires a writer, builds the connection,
     * then polls its status for up to about 3 seconds; the connection is registered whether or not
     * it came up, and the return value says whether it did.
     */
    public synchronized boolean createConnection(String ip) throws Exception {
        boolean isConnectionMade = false;
        WCPConnection conn;
        ArrayList<String> sidList = null;
        if (!isDomainBased) {

            // The seed, cap and block checks apply only to pools that are not domain-based; domain
            // pools go straight to creating the connection.
            if (!seedsMap.containsKey(ip)) {
                logger.info("[WCP][createConnection] failed. Ip not available in seedsList. Ip=" + ip + " seedsList" + ipList);
                return false;
            }
            if (isNIOClient) {
                // NIO allows up to maxConnPerIp connections per address, while BIO below allows
                // only one sid list per address.
                if (ipSidMap.get(ip) != null && ipSidMap.get(ip).size() >= maxConnPerIp) {
                    logger.info("[WCP][createConnection] failed. Connections already present. Ip=" + ip + " connections present=" + ipSidMap.get(ip).size());
                    return false;
                }
            } else {
                if (ipSidMap.get(ip) != null) {
                    logger.info("[WCP][createConnection] failed. Connections already present. Ip=" + ip + " connections present=" + ipSidMap.get(ip).size());
                    return false;
                }
            }
            // connRefusedIPS maps an address to the time in milliseconds until which it is
            // blocked; an expired entry is removed so this attempt goes ahead.
            if (connRefusedIPS.containsKey(ip)) {
                long blockedUntil = connRefusedIPS.get(ip);
                if (System.currentTimeMillis() < blockedUntil) {
                    logger.info("[WCP][createConnection] Trying to connect blocked poolName=" + poolName + " ip=" + ip + ". remainingTime=" + (blockedUntil - System.currentTimeMillis()) + "ms");//NO I18N
                    return false;
                } else {
                    logger.info("[WCP][createConnection] unblocked poolName=" + poolName + " ip=" + ip);
                    connRefusedIPS.remove(ip);
                }
            }
        }
        // The first connection for an address creates its sid list, with room for maxConnPerIp
        // sids.
        if (ipSidMap.get(ip) == null) { //No I18N
            sidList = new ArrayList<>(maxConnPerIp);
            ipSidMap.put(ip, sidList);
        }
        try {
            String sid = WCPSessionIDGenerator.getSid();

            sidList = ipSidMap.get(ip);
            // The contains check keeps a sid from being listed twice for the same address.
            if (!sidList.contains(sid)) {
                sidList.add(sid);
            }
            ipSidMap.put(ip, sidList);
            // The response queue is made once per address and reused by later connections, so
            // packets already waiting in it are kept.
            if (!cbResposeQueue.containsKey(ip)) {
                cbResposeQueue.put(ip, new LinkedBlockingQueue<>());
            }
            String ipPosition = (String) seedsMap.get(ip);
            // A missing position is only logged; the method carries on with a null position key.
            if (ipPosition == null) {
                logger.warning("WCPUNKNOWN--> Error inside createConnection. poolName=" + poolName);
            }
            if (isNIOClient) {
                // Connections at the same position share one writer and one NIO queue; a later
                // connection only points the existing writer at this address's response queue.
                if (positionQueueMap.get(ipPosition) == null) {
                    WCPClientNetDataWriter netDataWriter = new WCPClientNetDataWriter(ipQueueSize, cbResposeQueue.get(ip));
                    positionQueueMap.put(ipPosition, netDataWriter);
                    WCPNIOQueue nioQueue = new WCPNIOQueue(WCPNIOLoadBalancer.getNIOLoadBalancer(nioContext), this, netDataWriter, ipPosition);
                    positionNIOQueueMap.put(ipPosition, nioQueue);
                    logger.log(Level.INFO, "WCP NIO-->NIOQueue Added, ip={0} position={1} poolName={2} sid={3}", new Object[]{ip, ipPosition, poolName, sid});
                } else {
                    WCPClientNetDataWriter netDataWriter = (WCPClientNetDataWriter) positionQueueMap.get(ipPosition);
                    netDataWriter.updateCBResponseQueue(cbResposeQueue.get(ip));
                }
                // The two 20 ms pauses around construction add about 40 ms to each NIO connection,
                // on top of the status wait below.
                Thread.sleep(20L);
                conn = new WCPNIOClientConn(prd, apiName, poolName, ip, sid, this, (WCPNetDataWriter) positionQueueMap.get(ipPosition), connectionCount.incrementAndGet(), new WCPClientNetDataReader(this, sid));
                Thread.sleep(20L);
            } else {
                // Each BIO connection gets a fresh writer over the shared dataQueueForBIO, and
                // that writer replaces the position's entry in positionQueueMap.
                WCPClientNetDataWriter netDataWriter = new WCPClientNetDataWriter(dataQueueForBIO, cbResposeQueue.get(ip));
                positionQueueMap.put(ipPosition, netDataWriter);
                conn = new WCPBIOClientConn(prd, apiName, poolName, ip, sid, this, (WCPNetDataWriter) positionQueueMap.get(ipPosition), connectionCount.incrementAndGet(), new WCPClientNetDataReader(this, sid));
            }
            // Worst case is 30 × 100 ms, about 3 seconds; only status values 1 and 2 count as
            // made.
            for (int i = 0; i < 30; i++) { //polls up to 30 times, 100 ms apart
                int connStatus = conn.getConnectionStatus();
                if (connStatus == 1 || connStatus == 2) {
                    isConnectionMade = true;
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.log(Level.INFO, "InterruptedException While retrying for conn creation poolname : {0} ip : {1}", new Object[]{poolName, ip});
                    // With the interrupt flag set again, each later Thread.sleep throws at once,
                    // so the remaining polls run without waiting.
                    Thread.currentThread().interrupt();
                }
            }
            if (isDomainBased) {
                domainSidList.add(sid);
            }
            // The connection is registered even when its status never became ready, so later
            // liveness checks see it and test isAlive.
            sidConnMap.put(sid, conn);
            logger.info("HB--> ConnectionCreated. poolName=" + poolName + " ip=" + ip + " connectionCount=" + sidConnMap.size());
        } catch (Exception ex) {
            // The failure is recorded in the error stats and logged, then rethrown to the caller;
            // the sid added above stays in the address's list.
            wcpStats.addWCPErrorStats("WCPBIOClientConn.creation", poolName, ex.getMessage());
            logger.log(Level.SEVERE, "WCPERR--> Error while creating connection ip=" + ip + " poolanme=" + poolName, ex);
            throw ex;
        }
        return isConnectionMade;
    }

    /**
     * Queues a callback response for an address and wakes the sender: in NIO mode the NIO queue
     * for the address's position is signalled, and the write thread of the address's first
     * connection is interrupted.
     */
    public boolean sendCBResponsePacket(Object packet, String ip) {

        // A null address queues nothing and returns false; any other address returns true once the
        // packet is queued.
        if (ip == null) {
            return false;
        } else {
            if (!cbResposeQueue.containsKey(ip)) {
                cbResposeQueue.put(ip, new LinkedBlockingQueue<>());
            }
            cbResposeQueue.get(ip).add(packet);
            if (isNIOClient) {
                positionNIOQueueMap.get(seedsMap.get(ip)).addQueue();
            }
            if (ipSidMap.containsKey(ip)) {
                // Only the first registered connection for the address is woken.
                String sid = ipSidMap.get(ip).get(0);
                if (sidConnMap.containsKey(sid)) {
                    sidConnMap.get(sid).interruptWriteThread();
                }
            }
            return true;
        }

    }

    /**
     * Returns the addresses that are keys in the map but not in newSeeds; for keys A, B, C and
     * seeds B, D the result is [A, C]. It works on a copy, so the map is unchanged.
     */
    private List<String> getRemovedIpsList(List<String> newSeeds, Hashtable<String, String> ipSidMap) {
        List<String> removedIpsList = new ArrayList<>(ipSidMap.keySet());
        removedIpsList.removeAll(newSeeds);

        return removedIpsList;
    }

    public void processWCPMetaData(String ip, WCPPacketBase packet) {
        try {
            // Null packets and packets of type 1 are skipped; any other packet goes to the meta
            // handler, and errors are counted and logged but not rethrown.
            if (packet != null && packet.getPacketType() != 1) {
                metaHandler.putData(poolName, ip, packet);
            }
        } catch (Exception ex) {
            wcpStats.addWCPErrorStats("processWCPMetaData", poolName, ex.getMessage());
            logger.log(Level.WARNING, "WCPWARN--> processWCPMetaData poolName=" + poolName + " ip=" + ip, ex);
        }
    }

    public void processNotifyPackets(String context, String source, String ip, String data) throws Exception {
        WCPSessionManager.processNotifyPackets(context, source, ip, data);
    }

    public void processNotifyPackets(String context, String source, String ip, WByteBuffer data) throws Exception {
        WCPSessionManager.processNotifyPackets(context, source, ip, data);
    }

    @SuppressWarnings("unchecked")
    public boolean sendApiPacket(WCPPacket packet) throws Exception {
        
        // The seed list is refreshed only when it is empty, and only once per call.
        if (!isDomainBased && CommonUtil.isEmpty(seedsMap)) {
            refreshSeedsList();

            if (CommonUtil.isEmpty(seedsMap)) {
                wcpStats.addWCPErrorStats("SendPacket-Failed", poolName, "SeedsEmpty");
                return false;
            }
        }

        // The first packet sent with no registered connection creates the connections itself,
        // which blocks the caller for the connection wait.
        if (sidConnMap.size() == 0) {
            logger.info("sendApiPacketHB--> first connection creation. poolName=" + poolName);
            createConnections();
        }
        // Round-robin over the seeds: when the counter reaches seedsCount it wraps to 0, so with 3
        // seeds a counter of 3 selects index 0.
        int index = lb_rr_index.incrementAndGet();
        if (isNIOClient) {
            if (index >= seedsCount) {
                index = 0;
                lb_rr_index.set(0);
            }
            for (String sid : ipSidMap.get(ipList.get(index))) {
                if (sidConnMap.containsKey(sid) && sidConnMap.get(sid).isAlive()) {
                    packet.setQueueInTime(System.currentTimeMillis());
                    return sendPacket(packet, ipList.get(index));
                }
            }
            // If the chosen address has no live connection, the packet goes to the first address
            // in ipList that has one.
            for (String ip : ipList) {
                for (String sid : ipSidMap.get(ip)) {
                    if (sidConnMap.containsKey(sid) && sidConnMap.get(sid).isAlive()) {
                        packet.setQueueInTime(System.currentTimeMillis());
                        return sendPacket(packet, ip);
                    }
                }
            }
            // When no connection is alive anywhere, the packet is still handed to sendPacket for
            // the round-robin address rather than rejected.
            packet.setQueueInTime(System.currentTimeMillis());
            return sendPacket(packet, ipList.get(index));
        } else {
            packet.setQueueInTime(System.currentTimeMillis());
            // In BIO mode no connection is chosen here; the packet waits in the shared queue for
            // the writers.
            dataQueueForBIO.add(packet);
            setBqStats();
            // With maxDataPerConn at 800, the 801st waiting packet triggers createConnections,
            // which in BIO mode only opens connections for addresses that have none.
            if (dataQueueForBIO.size() > maxDataPerConn) {
                logger.info("HB--> creating additional BIO connection. queueSize reached maxDataPerConn. queueSize=" + dataQueueForBIO.size() + " poolName=" + poolName + "  ipSidMap=" + ipSidMap + " sidConnMapSize= " + sidConnMap);//NO I18N
                createConnections();
            }
        }
        return true;
    }
    @SuppressWarnings("unchecked")
    public boolean sendApiPacket(WCPPacketV2 packet) throws Exception {
        if (!isDomainBased && CommonUtil.isEmpty(seedsMap)) {
            refreshSeedsList();

            if (CommonUtil.isEmpty(seedsMap)) {
                wcpStats.addWCPErrorStats("SendPacket-Failed", poolName, "SeedsEmpty");
                return false;
            }
        }

        if (sidConnMap.size() == 0) {
            logger.info("sendApiPacketHB--> first connection creation. poolName=" + poolName);
            createConnections();
        }
        int index = lb_rr_index.incrementAndGet();
        if (isNIOClient) {
            if (index >= seedsCount) {
                index = 0;
                lb_rr_index.set(0);
            }
            for (String sid : ipSidMap.get(ipList.get(index))) {
                if (sidConnMap.containsKey(sid) && sidConnMap.get(sid).isAlive()) {
                    packet.setQueueInTime(System.currentTimeMillis());
                    return sendPacket(packet, ipList.get(index));
                }
            }
            for (String ip : ipList) {
                for (String sid : ipSidMap.get(ip)) {
                    if (sidConnMap.containsKey(sid) && sidConnMap.get(sid).isAlive()) {
                        packet.setQueueInTime(System.currentTimeMillis());
                        return sendPacket(packet, ip);
                    }
                }
            }
            packet.setQueueInTime(System.currentTimeMillis());
            return sendPacket(packet, ipList.get(index));
        } else {
            packet.setQueueInTime(System.currentTimeMillis());
            dataQueueForBIO.add(packet);
            setBqStats();
            if (dataQueueForBIO.size() > maxDataPerConn) {
                logger.info("HB--> creating additional BIO connection. queueSize reached maxDataPerConn. queueSize=" + dataQueueForBIO.size() + " poolName=" + poolName + "  ipSidMap=" + ipSidMap + " sidConnMapSize= " + sidConnMap);//NO I18N
                createConnections();
            }
        }
        return true;
    }

    public String getPrd() {
        return prd;
    }

    public String getApiName() {
        return apiName;
    }

    /**
     * Returns the current ipList object; createConnections replaces that list with a new one, so a
     * caller's reference can go stale.
     */
    public List<String> getSeedList() {
        return ipList;
    }

    private void setBqStats() {
        try {
            bqRate.incrementAndGet();
        } catch (Exception e) {
            logger.log(Level.FINE, "setBqStats", e);
        }
    }

    /**
     * Read-and-reset: each call returns the number of packets queued since the previous call and
     * starts the count again from zero.
     */
    private long getBqStats() {
        try {
            return bqRate.getAndSet(0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The value covers the time since the last call, so it is a per-minute figure only if this is
     * called once a minute.
     */
    public long getBqRatePerMin() {
        return getBqStats();
    }

    /**
     * In BIO mode this is the size of the shared queue, or 0 if there is none; in NIO mode it is
     * the sum of every position writer's size.
     */
    public long getLiveBQSize() {
        int qSize = 0;
        if (!isNIOClient) {
            if (dataQueueForBIO != null) {
                return dataQueueForBIO.size();
            }
            return 0;
        }
        for (String position : positionQueueMap.keySet()) {
            qSize += positionQueueMap.get(position).size();
        }
        return qSize;
    }

    /**
     * Returns a new table of current queue sizes by address, which is empty when there are no
     * queues.
     */
    public Hashtable<String, Integer> getResponseQueueSize() {
        Hashtable<String, Integer> ht = new Hashtable<String, Integer>();
        if (cbResposeQueue != null) {
            for (String ip : cbResposeQueue.keySet()) {
                ht.put(ip, cbResposeQueue.get(ip).size());
            }
            return ht;
        } else {
            return ht;
        }
    }

    public long getLiveConnCount() {
        return sidConnMap.size();
    }

    public void setMaxRatePerConn(long maxData) {
        // Keeps the largest value seen: with 500 stored, passing 300 leaves 500.
        maxRatePerConn = Math.max(maxData, maxRatePerConn);
    }

    public long getMaxRatePerConn() {
        return maxRatePerConn;
    }

    /**
     * Unknown request ids are ignored, and any exception is swallowed.
     */
    public void setRemoteip(String reqId, String remoteIp) {
        try {
            if (wcpRequestMap.containsKey(reqId)) {
                wcpRequestMap.get(reqId).getRequest().setRemoteIp(remoteIp);
            }
        } catch (Exception e) {

        }
    }

    /**
     * True if any registered connection is alive; the loop keeps running, but the result stays
     * true once set.
     */
    public boolean hasConnections() {
        boolean hasConnections = false;
        if (!CommonUtil.isEmpty(sidConnMap)) {
            for (String sid : sidConnMap.keySet()) {
                hasConnections = hasConnections || sidConnMap.get(sid).isAlive();
            }
        }

        return hasConnections;
    }

    /**
     * Same test as hasConnections, limited to the sids registered for one address.
     */
    public boolean hasAliveConnection(String ip) {
        boolean hasConnections = false;
        if (!CommonUtil.isEmpty(ipSidMap)) {
            if (!CommonUtil.isEmpty(ipSidMap.get(ip))) {
                for (String sid : ipSidMap.get(ip)) {
                    if (sidConnMap.containsKey(sid)) {
                        hasConnections = hasConnections || sidConnMap.get(sid).isAlive();
                    }
                }
            }
        }

        return hasConnections;
    }

    /**
     * Counts registered connections, alive or not, and locks on sidConnMap while reading its size.
     */
    public boolean isLastConnection() {
        synchronized (sidConnMap) {
            return sidConnMap.size() == 1;
        }
    }

    public int getAliveConnCount() {
        int aliveConn = 0;
        if (!CommonUtil.isEmpty(sidConnMap)) {
            for (String sid : sidConnMap.keySet()) {
                if (sidConnMap.get(sid).isAlive()) {
                    aliveConn++;
                }
            }
        }

        return aliveConn;
    }

    /**
     * Unlike hasAliveConnection, this does not check for an empty or null sid list before
     * iterating.
     */
    public boolean isAlive(String remoteIp) {
        boolean isAlive = false;
        if (ipSidMap.containsKey(remoteIp)) {
            for (String sid : ipSidMap.get(remoteIp)) {
                isAlive = isAlive || (sidConnMap.containsKey(sid) && sidConnMap.get(sid).isAlive());
            }

        }
        return isAlive;
    }

    /**
     * Returns the first alive connection in the map's iteration order, or null when none is alive.
     */
    protected WCPConnection getRandomConnection() {
        if (!sidConnMap.isEmpty()) {
            for (String sid : sidConnMap.keySet()) {
                if (sidConnMap.get(sid).isAlive()) {
                    return sidConnMap.get(sid);
                }
            }
        }
        return null;
    }

    public String getAccessToken() {
        return WCPConfManager.getAccessToken(apiName, isCustomAuth);
    }

    public void updateAccessToken() {
        WCPConfManager.updateAccessToken(apiName);
    }

    public String getServingMode() {
        return WCPAPIDispatcher.getServingMode(apiName);
    }

    @Override
    protected void returnErrorMsg(String context, String poolName, int dataType, String data, String errorMessage) {
        WCPSessionManager.returnErrorMsg(apiName, context, poolName, dataType, data, errorMessage);
    }

    @Override
    protected WCPNetDataReader getNetDataReader(WCPNetDataWriter netDataWriter, String sid) {
        return new WCPClientNetDataReader(this, sid);
    }

    @Override
    public String getParamString() {
        return null;
    }

    @Override
    public Hashtable getURLHeaders() {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("x-wcp-new-enc", WCPAdminUtil.isNewEncryptionEnabled());
        headers.put("x-wcp-is-nio", isNIOClient + "");
        return headers;
    }

    public String getClusterVersion(String clusterName) {
        // The version is looked up by this pool's apiName.
        return DistributionManager.getClusterVersion(apiName);
    }
    /**
     * Closes every registered connection and then shuts down the meta, response and callback
     * handlers; an exception from any close skips the rest.
     */
    public void closeAllConnection() throws Exception
    {
        int count = 0;
        // It iterates over a copy of the values, so changes to sidConnMap while connections close
        // do not affect the loop.
        ArrayList<WCPConnection> connList = new ArrayList<>(sidConnMap.values());
        for(WCPConnection conn : connList)
        {
            conn.close();
            count++;
        }
        metaHandler.closeCBHandler();
        responseHandler.closeCBHandler();
        callbackHandler.closeCBHandler();   
        logger.info("[WCP][WCPClientConnPool Closed All connection of][PoolName="+poolName+"][Count="+count+"]"); 
    }

}
