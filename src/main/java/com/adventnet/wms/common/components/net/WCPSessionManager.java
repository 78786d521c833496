/*
 * Registers callback and meta listeners and routes incoming WCP callback traffic to them, timing
 * each listener call in WCPStats. initialize() creates three shared Hashtables: callback listeners
 * keyed by context, meta listeners keyed by api name, and pending callback request ids mapped to
 * response ids. Incoming callback requests go to a servlet chosen by URI, and their reqid stays
 * recorded until sendCBResponsePacket removes it and sends the reply to the pool and remote ip
 * packed into the "ip@pool" response id. Until initialize() has run, registration returns false
 * and the dispatch paths return early. Most operations have a String/Hashtable form and a
 * WByteBuffer/WMap form that follow the same steps.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.servlet.WCPClientResponseDispatcher;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.util.v1.wds.WMap;
import com.zoho.wms.util.v1.wds.WString;
import com.zoho.wms.wcp.common.callback.WCPCBListener;
import com.zoho.wms.wcp.common.callback.WCPMetaListener;
import com.zoho.wms.wcp.common.exception.WCPException;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;
import com.zoho.wms.wcp.common.wcputil.WCPPacketizer;
import com.zoho.wms.wcp.common.wds.servlet.WCPRequestV2;
import com.zoho.wms.wcp.common.wds.servlet.WCPResponseV2;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPSessionManager {

    private static Logger logger = Logger.getLogger(WCPSessionManager.class.getName());
    /**
     * Guards every map access below; it is set only by initialize() and nothing here resets it.
     */
    private static boolean initialized = false;

    /**
     * Hashtable of cbListener. Context & cb listener which has to be registered
     */
    private static Hashtable<String, WCPCBListener> cbListenerMap = null;

    /**
     * Hashtable of cbRequest received and its respective resId
     */
    private static Hashtable<String, String> cbRequestIdMap = null;

    /**
     * Hashtable of MetaListener. apiName & meta listener which has to be
     * registered
     */
    private static Hashtable<String, WCPMetaListener> metaListenerMap = null;

    /**
     * Instance used for listener timings and request hits; the error counters go through static
     * WCPStats methods instead.
     */
    private static WCPStats wcpStats = null;

    /**
     * The maps are created only on the first call, so calling again keeps the listeners already
     * registered. A fresh WCPStats replaces the old one on every call, and the result is true once
     * any call has run.
     */
    public static boolean initialize() {

        if (!initialized) {
            cbListenerMap = new Hashtable<>();
            metaListenerMap = new Hashtable<>();
            cbRequestIdMap = new Hashtable<>();
            initialized = true;
        }

        wcpStats = new WCPStats("null", "null");
        logger.info("[WCPSessionManager - Initilized!!]");
        return initialized;
    }

    /**
     * The first listener registered for a context is kept. A duplicate is logged and returns
     * false. A null listener or null context returns false without a log; the null check also
     * keeps a null key away from Hashtable, which rejects it.
     */
    public static boolean registerCBListener(String context, WCPCBListener listnr) {

        if (!initialized) {
            return false;
        }
        if (listnr != null) {
            if (context != null) {
                if (cbListenerMap.containsKey(context) == false) {
                    cbListenerMap.put(context, listnr);
                    logger.info("[WCPSessionManager][NewListener Registered][" + context + "]");
                    return true;
                } else {
                    logger.info("HB_ERR--> CBListener already registered for context=" + context);
                }
            }
        }
        return false;
    }

    /**
     * Same first-one-wins rule as registerCBListener, keyed by apiName; apiName must be non-null,
     * since Hashtable.containsKey throws on a null key.
     */
    public static boolean registerMetaListener(String apiName, WCPMetaListener listnr) {

        if (!initialized) {
            return false;
        }
        if (listnr != null) {
            if (metaListenerMap.containsKey(apiName) == false) {
                metaListenerMap.put(apiName, listnr);
                logger.info("WCP--> metaListener registered for apiName=" + apiName);
                return true;
            } else {
                logger.info("HB_ERR--> metaListener already registered for apiName=" + apiName);
            }
        }
        return false;
    }

    /**
     * Decodes the bytes as UTF-8 and delegates. Any exception, including one thrown by the
     * listener's onError or by null data, is caught and dropped, so callers never see a failure.
     */
    public static void returnErrorMsg(String apiName, String context, String cluster, int dataType, byte[] data, String reason) {

        try {
            returnErrorMsg(apiName, context, cluster, dataType, new String(data, "UTF-8"), reason);
        } catch (Exception e) {
        }
    }

    /**
     * The listener is chosen by context, but the timing is recorded under "on_error" keyed by
     * poolName. A missing listener is only logged here, unlike the notify path, which throws.
     */
    public static void returnErrorMsg(String apiName, String context, String poolName, int dataType, String data, String reason) {

        if (!initialized) {
            return;
        }

        if (!cbListenerMap.containsKey(context)) {
            logger.info("HB_ERR--> cbListener not found. apiName=" + apiName + " context=" + context);
            return;
        }
        // Elapsed milliseconds cover only the listener call; if onError throws, the stats line is
        // not reached.
        long currTime = System.currentTimeMillis();
        (cbListenerMap.get(context)).onError(poolName, dataType, data, reason);
        wcpStats.addWCPListenerStats("on_error", poolName, (System.currentTimeMillis() - currTime));
    }

    /**
     * A missing listener raises WCPException so the caller learns the notify was not delivered;
     * the timing is keyed by source under "on_notify".
     */
    public static void processNotifyPackets(String context, String source, String ip, String data) throws Exception {

        if (!initialized) {
            return;
        }

        if (!cbListenerMap.containsKey(context)) {
            throw (new WCPException("CBListener Not Found Context=" + context));
        }
        long currTime = System.currentTimeMillis();
        (cbListenerMap.get(context)).onNotify(source, ip, data);
        wcpStats.addWCPListenerStats("on_notify", source, (System.currentTimeMillis() - currTime));
    }

    /**
     * Same as the String form; the onNotify overload is picked by the static type of data.
     */
    public static void processNotifyPackets(String context, String source, String ip, WByteBuffer data) throws Exception {

        if (!initialized) {
            return;
        }
        if (!cbListenerMap.containsKey(context)) {
            throw (new WCPException("CBListener Not Found Context=" + context));
        }
        long currTime = System.currentTimeMillis();
        (cbListenerMap.get(context)).onNotify(source, ip, data);
        wcpStats.addWCPListenerStats("on_notify", source, (System.currentTimeMillis() - currTime));
    }

    /**
     * The listener is found by apiName, not context. For metaType 1 the access token and
     * dispatcher seeds are refreshed before the listener is notified, so that refresh time is
     * included in the "meta" timing started just above.
     */
    public static void processMetaPackets(String apiName, String context, String poolName, int metaType, String data) throws Exception {

        if (!initialized) {
            return;
        }

        if (!metaListenerMap.containsKey(apiName)) {
            throw (new WCPException("Meta Listener Not Found Context=" + context));
        }
        long currTime = System.currentTimeMillis();
        // Any metaType other than 1 goes straight to the listener with no refresh.
        switch (metaType) {
            case 1:
                // refresh the access token and the dispatcher seeds list
                WCPConfManager.updateAccessToken(apiName);
                WCPAdminUtil.refreshWCPDispatcherSeedsList(poolName, apiName, context);
                break;
            default:
                break;
        }
        (metaListenerMap.get(apiName)).onNotification(context, poolName, metaType, data);
        wcpStats.addWCPListenerStats("meta", poolName, (System.currentTimeMillis() - currTime));
    }

    /**
     * Mirrors the String form step for step, passing the WByteBuffer to the listener's
     * onNotification.
     */
    public static void processMetaPackets(String apiName, String context, String poolName, int metaType, WByteBuffer data) throws Exception {

        if (!initialized) {
            return;
        }

        if (!metaListenerMap.containsKey(apiName)) {
            throw (new WCPException("Meta Listener Not Found Context=" + context));
        }
        long currTime = System.currentTimeMillis();
        switch (metaType) {
            case 1:
                // refresh the access token and the dispatcher seeds list
                WCPConfManager.updateAccessToken(apiName);
                WCPAdminUtil.refreshWCPDispatcherSeedsList(poolName, apiName, context);
                break;
            default:
                break;
        }
        (metaListenerMap.get(apiName)).onNotification(context, poolName, metaType, data);
        wcpStats.addWCPListenerStats("meta", poolName, (System.currentTimeMillis() - currTime));
    }

    /**
     * Returns the registered meta listener's sign, or null when no listener exists for apiName. It
     * does not check the initialized flag, so initialize() must already have created the map.
     */
    public static String getISCSign(String apiName) {

        if (metaListenerMap.containsKey(apiName)) {
            return (metaListenerMap.get(apiName)).getISCSecuritySign();
        }
        return null;
    }

    /**
     * resid must have the "remoteIp@poolName" form built by handleWCPCBRequest; for "hostA@poolA",
     * remoteIp is "hostA" and poolName is "poolA". A resid without "@" makes splt[1] throw
     * ArrayIndexOutOfBoundsException before anything is sent.
     */
    public static void sendCBResponsePacket(String resid, String reqid, String data) throws Exception {

        if (!initialized) {
            return;
        }
        // The pending entry is removed first, so it is gone even if building or sending the packet
        // fails.
        cbRequestIdMap.remove(reqid);
        String[] splt = resid.split("@");
        String remoteIp = splt[0];
        String poolName = splt[1];
        if (poolName != null) {
            Hashtable<String, String> ht = new Hashtable<>();
            ht.put("reqid", reqid);
            // The reply carries reqid in its header table, which lets the receiver pair it with
            // the original request.
            WCPPacket packet = WCPPacketizer.getPacketFromData(-1L, 15, 0L, ht, -1, data);
            try {
                // A false result is only logged. Exceptions from sending are counted in the error
                // stats and logged, not rethrown.
                if (!WCPAPIDispatcher.sendCBResponsePacket(poolName, remoteIp, packet)) {
                    logger.log(Level.INFO, "Send CBResponse Packet failed");
                }
                if (WCPConfManager.isCBRequestLogsEnabled()) {
                    logger.log(Level.INFO, "WCPCB--> CBRespose sent. reqid={0} resid={1} poolName={2} remoteIp={3}", new Object[]{reqid, resid, poolName, remoteIp});
                }
            } catch (Exception e) {
                WCPStats.addWCPErrorStats("Exception-sendCBResponse", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, e.getMessage());
                logger.log(Level.SEVERE, "WCPERR--> Exception while sending CBResponse. reqId=" + reqid + " resId=" + resid, e);
            }
        } else {
            throw (new WCPException("PoolName is null. poolName=" + poolName));
        }
    }

    /**
     * Same steps as the String form, using a WMap header and a WCPPacketV2.
     */
    public static void sendCBResponsePacket(String resid, String reqid, WByteBuffer data) throws Exception {

        if (!initialized) {
            return;
        }
        cbRequestIdMap.remove(reqid);
        String[] splt = resid.split("@");
        String remoteIp = splt[0];
        String poolName = splt[1];
        if (poolName != null) {
            WMap ht = new WMap();
            ht.put("reqid", reqid);
            WCPPacketV2 packet = WCPPacketizer.getPacketFromData(-1L, 15, ht, -1, data);
            try {
                if (!WCPAPIDispatcher.sendCBResponsePacket(poolName, remoteIp, packet)) {
                    logger.log(Level.INFO, "Send CBResponse Packet failed");
                }
                if (WCPConfManager.isCBRequestLogsEnabled()) {
                    logger.log(Level.INFO, "WCPCB--> CBRespose sent. reqid={0} resid={1} poolName={2} remoteIp={3}", new Object[]{reqid, resid, poolName, remoteIp});
                }
            } catch (Exception e) {
                WCPStats.addWCPErrorStats("Exception-sendCBResponse", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, e.getMessage());
                logger.log(Level.SEVERE, "WCPERR--> Exception while sending CBResponse. reqId=" + reqid + " resId=" + resid, e);
            }
        } else {
            throw (new WCPException("PoolName is null. poolName=" + poolName));
        }
    }

    /**
     * The request body is decoded as UTF-8 and turned into a Hashtable by HttpDataWraper, wrapped
     * as a WCPRequest and served by the servlet mapped to its URI. The response object holds reqid
     * and resId, so the servlet can reply through WCPClientResponseDispatcher. A missing servlet
     * gets a 404 and a throwing servlet gets a 500, both carrying the status text.
     */
    public static void handleWCPCBRequest(String poolName, String remoteServerType, String remoteIp, Hashtable<String, String> packetHeaders, String sid, byte[] byteArray) {

        // packetHeaders must not be null, and its reqid is needed later as a Hashtable key.
        String reqid = packetHeaders.get("reqid");
        if (!initialized) {
            logger.log(Level.WARNING, "WCP Not Initialised");
            WCPStats.addWCPErrorStats("handleWCPCBRequest-WCPNotInitialised", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, "WCPNotInitialised");
            return;
        }
        String data = null;
        try {
            data = new String(byteArray, "UTF-8");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WCPERR--> Error while converting byte array to String. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType, e);
            // Decode failure returns before a response object exists or reqid is recorded, so no
            // reply is sent.
            return;
        }
        Hashtable<String, String> ht = (Hashtable) HttpDataWraper.getObject(data);
        WCPRequest req = new WCPRequest(ht);
        req.setRemoteIp(remoteIp);
        // This is the exact format sendCBResponsePacket splits on "@".
        String resId = remoteIp + "@" + poolName;
        WCPResponse res = new WCPResponse(reqid, resId, new WCPClientResponseDispatcher());
        // The record goes in before the servlet runs, so a reply sent during wcpService removes it
        // through sendCBResponsePacket; a request that never gets a reply keeps its entry. A
        // missing reqid header makes this put throw, uncaught.
        cbRequestIdMap.put(reqid, resId);
        String status = null;
        WCPServlet servlet = null;
        if (WCPConfManager.isCBRequestLogsEnabled()) {
            logger.log(Level.INFO, "WCPCB--> CBRequest receiveed. servlet={0} reqid={1} poolName={2} remoteIp={3} sid={4}", new Object[]{req.getURI(), reqid, poolName, remoteIp, sid});
        }
        // Timing starts here, so it covers servlet lookup and service but not request parsing.
        long currTime = System.currentTimeMillis();
        try {
            servlet = WCPServletMapper.getServlet(req.getURI());

            if (servlet != null) {
                try {
                    servlet.wcpService(req, res);
                    // Success only means wcpService returned normally; the servlet sends its own
                    // response through res.
                    status = "Success";
                } catch (Exception e) {
                    status = "ServletException";
                    WCPStats.addWCPErrorStats(status, WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, e.getMessage());
                    logger.log(Level.SEVERE, "WCPERR--> Exception in wcpService. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType, e);
                    // The error reply reuses the status string as the body.
                    res.setResponseStr(status);
                    res.setResponseCode(500);
                    res.sendResponse();
                }
            } else {
                // The servlet-not-found path has its own stats call with the URI instead of the
                // generic error counter.
                status = "ServletNotFound";
                WCPStats.servletNotFound(WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), remoteServerType, remoteIp, req.getURI());
                res.setResponseStr(status);
                res.setResponseCode(404);
                res.sendResponse();
            }
        } catch (Exception ex) {
            // This catch handles failures in getServlet and in the error-branch sendResponse
            // calls; status stays whatever was set, which is null if lookup threw.
            WCPStats.addWCPErrorStats("handleWCPCBRequest", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
            logger.log(Level.SEVERE, "WCPERR--> Error while checking servlet mapping; poolName=" + poolName + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " sid=" + sid, ex);
            return;
        } finally {
            // Runs on every path after the try begins, including the catch's return, so each such
            // request is counted exactly once with its status and elapsed time.
            wcpStats.addWCPCBRequestHits(WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), remoteServerType, remoteIp, req.getURI(), status, System.currentTimeMillis() - currTime);
        }
    }

    /**
     * The byte buffer goes straight into WCPRequestV2 with no UTF-8 step, so there is no early
     * decode failure. Otherwise it follows the Hashtable form: record reqid, look up the servlet
     * and reply 404 or 500 on failure.
     */
    public static void handleWCPCBRequest(String poolName, String remoteServerType, String remoteIp, WMap packetHeaders, String sid, WByteBuffer byteArray) {

        String reqid = (String) packetHeaders.get("reqid");
        if (!initialized) {
            logger.log(Level.WARNING, "WCP Not Initialised");
            WCPStats.addWCPErrorStats("handleWCPCBRequest-WCPNotInitialised", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, "WCPNotInitialised");
            return;
        }
        WCPRequestV2 req = new WCPRequestV2(byteArray);
        req.setRemoteIp(new WString(remoteIp));
        String resId = remoteIp + "@" + poolName;
        WCPResponseV2 res = new WCPResponseV2(reqid, resId, new WCPClientResponseDispatcher());
        cbRequestIdMap.put(reqid, resId);
        String status = null;
        WCPServlet servlet = null;
        if (WCPConfManager.isCBRequestLogsEnabled()) {
            logger.log(Level.INFO, "WCPCB--> CBRequest receiveed. servlet={0} reqid={1} poolName={2} remoteIp={3} sid={4}", new Object[]{req.getURI(), reqid, poolName, remoteIp, sid});
        }
        long currTime = System.currentTimeMillis();
        try {
            // The URI is a WString here, so getString() converts it for servlet lookup and for the
            // stats calls below.
            servlet = WCPServletMapper.getServlet(req.getURI().getString());

            if (servlet != null) {
                try {
                    servlet.wcpService(req, res);
                    status = "Success";
                } catch (Exception e) {
                    status = "ServletException";
                    WCPStats.addWCPErrorStats(status, WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, e.getMessage());
                    logger.log(Level.SEVERE, "WCPERR--> Exception in wcpService. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType, e);
                    res.setResponseStr(new WString(status));
                    res.setResponseCode(500);
                    res.sendResponse();
                }
            } else {
                status = "ServletNotFound";
                WCPStats.servletNotFound(WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), remoteServerType, remoteIp, req.getURI().getString());
                res.setResponseStr(new WString(status));
                res.setResponseCode(404);
                res.sendResponse();
            }
        } catch (Exception ex) {
            WCPStats.addWCPErrorStats("handleWCPCBRequest", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
            logger.log(Level.SEVERE, "WCPERR--> Error while checking servlet mapping; poolName=" + poolName + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " sid=" + sid, ex);
            return;
        } finally {
            wcpStats.addWCPCBRequestHits(WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), remoteServerType, remoteIp, req.getURI().getString(), status, System.currentTimeMillis() - currTime);
        }
    }
}
