package com.adventnet.wms.common.components.net.util;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.WCPConfManager;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.zoho.wms.wcp.common.util.BIDirectionalMap;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The calls of the WCP client to the admin server of an api, at the admin URL registered for it: the seeds
 * of the api (opr=seeds; a table of ip -> position in the library's wire form) and its access token
 * (opr=accesstoken; the token as text). Each call carries the api, prd and build log.
 */
public class WCPAdminUtil {

    private static final Logger LOGGER = Logger.getLogger(WCPAdminUtil.class.getName());

    private static Hashtable<String, String[]> apiSecurityMap = new Hashtable<String, String[]>();
    private static String prd = null;
    private static boolean newEncryption = false;

    public static void initialize() {
        apiSecurityMap = new Hashtable<String, String[]>();
        LOGGER.info("[WCPAdminUtil - Initialized!!]");
    }

    public static void setPrd(String product) {
        prd = product;
    }

    public static void registerSecurity(String apiName, String adminURL, String buildLog) {
        if (apiName != null && adminURL != null) {
            apiSecurityMap.put(apiName, new String[]{adminURL, buildLog == null ? "" : buildLog});
        }
    }

    public static String isNewEncryptionEnabled() {
        return Boolean.toString(newEncryption);
    }

    /**
     * Asks the admin server for the seeds of the api and sets them on every pool of the api.
     *
     * @return the HTTP status of the answer; -1 when no admin URL is registered for the api
     */
    public static int refreshWCPDispatcherSeedsList(String poolName, String apiName, String reason) {
        HttpConnection connection = getConnection(apiName, "seeds");
        if (connection == null) {
            return -1;
        }
        connection.addParameter("pool", poolName);
        connection.addParameter("reason", reason == null ? "" : reason);
        try {
            Object reply = connection.doGet();
            if (reply instanceof Hashtable && !((Hashtable) reply).isEmpty()) {
                BIDirectionalMap<String, String> seeds = new BIDirectionalMap<String, String>();
                seeds.putAll((Hashtable<String, String>) reply);
                WCPAPIDispatcher.setSeedsListForAllConnPool(apiName, seeds);
            }
            LOGGER.log(Level.INFO, "WCP--> seeds refreshed. apiName={0} poolName={1} reason={2} seeds={3}", new Object[]{apiName, poolName, reason, reply});
            return connection.getStatusCode();
        } catch (WMSCommunicationException e) {
            LOGGER.log(Level.INFO, "WCP--> unable to get seeds. apiName=" + apiName + " poolName=" + poolName, e);
            return e.getStatus();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "WCP--> unable to set seeds. apiName=" + apiName + " poolName=" + poolName, e);
            return connection.getStatusCode();
        }
    }

    /**
     * Asks the admin server for the access token of the api and keeps it in WCPConfManager.
     */
    public static boolean updateAccessToken(String apiName) {
        HttpConnection connection = getConnection(apiName, "accesstoken");
        if (connection == null) {
            return false;
        }
        try {
            Object reply = connection.doGet();
            if (reply != null && !reply.toString().isEmpty()) {
                WCPConfManager.setAccessToken(apiName, reply.toString());
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "WCP--> unable to get access token. apiName=" + apiName, e);
        }
        return false;
    }

    private static HttpConnection getConnection(String apiName, String opr) {
        String[] security = apiSecurityMap.get(apiName);
        if (security == null) {
            return null;
        }
        HttpConnection connection = new HttpConnection(security[0]);
        connection.addParameter("opr", opr);
        connection.addParameter("api", apiName);
        connection.addParameter("prd", prd == null ? "" : prd);
        connection.addParameter("blog", security[1]);
        return connection;
    }
}
