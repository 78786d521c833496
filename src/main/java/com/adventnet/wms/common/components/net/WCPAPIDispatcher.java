/*
 * Static front end for a WCP client: it does one-time setup, builds NIO contexts and named
 * connection pools, and sends data packets and requests through those pools. Pools live in a
 * shared Hashtable keyed by pool name. Every send looks up its pool, validates the input, builds a
 * packet and hands it over, and may target one server picked from a routing key. Server seed lists
 * are cached per api name and pushed to each pool of that api. Callers must run initialize()
 * before the rest; NIO pools also need initNIOConf() and createNIOContext() before
 * createWCPConnPool(). Request ids of the form pool@id@expiry can be checked for validity and
 * invalidated, and pools can be switched between NIO and non-NIO clients while the old pool
 * drains.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.ContextManager;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.wmsstats.http.NioApiStatsHandler;
import com.zoho.wms.util.v1.bbpool.MemPoolAllocator;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.util.v1.wds.BBDataStructure;
import com.zoho.wms.util.v1.wds.WMap;
import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.WCPNIOLoadBalancer;
import com.zoho.wms.wcp.common.callback.WCPCBListener;
import com.zoho.wms.wcp.common.callback.WCPMetaListener;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.exception.WCPException;
import com.zoho.wms.wcp.common.servlet.WCPFuture;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;
import com.zoho.wms.wcp.common.util.BIDirectionalMap;
import com.zoho.wms.wcp.common.util.WCPUIDGenerator;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;
import com.zoho.wms.wcp.common.wcputil.WCPPacketizer;
import com.zoho.wms.wcp.common.wcputil.WCPUtil;
import com.zoho.wms.wcp.common.wds.servlet.WCPFutureV2;
import com.zoho.wms.wcp.common.wds.servlet.WCPRequestV2;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPAPIDispatcher
{
    private static final Logger LOGGER = Logger.getLogger(WCPAPIDispatcher.class.getName());
    
    /**
     * Set to true only at the end of a successful initialize(); the create and send methods refuse
     * to work while it is false.
     */
    private static boolean initialized = false;
    
    /**
     * Pool name to live pool. The map is null until initialize() succeeds, so every lookup below
     * that does not guard against null needs initialize() to have run first.
     */
    private static Hashtable<String, WCPClientConnPool> connPoolMap;
    /**
     * Api name to serving mode, filled only through setServingMode(); getServingMode() falls back
     * to a system property for apis that are not in it.
     */
    private static Hashtable<String, String> servingModeMap;
    /**
     * Serializes createWCPConnPool() so that two threads cannot both build and register a pool
     * under the same name.
     */
    private static ReentrantLock connPoolLock = new ReentrantLock();
    
    /**
     * Proxy settings are read only inside createWCPConnPool(), so changing them affects only pools
     * created afterwards.
     */
    private static boolean isProxyEnabled = false;
    private static String proxyHost = null;
    private static int proxyPort = -1;
    private static Proxy proxy = null;
    
    /**
     * Guards initNIOConf() so the selector pools and SSL client manager are set up once.
     */
    private static boolean isNIOConfInitialized = false;
    /**
     * Names of the contexts registered by createNIOContext(); updateNIOThreads() and
     * isValidNIOContext() accept only these.
     */
    protected static Set<String> nioContextList;
    /**
     * Api name to its latest seed map, kept so that pools created later for the same api reuse the
     * seeds instead of fetching them again.
     */
    private static Hashtable<String, BIDirectionalMap<String, String>> apiSeedsMap;
    /**
     * Holds pools replaced by switchConnPoolType() until removeIfCompleted() finds them drained
     * and closes them.
     */
    private static Hashtable<String, WCPClientConnPool> switchedConnPoolMap = new Hashtable<>();
    
    /**
     * Synchronized and idempotent: a second call only logs and returns true. If the session
     * manager fails, the method returns false with initialized still false, so a later call runs
     * every step again. The maps are created last, so until this returns true every method that
     * reads connPoolMap fails.
     */
    public static synchronized boolean initialize() {
        
        if (initialized) {
            LOGGER.warning("[WCP] WCPApiDispatcher already initialised prd");
            return true;
            
        }
        // Any exception from the UID generator setup is swallowed, so initialization carries on
        // without it.
        try {
            WCPUIDGenerator.initialize(100L, 2L);
        } catch (Exception e) {
        }
        
        // The stats key definitions are loaded before the session manager and pools, so stats
        // recorded from this point on already have their keys defined.
        initInfluxStatsConf();        
        
        if(!WCPSessionManager.initialize()){
            return false;
        }
        
        WCPAdminUtil.initialize();
        
        WCPConfManager.initialize();
        
        new SessionMonitor().start();
        
        connPoolMap = new Hashtable<>();
        servingModeMap = new Hashtable<>();
        apiSeedsMap = new Hashtable<>();
        nioContextList = new HashSet<>();
        initialized = true;
        LOGGER.info("[WCPAPIDispatcher - Initialized!!]");
        return initialized;
    }
    
    public static boolean setServingMode(String apiName, String servingMode){
        
        if(WCPUtil.isValidServingMode(servingMode) && apiName != null){
            LOGGER.info("HB--> setServingMode. apiName="+apiName+" servingMode="+servingMode);
            servingModeMap.put(apiName, servingMode);
            return true;
        }
        
        LOGGER.severe("Invalid apiName or servingMode. apiName="+apiName+" servingMode="+servingMode);
        return false;
    }
    
    public static boolean loadServlets(Properties servletProps) throws Exception{
        return WCPServletMapper.loadServlets(servletProps);
    }
    
    /**
     * Registers one definition string per stats key with StatsConf. The stats database is started
     * only when StatsConf accepts the whole set; otherwise no stats backend is initialized and no
     * error is raised.
     */
    private static void initInfluxStatsConf(){
        
        Hashtable<String,String> statsDefs = new Hashtable<>();
        
        statsDefs.put("wcp_clientconn", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientconn\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\",\"connstatus\",\"reason\"],[\"ip\"],[\"connecttime\",\"onconnect\",\"onclose\",\"connlife\"]]");
        statsDefs.put("wcp_clientlivestats", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientlivestats\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\"],[\"ip\"],[\"connections\",\"optimalconn\",\"bqrate\",\"bqsize\",\"response_handler_qsize\",\"meta_queue_size\"]]");
        statsDefs.put("wcp_clientdata", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientdata\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\",\"packet_type\",\"communication\"],[\"ip\"],[\"count\", \"size\"]]");
        statsDefs.put("wcp_listnr_time", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_listnr_time\",false,true,,,,true],[\"listener_action\",\"source\"],[],[\"time\"]]");
        statsDefs.put("wcp_reconnect", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_reconnect\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\"],[\"sid\",\"ip\"],[\"reconnect_count\"]]");
        statsDefs.put("wcp_clientdatasize", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientdatasize\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\",\"status\"],[\"ip\"],[\"data_size\",\"count\"]]");
        statsDefs.put("wcp_srv_hits", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_srv_hits\",false],[\"apiname\",\"prd\",\"remote_servertype\",\"remoteip\",\"servlet\",\"status\"],[\"ip\"],[\"count\",\"processtime\"]]");
        statsDefs.put("wcp_servlet_notfound", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_servlet_notfound\",false],[\"apiname\",\"prd\",\"remote_servertype\",\"servlet\",\"remoteip\"],[\"ip\"],[\"count\"]]");
        statsDefs.put("wcp_thread_close", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_thread_close\",false],[\"thread_name\",\"apiname\",\"prd\",\"poolname\",\"remoteip\",\"err_msg\"],[\"ip\",\"thread_info\"],[\"thread_life\",\"count\"]]");
        statsDefs.put("wcp_error", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_error\",false],[\"error_type\",\"apiname\",\"prd\",\"poolname\",\"reason\"],[\"ip\"],[\"count\"]]");
        statsDefs.put("wcp_req_timeout", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_req_timeout\",false],[\"poolname\",\"prd\",\"apiname\",\"remoteip\",\"servlet\"],[\"ip\"],[\"count\"]]");
        statsDefs.put("wcp_request_time", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_request_time\",false],[\"apiname\",\"prd\",\"poolname\",\"servlet\",\"response_code\"],[\"ip\"],[\"totaltime\",\"count\"]]");
        statsDefs.put("wcp_clientrtt", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientrtt\",false],[\"apiname\",\"prd\",\"poolname\",\"remoteip\",\"packet_type\"],[\"ip\"],[\"rtt\",\"count\"]]");
        statsDefs.put("wcp_execution_time", "[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_execution_time\",false],[\"handler\",\"apiname\",\"prd\",\"poolname\"],[\"ip\"],[\"execution_time\",\"count\"]]");
        
        if(StatsConf.loadStatsKeyDef(statsDefs)){
            StatsDB.initialize();
            LOGGER.info("[WCPAPIDispatcher - Influx Stats Initialized!!]");
        }
    }
    
    /**
     * Runs once per process under the class lock. The flag is set only after every step succeeds,
     * so an exception leaves it false and a later call retries the whole setup. The exception is
     * logged and rethrown to the caller.
     */
    public static synchronized void initNIOConf() throws Exception {

        if (!isNIOConfInitialized) {

            try {

                // A selector pool is created for each of the three ports (7070, 7073, 443), and
                // all of them get the thread count configured in WCPConfManager.
                SelectorPoolFactory.init(7070, WCPConfManager.getNIOSelectorPoolFactoryThreadCount(), -1, 1);
                SelectorPoolFactory.init(7073, WCPConfManager.getNIOSelectorPoolFactoryThreadCount(), -1, 1);
                SelectorPoolFactory.init(443, WCPConfManager.getNIOSelectorPoolFactoryThreadCount(), -1, 1);

                NioConfManager.setTpeKeepaliveTime(WCPConfManager.getNioTPEKeepAliveTime());

                NioConfManager.setEmptyWriteRetry(1);

                // When pong timeout is enabled, inactive connections are told not to discard
                // pings.
                if (WCPConfManager.isNIOPongTimeOutEnabled()) {
                    LOGGER.info("WCP-->NIO Pong Timeout Enabled");
                    NioConfManager.discardPingInActiveConnection(false);
                }

                SSLManager.initializeClientManager();

                isNIOConfInitialized = true;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in InitNIOConf", ex);
                throw ex;
            }
        }
    }
    
    /**
     * Sets up the four thread pools of one NIO context (network events, data reads, callbacks and
     * high-priority callbacks) with queue sizes from NioConfManager. It then records the context
     * name and gives the context its own load balancer for write threads. initialize() must have
     * run, because nioContextList is created there.
     */
    public static void createNIOContext(String nioContext, String apiName, String prd,int netEventMinThreadCount, int netEventMaxThreadCount, int minReadThreadCount, int maxReadThreadCount, int minWriteThreadCount, int maxWriteThreadCount, int minCBThreadCount, int maxCBThreadCount, int minHpCbThreadCount, int maxHpCbThreadCount) throws Exception {

        ContextManager.initialize(nioContext,
                netEventMinThreadCount,
                netEventMaxThreadCount,
                -1,
                NioConfManager.getNetworkEventProcessorQueueSize(),
                minReadThreadCount,
                maxReadThreadCount,
                -1,
                NioConfManager.getNetdataProcessorQueueSize(),
                minCBThreadCount,
                maxCBThreadCount,
                -1,
                NioConfManager.getEventDispatcherQueueSize(),
                minHpCbThreadCount,
                maxHpCbThreadCount,
                -1,
                NioConfManager.getEventDispatcherQueueSize(),
                NioConfManager.getTpeKeepaliveTime(),
                new NioApiStatsHandler(apiName, prd));

        // Registering the name is what later lets updateNIOThreads() and isValidNIOContext()
        // accept this context.
        nioContextList.add(nioContext);

        // Write threads are managed by this load balancer rather than by ContextManager, which is
        // why updateNIOThreads() resizes them through it. The 5 with TimeUnit.SECONDS sets the
        // balancer's keep-alive time.
        WCPNIOLoadBalancer nioLB = new WCPNIOLoadBalancer(nioContext, minWriteThreadCount, maxWriteThreadCount, 5, TimeUnit.SECONDS, true);
        WCPNIOLoadBalancer.addNIOLoadBalancer(nioContext, nioLB);
        LOGGER.log(Level.INFO, "WCP--> NIOClient Created nioContextName={0}, netEventMinThreadCount={1}, netEventMaxThreadCount={2}, minReadThreadCount={3}, maxReadThreadCount={4}, minWriteThreadCount={5}, maxWriteThreadCount={6}, minCBThreadCount={7}, maxCBThreadCount={8}, minHpCbThreadCount={9}, maxHpCbThreadCount={10}", new Object[]{nioContext, netEventMinThreadCount, netEventMaxThreadCount, minReadThreadCount, maxReadThreadCount, minWriteThreadCount, maxWriteThreadCount, minCBThreadCount, maxCBThreadCount, minHpCbThreadCount, maxHpCbThreadCount});

    }
    
    /**
     * Maps the api name to its context name by prefixing it. For example, apiName "chat" resolves
     * to "NIO-API-CONTEXT-chat", which must match the name used in createNIOContext().
     */
    public static boolean updateNIOThreads(String apiName, String prd,int netEventMinThreadCount, int netEventMaxThreadCount, int minReadThreadCount, int maxReadThreadCount, int minWriteThreadCount, int maxWriteThreadCount, int minCBThreadCount, int maxCBThreadCount, int minHpCbThreadCount, int maxHpCbThreadCount, int keepAliveTime) {
        return updateNIOThreads("NIO-API-CONTEXT-" + apiName, netEventMinThreadCount, netEventMaxThreadCount, minReadThreadCount, maxReadThreadCount, minWriteThreadCount, maxWriteThreadCount, minCBThreadCount, maxCBThreadCount, minHpCbThreadCount, maxHpCbThreadCount, keepAliveTime);
    }
    
    /**
     * Returns false when the context was never registered or when any resize throws. The pools are
     * resized one after another, so a failure partway through leaves the earlier pools already
     * resized.
     */
    public static boolean updateNIOThreads(String nioContext, int netEventMinThreadCount, int netEventMaxThreadCount, int minReadThreadCount, int maxReadThreadCount, int minWriteThreadCount, int maxWriteThreadCount, int minCBThreadCount, int maxCBThreadCount, int minHpCbThreadCount, int maxHpCbThreadCount, int keepAliveTime) {
        boolean status = false;
        try {
            if (nioContextList.contains(nioContext)) {
                // The same dispatcher update is called twice: here with the last flag false for
                // the normal callback pool, and further down with true for the high-priority one.
                ContextManager.updateEventDispatcherThreadPool(nioContext, minCBThreadCount, maxCBThreadCount, keepAliveTime, -1, false);
                ContextManager.updateNetEventThreadPool(nioContext, netEventMinThreadCount, netEventMaxThreadCount, keepAliveTime, -1);
                ContextManager.updateNioNetDataThreadPool(nioContext, minReadThreadCount, maxReadThreadCount, keepAliveTime, -1, false);
                ContextManager.updateEventDispatcherThreadPool(nioContext, minHpCbThreadCount, maxHpCbThreadCount, keepAliveTime, -1, true);
                WCPNIOLoadBalancer.getNIOLoadBalancer(nioContext).updatePoolSize(minWriteThreadCount, maxWriteThreadCount);
                status = true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "WCP--> NIO Unable to update Threads of Context=" + nioContext + " Exception = ", ex);
        }
        return status;
    }

    public static boolean isValidNIOContext(String context) {
        return nioContextList.contains(context);
    }

    public static boolean registerCBListener(String context, WCPCBListener listnr) {
        return WCPSessionManager.registerCBListener(context, listnr);
    }
    
    public static boolean registerMetaListener(String apiName, WCPMetaListener listnr) {
        return WCPSessionManager.registerMetaListener(apiName, listnr);
    }
    
    /**
     * Returns 1 when a pool is created or already exists, and -1 on most failures. A 403 from the
     * seed refresh is rethrown instead. The checks for initialization, empty prd and empty build
     * log run before the lock is taken, so those cases throw rather than return -1.
     */
    protected static int createWCPConnPool(WCPClientConnPoolConfig conf) throws Exception
    {
        if(!initialized) {
            WCPStats.addWCPErrorStats("CreateWCPConnPool Failed", conf.getApiName(), conf.getPrd(), conf.getPoolName(), "WCP not Initialized");
            throw new WMSException("WCP not initialized. poolName="+conf.getPoolName());
        } else if (CommonUtil.isEmpty(conf.getPrd())){
            throw new WCPException("WCP: PRD is Empty for api="+conf.getApiName()+" poolname="+conf.getPoolName());
        } else if (CommonUtil.isEmpty(conf.getBuildLog())){
            throw new WCPException("WCP: BLOG is Empty for api="+conf.getApiName()+" poolname="+conf.getPoolName());
        }
        
        connPoolLock.lock();
        int getSeedStatus=-1;
        
        try {
            
            if(conf.isWDSEnabled()){
                // A WDS-enabled pool needs the unpooled memory allocator ready before the pool is
                // built.
                MemPoolAllocator.initializeUnPooled();
            }
            
            // An existing pool is kept unless its config carries the switch flag. With the flag
            // set, the else branch builds a new pool and overwrites the map entry under the same
            // name.
            if(connPoolMap.get(conf.getPoolName())!= null && !conf.isSwitchConnPoolEnabled()) {
                LOGGER.info("[WCP][ConnectionPool Already created] poolName="+conf.getPoolName()+" context="+conf.getContext()+" prd="+conf.getPrd()+" apiName="+conf.getApiName()+" queueSize="+conf.getIpQueueSize());
            } else {
                
                // The switch flag is cleared before the new pool is built, so a later call with
                // this same config object does not replace the pool again.
                conf.setSwitchConnPool(false);
                
                // When both forms of proxy have been set, the Proxy object wins over the host and
                // port pair.
                if(isProxyEnabled){
                    if(proxy!=null)
                        conf.setProxy(proxy);
                    else
                        conf.setProxy(proxyHost, proxyPort);
                }

                WCPClientConnPool connPool = new WCPClientConnPool(conf);
                // The pool must be in the map before the seeds are applied, because setSeedList()
                // throws for names that are not registered.
                connPoolMap.put(conf.getPoolName(), connPool);

                WCPAdminUtil.setPrd(conf.getPrd());
                // Domain-based pools skip security registration and seed loading completely.
                if(!conf.isDomainBased()){
                    WCPAdminUtil.registerSecurity(conf.getApiName(),conf.getAdminURL(),conf.getBuildLog());
                    BIDirectionalMap<String, String> seeds_list = apiSeedsMap.get(conf.getApiName());

                    // Seeds cached for this api are reused. Only when the cache is empty does the
                    // code fetch a fresh list through the admin utility.
                    if (!CommonUtil.isEmpty(seeds_list)) {
                        setSeedList(conf.getPoolName(), seeds_list);
                    } else {
                        getSeedStatus = WCPAdminUtil.refreshWCPDispatcherSeedsList(conf.getPoolName(), conf.getApiName(), conf.getContext());
                        // The seed status is kept outside the try block, so the catch block can
                        // tell a 403 apart and rethrow it, while every other failure becomes a -1
                        // return.
                        if (getSeedStatus == 403){
                            throw new WCPException("WCP: refreshWCPDispatcherSeedsList returned 403 for api="+conf.getApiName()+" poolname="+conf.getPoolName() +" context="+conf.getContext()+" prd="+conf.getPrd(), WCPException.ErrorResponse.INVALID_IAM_SERVICE_NAME);
                        }
                    }
                }
                LOGGER.info("[WCP][New ConnectionPool Created] poolName="+conf.getPoolName()+" context="+conf.getContext()+" prd="+conf.getPrd()+" apiName="+conf.getApiName()+" queueSize="+conf.getIpQueueSize());
            }
        }
        catch (Exception ex) {
            WCPStats.addWCPErrorStats("Exception in CreateConnPool-config", conf.getApiName(), conf.getPrd(), conf.getPoolName(), ex.getMessage());
            LOGGER.log(Level.SEVERE, "Error while creating connection poolName="+conf.getPoolName()+"context="+conf.getContext()+" prd="+conf.getPrd()+" apiName="+conf.getApiName()+" queueSize="+conf.getIpQueueSize(),ex);
            if(getSeedStatus == 403){
                throw ex;
            } else{
                return -1;
            }
        }
        finally {
            connPoolLock.unlock();
        }
        return 1;
    }

    /**
     * Throws when the dispatcher is not initialized, when the pool is unknown or when the seed map
     * is empty. Otherwise the pool reconciles its connections against the given seeds.
     */
    public static void setSeedList(String poolName, BIDirectionalMap<String, String> seedsMap) throws Exception
    {
        if(!initialized || connPoolMap.get(poolName)==null) 
            throw new WMSException("WCPConnPool Not Initialized!! poolname="+poolName+" seeds="+seedsMap);
        else if (CommonUtil.isEmpty(seedsMap))
            throw new WMSException("empty seeds"+poolName+" seeds="+seedsMap);
        connPoolMap.get(poolName).manageConnections(seedsMap);
    }
    
    /**
     * Caches the seeds for the api, passes their keys to StatsConf and then applies them to each
     * registered pool of that api. A StatsConf failure is only logged. A failure while applying
     * seeds to one pool throws and skips the pools after it.
     */
    public static void setSeedsListForAllConnPool(String apiname, BIDirectionalMap<String,String> seedsMap) throws Exception {
    
        if(apiSeedsMap != null){
            apiSeedsMap.put(apiname, seedsMap);
            try{
                StatsConf.setSeedList(apiname, new ArrayList(seedsMap.keySet()));
            } catch(Exception ex){
                LOGGER.log(Level.INFO, "WCP--> Error while setting seeds list in StatsConf for api="+apiname,ex);
            }
        }
        
        // Pool names are iterated in the Hashtable's own order, so which pools have already
        // received the seeds when an exception is thrown depends on that order.
        for(String connPoolName : connPoolMap.keySet()){
            if(connPoolMap.get(connPoolName).getApiName().equals(apiname)){
                setSeedList(connPoolName, seedsMap);
            }
        }
    }
    
    @Deprecated
    public static void setNotifyHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize)
    {
        // Throws NullPointerException for an unknown pool name, because the lookup result is used
        // without a check.
        connPoolMap.get(poolName).setCallBackHandlerPoolSize(corePoolSize, maximumPoolSize);
    }

    @Deprecated
    public static void setResponseHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize)
    {
        connPoolMap.get(poolName).setResponseHandlerPoolSize(corePoolSize, maximumPoolSize);
    }

    public static void sendByteData(String poolName, int dataType, byte[] data, String metaInfo) throws Exception
    {
        sendByteData(poolName, dataType, data, metaInfo, null);
    }
    
    /**
     * Marks the payload as raw bytes through two headers. metaInfo must not be null, because
     * Hashtable rejects null values.
     */
    public static void sendByteData(String poolName, int dataType, byte[] data, String metaInfo, String rkey) throws Exception
    {
        Hashtable<String, String> header = new Hashtable<>();
        header.put("x-wcp-byte-data", Boolean.toString(true));
        header.put("x-wcp-byte-data-meta-info", metaInfo);
        
        sendData(poolName, dataType, data, header, rkey, null);
    }
    
    public static void sendData(String poolName, String data) throws Exception
    {
        sendData(poolName, 0, data);
    }
    
    public static void sendData(String poolName, int dataType, String data) throws Exception
    {
        // The text is encoded as UTF-8; the byte-array overload below then does all validation and
        // routing.
        sendData(poolName, dataType, data.getBytes("UTF-8"), null, null, null);
    }
    
    public static void sendData(String poolName, int dataType, String data, String rkey) throws Exception
    {
        sendData(poolName, dataType, data.getBytes("UTF-8"), null, rkey, null);
    }
    
    public static void sendData(String poolName, int dataType, String data, ArrayList<String> rkeys) throws Exception
    {
        sendData(poolName, dataType, data.getBytes("UTF-8"), null, null, rkeys);
    }
    
    public static void sendData(String poolName, int dataType, String data, Hashtable<String, String> header) throws Exception
    {
        sendData(poolName, dataType, data.getBytes("UTF-8"), header, null, null);
    }

    /**
     * Checks run in this order: initialized, data not null, then data size within WCPConfManager's
     * maximum. Each failure records an error stat and throws before a packet is built. After the
     * packet is built, any send failure is logged, recorded and reported to the session manager
     * with the payload decoded as UTF-8, and then rethrown.
     */
    private static void sendData(String poolName, int dataType, byte[] data, Hashtable<String, String> header, String rKey, ArrayList<String> rKeys) throws Exception
    {
        if(!initialized) {
            WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "WCP not initialized");
            throw new WMSException("WCP not Initialized. poolName="+poolName);
        }
        if(data == null) {
            WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "Data is null");
            throw new WMSException("Data is null poolName="+poolName);
        }
        if(data.length > WCPConfManager.getWcpMaxAcceptableDataSize()) {
            WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "Data Size Exceeds");
            throw new WMSException("Data Size Exceeds. dataSize="+CommonUtil.getMemSize(data.length)+" poolName="+poolName);
        }
        
        // A missing header table is replaced with an empty one so the routing keys below can
        // always be stored in it.
        if(header == null) {
            header = new Hashtable<>();
        }

        String ip = null;
        boolean sendPacketStatus=false;
        WCPPacket packet=null;

        WCPClientConnPool connPool = connPoolMap.get(poolName);

        // A non-empty rKeys list takes priority over rKey. For example, with rKeys ["a","b"] and
        // rKey "a", only the "rkeys" header is set, ip stays null and the pool chooses the
        // connection itself.
        if(!CommonUtil.isEmpty(rKeys)) {
            header.put("rkeys", HttpDataWraper.getString(rKeys));
        } else if(!CommonUtil.isEmpty(rKey)) {
            header.put("rkey", rKey);
            // A target server is resolved from the single key only for NIO pools; other pools send
            // the key in the header and nothing more.
            if(connPool != null && connPool.isNIOClient()){
                ip = WCPDistributionManager.getServer(connPool.getApiName(), rKey);
            }
        }
        try{
            if(connPool == null) {
                throw new WMSException("WCPConnPool Not Initialized. poolName="+poolName);
            }
            
            packet = WCPPacketizer.getPacketFromData(-1L, 1, 0L, header, dataType, data);
            
            // The resolved server is used only when the pool holds a live connection to it.
            // Otherwise the packet falls back to the pool's own api routing.
            if(!CommonUtil.isEmpty(ip) && connPool.hasAliveConnection(ip)){
                sendPacketStatus = connPool.sendPacket(packet, ip);
            } else {
                sendPacketStatus = connPool.sendApiPacket(packet);
            }

            // A false status from the pool is turned into an exception, so callers only have to
            // handle failures in one way.
            if(!sendPacketStatus){
                throw new WMSException("SendData failed due to empty seeds. poolName="+poolName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "WCPERR--> poolName="+poolName, ex);
            WCPStats.addWCPErrorStats("SendData-Failed", getApiName(poolName), getPrd(poolName), poolName, ex.getMessage());
            // The error is reported only when both the pool and the packet exist. Failures from an
            // unknown pool or from packet building are just logged and rethrown.
            if(connPool != null && packet != null){
                WCPSessionManager.returnErrorMsg(connPool.getApiName(), connPool.getContext(), poolName, packet.getPacketType(), new String(packet.getPayLoadData(),"UTF-8"), ex.getMessage());
            }
            throw ex;
        }
    }
    
    public static void sendData(String poolName, BBDataStructure data) throws Exception
    {
        sendData(poolName, 0, data);
    }
    
    public static void sendData(String poolName, int dataType, BBDataStructure data) throws Exception
    {
        sendData(poolName, dataType, data, null, null, null);
    }
    
    public static void sendData(String poolName, int dataType, BBDataStructure data, String rkey) throws Exception
    {
        sendData(poolName, dataType, data, null, rkey, null);
    }
    
    public static void sendData(String poolName, int dataType, BBDataStructure data, ArrayList<String> rkeys) throws Exception
    {
        sendData(poolName, dataType, data, null, null, rkeys);
    }
    
    public static void sendData(String poolName, int dataType, BBDataStructure data, WMap header) throws Exception
    {
        sendData(poolName, dataType, data, header, null, null);
    }

    /**
     * Same flow as the byte-array version, but the structure is first serialized into a buffer
     * from the WCP memory pool. Its readable byte count is what gets checked against the size
     * limit, and a WMap and WCPPacketV2 take the place of the Hashtable header and WCPPacket.
     */
    private static void sendData(String poolName, int dataType, BBDataStructure data, WMap header, String rKey, ArrayList<String> rKeys) throws Exception
    {
        if(!initialized) {
            WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "WCP not initialized");
            throw new WMSException("WCP not Initialized. poolName="+poolName);
        }
        if(data == null) {
            WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "Data is null");
            throw new WMSException("Data is null poolName="+poolName);
        }
        // The buffer is obtained before the size check, so an oversized payload has already been
        // serialized by the time it is rejected.
        WByteBuffer dataBB = data.getByteBuff(MemPoolAllocator.getWCPPool());
        if(dataBB.readableBytes()> WCPConfManager.getWcpMaxAcceptableDataSize()) {
            WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "Data Size Exceeds");
            throw new WMSException("Data Size Exceeds. dataSize="+CommonUtil.getMemSize(dataBB.readableBytes())+" poolName="+poolName);
        }
        
        if(header == null) {
            header = new WMap();
        }

        String ip = null;
        boolean sendPacketStatus=false;
        WCPPacketV2 packet=null;

        WCPClientConnPool connPool = connPoolMap.get(poolName);

        // Routing follows the same rule as the byte-array sendData: a list of keys beats a single
        // key, and only a single key on a NIO pool resolves a target server.
        if(!CommonUtil.isEmpty(rKeys)) {
            header.put("rkeys", HttpDataWraper.getString(rKeys));
        } else if(!CommonUtil.isEmpty(rKey)) {
            header.put("rkey", rKey);
            if(connPool != null && connPool.isNIOClient()){
                ip = WCPDistributionManager.getServer(connPool.getApiName(), rKey);
            }
        }
        try{
            if(connPool == null) {
                throw new WMSException("WCPConnPool Not Initialized. poolName="+poolName);
            }
            
            packet = WCPPacketizer.getPacketFromData(-1L, 1, header, dataType, dataBB);
            
            if(!CommonUtil.isEmpty(ip) && connPool.hasAliveConnection(ip)){
                sendPacketStatus = connPool.sendPacket(packet, ip);
            } else {
                sendPacketStatus = connPool.sendApiPacket(packet);
            }

            if(!sendPacketStatus){
                throw new WMSException("SendData failed due to empty seeds. poolName="+poolName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "WCPERR--> poolName="+poolName, ex);
            WCPStats.addWCPErrorStats("SendData-Failed", getApiName(poolName), getPrd(poolName), poolName, ex.getMessage());
            if(connPool != null && packet != null){
                WCPSessionManager.returnErrorMsg(connPool.getApiName(), connPool.getContext(), poolName, packet.getPacketType(), packet.getPayLoadData().toString(), ex.getMessage());
            }
            throw ex;
            
        }
    }

    /**
     * When the request carries a routing key, poolName must already name a created pool, because
     * the pool is dereferenced here before the private overload's checks. The key picks a target
     * server only for NIO pools.
     */
    public static WCPFuture sendRequest(String poolName, WCPRequest req, WCPResponseCBListener listener) throws Exception
    {
        String ip = null;
        if(!CommonUtil.isEmpty(req.getRKey()) && connPoolMap.get(poolName).isNIOClient()){
            ip = WCPDistributionManager.getServer(connPoolMap.get(poolName).getApiName(), req.getRKey());
        }
        
        return sendRequest(poolName, ip, req, listener);
    }
    
    /**
     * Validates initialization and the request, then sends through the pool. A null ip lets the
     * pool choose the connection. Exceptions are logged with the request URI, recorded and
     * rethrown.
     */
    private static WCPFuture sendRequest(String poolName, String ip, WCPRequest req, WCPResponseCBListener listener) throws Exception
    {
        if(!initialized) {
            WCPStats.addWCPErrorStats("sendRequest Failed", getApiName(poolName), getPrd(poolName), poolName, "WCP not initialized");
            throw new WMSException("WCP not Initialized. poolName="+poolName);
        } else if(req == null) {
            WCPStats.addWCPErrorStats("sendRequest Failed", getApiName(poolName), getPrd(poolName), poolName, "WCPRequest is null");
            throw new WMSException("WCPRequest is null. poolName="+poolName);
        }

        WCPFuture future=null;
        try
        {
            WCPClientConnPool connPool = connPoolMap.get(poolName);
            
            if(connPool == null) {
                throw new WMSException("WCPConnPool Not Initialized. poolName="+poolName);
            }
            
            if(ip != null){
                future = connPool.sendRequest(req, listener, ip, false, null);
            } else {
                future = connPool.sendRequest(req, listener, false, null);
            }
            return future;
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "WCPERR--> poolname="+poolName+" ip="+ip+" reqUri="+req.getURI(), ex);
            WCPStats.addWCPErrorStats("SendRequest-Failed", getApiName(poolName), getPrd(poolName), poolName, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Version-2 counterpart: the routing key is a wrapped value, so its string form is what gets
     * checked and passed to the distribution manager.
     */
    public static WCPFutureV2 sendRequest(String poolName, WCPRequestV2 req, WCPResponseCBListener listener) throws Exception
    {
        String ip = null;
        if(!CommonUtil.isEmpty(req.getRKey().getString()) && connPoolMap.get(poolName).isNIOClient()){
            ip = WCPDistributionManager.getServer(connPoolMap.get(poolName).getApiName(), req.getRKey().getString());
        }
        
        return sendRequest(poolName, ip, req, listener);
    }
    
    /**
     * Unlike the version-1 path, both branches call the same pool overload; a null ip means the
     * pool picks the connection.
     */
    private static WCPFutureV2 sendRequest(String poolName, String ip, WCPRequestV2 req, WCPResponseCBListener listener) throws Exception
    {
        if(!initialized) {
            WCPStats.addWCPErrorStats("sendRequest Failed", getApiName(poolName), getPrd(poolName), poolName, "WCP not initialized");
            throw new WMSException("WCP not Initialized. poolName="+poolName);
        } else if(req == null) {
            WCPStats.addWCPErrorStats("sendRequest Failed", getApiName(poolName), getPrd(poolName), poolName, "WCPRequest is null");
            throw new WMSException("WCPRequest is null. poolName="+poolName);
        }

        WCPFutureV2 future=null;
        try
        {
            WCPClientConnPool connPool = connPoolMap.get(poolName);
            
            if(connPool == null) {
                throw new WMSException("WCPConnPool Not Initialized. poolName="+poolName);
            }
            
            if(ip != null){
                future = connPool.sendRequest(req, listener, ip, false, null);
            } else {
                future = connPool.sendRequest(req, listener, null, false, null);
            }
            return future;
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "WCPERR--> poolname="+poolName+" ip="+ip+" reqUri="+req.getURI(), ex);
            WCPStats.addWCPErrorStats("SendRequest-Failed", getApiName(poolName), getPrd(poolName), poolName, ex.getMessage());
            throw ex;
        }
    }
    
    /**
     * Returns false for an unknown pool instead of throwing; otherwise the pool sends the packet
     * to the given remote address.
     */
    public static boolean sendPacket(String poolName, String remoteIp, WCPPacket packet) throws Exception
    {
        if(connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).sendPacket(packet, remoteIp);
        } else {
            return false;
        }
    }

    @Deprecated
    public static boolean setMaxDataPerConn(String poolName, int maxDataPerConn)
    {
        // Returns true only when the pool exists and the setting was handed to it.
        if(connPoolMap.get(poolName) != null) {
            connPoolMap.get(poolName).setMaxDataPerConn(maxDataPerConn);
            return true;
        } else {
            return false;
        }
    }
    
    @Deprecated
    public static boolean setMaxDataAddRetryCount(String poolName, int maxDataAddRetryCount)
    {
        if(connPoolMap.get(poolName) != null) {
            connPoolMap.get(poolName).setMaxDataAddRetryCount(maxDataAddRetryCount);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The request id is split on '@', and the third part is read as an expiry time in epoch
     * milliseconds. For example, "p1@r9@5000" counts as expired once the clock passes 5000 ms. An
     * id with fewer than three parts, or one whose third part is not numeric, throws inside the
     * try and is reported as expired.
     */
    public static boolean isWCPReqExpired(String reqId) {
        try{
            String[] splt = reqId.split("@");
            long expTime = Long.parseLong(splt[2]);
            if(System.currentTimeMillis() > expTime) {
                return true;
            }
            return false;
        } catch(Exception ex){
            LOGGER.log(Level.WARNING, "[WCP] Error inside isWCPReqExpired reqid="+reqId,ex);
            return true;
        }
    }
    
    /**
     * Goes through ids of the form pool@id@expiry and acts only on those already past their
     * expiry. Each expired id whose pool exists is invalidated in that pool and removed from the
     * timeout tracker. Expired ids whose pool is unknown are touched in the tracker instead of
     * being removed. One malformed id ends the whole loop, because the catch surrounds it. The
     * method returns true in every case.
     */
    public static boolean invalidateWCPRequest(ArrayList<String> list){
    
        try{
            Iterator<String> itr = list.iterator();
            while(itr.hasNext()){
                String id = itr.next();
                String[] splt = id.split("@");
                long expTime = Long.parseLong(splt[2]);
                if(System.currentTimeMillis() > expTime) {

                    WCPConnPool connPool = connPoolMap.get(splt[0]);

                    if(connPool != null){

                        // WDS-enabled pools keep version-2 requests, so they need the V2
                        // invalidation call.
                        if(connPool.isWDSEnabled()){
                            connPoolMap.get(splt[0]).invalidateWCPRequestV2(splt[1]);
                        } else {
                            connPoolMap.get(splt[0]).invalidateWCPRequest(splt[1]);
                        }
                        WCPReqTimeOutListener.TRACKER.remove(expTime, id);
                    } else {
                        WCPReqTimeOutListener.TRACKER.touch(expTime, id);
                    }
                }
            }
        } catch(Exception ex){
            LOGGER.log(Level.WARNING, "[WCP] Error while invalidating WCPRequest",ex);
        }
        
        return true;
    }
    
    /**
     * False when the id has expired, names an unknown pool or cannot be parsed. Otherwise the
     * owning pool decides whether the request id in the second part is still valid.
     */
    public static boolean isValidRequest(String reqId){
        try{
            String[] splt = reqId.split("@");
            long expTime = Long.parseLong(splt[2]);
            if(System.currentTimeMillis() > expTime || connPoolMap.get(splt[0])==null) {
                return false;
            }
            return connPoolMap.get(splt[0]).isValidRequest(splt[1]);
        } catch(Exception ex){
            LOGGER.log(Level.WARNING, "[WCP] Error inside isValidRequest reqId="+reqId,ex);
            return false;
        }
    }
    
    /**
     * Returns null rather than an empty list for an unknown pool.
     */
    public static List<String> getSeedsList(String poolName){
        if(connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).getSeedList();
        }
        return null;
    }
    
    /**
     * Returns a new list built from the cached seed keys, so changes to it do not reach the cache;
     * returns null when no seeds are cached for the api.
     */
    public static List<String> getSeedsListForApi(String apiName){
        if(apiSeedsMap.containsKey(apiName)) {
            return new ArrayList(apiSeedsMap.get(apiName).keySet());
        }
        return null;
    }    
    
    /**
     * An explicitly set mode wins. Otherwise the result is "RO" only when the system property
     * app.readonly.mode parses as true; a missing property parses as false and gives "RW".
     */
    public static String getServingMode(String apiName){
        
        if(servingModeMap.containsKey(apiName)){
            return servingModeMap.get(apiName);
        }
        return (Boolean.parseBoolean(System.getProperty("app.readonly.mode"))?"RO":"RW");
    }
    
    /**
     * Checks for a null map, so the error-stat calls in the send methods can use it even before
     * initialize() has run. It returns null in that case and for unknown pools.
     */
    public static String getApiName(String poolName)
    {
        if(connPoolMap != null && connPoolMap.containsKey(poolName))
            return connPoolMap.get(poolName).getApiName();
        else
            return null;
    }
    
    public static String getPrd(String poolName)
    {
        if(connPoolMap != null && connPoolMap.containsKey(poolName))
            return connPoolMap.get(poolName).getPrd();
        else
            return null;
    }
    
    /**
     * -1 signals an unknown pool, which keeps it apart from a real queue size of zero.
     */
    public static long getWCPQStats(String poolName)
    {
        if(connPoolMap.containsKey(poolName))
            return connPoolMap.get(poolName).getLiveBQSize();
        else
            return -1;
    }

    public static Hashtable<String, Integer> getWCPResponseQueueSize(String poolName) {
        if(connPoolMap.containsKey(poolName))
            return connPoolMap.get(poolName).getResponseQueueSize();
        else
            return null;
    }

    protected static Hashtable<String, WCPClientConnPool> getConnPoolMap() {
        return connPoolMap;
    }
    
    /**
     * Logs a warning and returns null when the pool has not been created. Otherwise it returns the
     * pool's config cast to the client config type.
     */
    public static WCPClientConnPoolConfig getConnPoolConfig(String poolName)
    {
        if(!connPoolMap.containsKey(poolName)) {
            LOGGER.warning("WCPWARN--> Connection pool not created; PoolName="+poolName);
            return null;
        }
        return (WCPClientConnPoolConfig) connPoolMap.get(poolName).getConnPoolConfig();
    }
    
    /**
     * Enables the host and port form of proxy. It is used only when setProxy(Proxy) has not also
     * supplied a Proxy object.
     */
    public static void setProxy(String host, int port){
    
        isProxyEnabled = true;
        proxyHost = host;
        proxyPort = port;
    }
    
    public static void setProxy(Proxy proxyObj){
    
        isProxyEnabled = true;
        proxy = proxyObj;
    }

    /**
     * Returns false for an unknown pool, otherwise the pool's own result for sending the callback
     * response to the remote address.
     */
    public static boolean sendCBResponsePacket(String poolName, String remoteIp, WCPPacket packet)
    {
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).sendCBResponsePacket(packet, remoteIp);
        }
        return false;
    }
    
    public static boolean sendCBResponsePacket(String poolName, String remoteIp, WCPPacketV2 packet)
    {
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).sendCBResponsePacket(packet, remoteIp);
        }
        return false;
    }

    /**
     * The live map is returned, not a copy, so callers see and can change the dispatcher's own
     * entries.
     */
    public static Hashtable<String, WCPClientConnPool> getSwitchedConnPoolMap() {
        return switchedConnPoolMap;
    }
    
    /**
     * For each pool of the api whose client type differs from the requested one, the current pool
     * is parked in switchedConnPoolMap and its config is marked for switching. The config's client
     * type is then flipped and the config is asked to create itself. The switch flag is what makes
     * createWCPConnPool() replace the existing map entry rather than keep it.
     */
    public static void switchConnPoolType(String apiName,boolean isNIO) throws Exception{
        
        for(String connPoolName : connPoolMap.keySet()){
            if((isNIO && connPoolMap.get(connPoolName).isNIOClient()) || (!isNIO && !connPoolMap.get(connPoolName).isNIOClient())){
                // Pool already uses the requested client type
                continue;
            }
            
            if(connPoolMap.get(connPoolName).getApiName().equals(apiName)){
                // The old pool is kept so that its queued data and pending responses can finish
                // before removeIfCompleted() closes it.
                switchedConnPoolMap.put(connPoolName, connPoolMap.get(connPoolName));
                WCPClientConnPoolConfig config = (WCPClientConnPoolConfig) connPoolMap.get(connPoolName).getConnPoolConfig();
                config.setSwitchConnPool(true);
                if(isNIO){
                    LOGGER.log(Level.INFO, "WCP-->ConnPool has been Switched to NIO poolName = ", connPoolName);
                    config.setClientAsNIO();
                } else {
                    LOGGER.log(Level.INFO, "WCP-->ConnPool has been Switched to BIO poolName = ", connPoolName);
                    config.setClientAsBIO();
                }
                config.create();
            }
        }
    }
    
    /**
     * Closes and drops a parked pool only once its live queue is empty and it has no pending
     * responses; otherwise it leaves the pool parked for a later call. When poolName is in
     * connPoolMap, it must also be in switchedConnPoolMap, because that entry is read without a
     * null check.
     */
    protected static void removeIfCompleted(String poolName) throws Exception{
        if(connPoolMap.containsKey(poolName) && switchedConnPoolMap.get(poolName).getLiveBQSize()==0 && switchedConnPoolMap.get(poolName).getPendingResponses()==0){
             switchedConnPoolMap.get(poolName).closeAllConnection();
             switchedConnPoolMap.remove(poolName);
        }
    }
}
