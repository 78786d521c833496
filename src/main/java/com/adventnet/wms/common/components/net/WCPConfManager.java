/*
 * Holds static WCP client settings and per-API access tokens on top of the shared WCP config base
 * class. The static initializer calls initialize once at class load, which records the local host
 * address and sets the default request timeout. Tokens are cached in a map. When a token is
 * missing, lookups fall back to a refresh through WCPAdminUtil that is throttled and locked per
 * API. Domain-based lookups skip the cache and come from WCPSessionManager.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.zoho.wms.wcp.common.wcputil.WCPUtil;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPConfManager extends com.zoho.wms.wcp.common.WCPConfManager {

	private static final Logger LOGGER = Logger.getLogger(WCPConfManager.class.getName());
	private static boolean sslEnabled = false;
	/**
	 * Cached token per API name, filled by setAccessToken and read back after a refresh.
	 */
	private static Hashtable<String,String> accessTokenMap = new Hashtable<String,String>();
	/**
	 * Epoch milliseconds of the last successful refresh per API name, so each name is refreshed at
	 * most once every 10 seconds.
	 */
	private static Hashtable<String,Long> lastUpdatedAccesskeyTime = new Hashtable<>();
	// default values
	private static String wcpURI = "/wcpapi";
	/**
	 * Transport defaults; of these, only the BIO flag and the selector pool thread count have
	 * setters.
	 */
	protected static boolean enableBIOForWCP = true;
	protected static int nioNetEventMinThread = 1;
	protected static int nioNetEventMaxThread = 2;
	protected static int nioMinReadThread = 1;
	protected static int nioMaxReadThread = 3;
	protected static int nioMinWriteThread = 1;
	protected static int nioMaxWriteThread = 3;
	protected static int nioMinCBThreadCount = 1;
	protected static int nioMaxCBThreadCount = 3;
	protected static int nioMinHpCbThreadCount = 1;
	protected static int nioMaxHpCbThreadCount = 2;
	protected static int nioSelectorPoolFactoryThreadCount = 3;

	static {
		initialize();
	}
	
	public static boolean initialize() {
		try {
			// serverIp is inherited; if the local host cannot be resolved, the exception is
			// ignored and its previous value stays.
			serverIp = InetAddress.getLocalHost().getHostAddress();
		} catch(Exception e) { }
		setDefaultValue();
		
		LOGGER.info("[WCP] WCP Conf Manager initialised successfully. ");
		return true;
	}

	private static void setDefaultValue() {
		//default value
		requestTimeOutInMillis = 10000L;
	}

	public static boolean isSSLEnabled() {
		return sslEnabled;
	}
	
	public static void setAccessToken(String apiName, String accessToken) {
		accessTokenMap.put(apiName, accessToken);
	}
	
	/**
	 * Forces a refresh, still subject to the 10 second throttle; the token is discarded.
	 */
	public static void updateAccessToken(String apiName) {
		getAccessToken(apiName,true,false);
	}
	
	public static String getAccessToken(String apiName) {
		return getAccessToken(apiName,false,false);
	}
	
	public static String getAccessToken(String apiName, boolean isDomainBased) {
		return getAccessToken(apiName,false,isDomainBased);
	}

	private static String getAccessToken(String apiName, boolean forceUpdate, boolean isDomainBased) {
		if(isDomainBased) {
			return WCPSessionManager.getISCSign(apiName);
		}
		// A cached token is returned unless forceUpdate is set; with no cached entry, even a plain
		// lookup triggers a refresh.
		if(!forceUpdate && accessTokenMap.containsKey(apiName)) {
			return accessTokenMap.get(apiName);
		}
		try {
			// If the token was refreshed at t=0, a call at t=4000 returns the cached token and a
			// call at t=12000 refreshes again. The check is repeated inside the lock so that
			// threads that waited reuse the token another thread just fetched.
			if(lastUpdatedAccesskeyTime.containsKey(apiName)) {
				long time = lastUpdatedAccesskeyTime.get(apiName);
				if((System.currentTimeMillis()-time) < 10000) {
					return accessTokenMap.get(apiName);
				}
			}
			synchronized(WCPUtil.getObjLock(apiName)) {
				if(lastUpdatedAccesskeyTime.containsKey(apiName)) {
					long time = lastUpdatedAccesskeyTime.get(apiName);
					if((System.currentTimeMillis()-time) < 10000) {
						return accessTokenMap.get(apiName);
					}
				}
				// The return value is read from accessTokenMap after the update, so it is whatever
				// the update left there; if the update fails, the method falls through to return
				// null.
				if(WCPAdminUtil.updateAccessToken(apiName)) {
					LOGGER.log(Level.INFO, "WCPAPI--> AccessToken updated successfully. apiName={0}", new Object[] {apiName});
					lastUpdatedAccesskeyTime.put(apiName, System.currentTimeMillis());
					return accessTokenMap.get(apiName);
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"WCPAPI--> Exception while getting accessToken. apiName="+apiName, e);
			return null;
		} finally {
			WCPUtil.releaseObjLock(apiName);
		}
		return null;
	}

	public static String getWCPURI() {
		return wcpURI;
	}

	public static void setBIOForWCP(boolean isBIOEnabled) {
		enableBIOForWCP = isBIOEnabled;
	}

	public static void setNIOSelectorPoolFactoryThreadCount(int nioSelectorPoolFactoryThreadcount) {
		nioSelectorPoolFactoryThreadCount = nioSelectorPoolFactoryThreadcount;
	}

	public static int getNIOSelectorPoolFactoryThreadCount() {
		return nioSelectorPoolFactoryThreadCount;
	}

	public static int getNioNetEventMinThread() {
		return nioNetEventMinThread;
	}

	public static int getNioNetEventMaxThread() {
		return nioNetEventMaxThread;
	}

	public static int getNioMinReadThread() {
		return nioMinReadThread;
	}

	public static int getNioMaxReadThread() {
		return nioMaxReadThread;
	}

	public static int getNioMinWriteThread() {
		return nioMinWriteThread;
	}

	public static int getNioMaxWriteThread() {
		return nioMaxWriteThread;
	}

	public static int getNioMinCBThreadCount() {
		return nioMinCBThreadCount;
	}

	public static int getNioMaxCBThreadCount() {
		return nioMaxCBThreadCount;
	}

	public static int getNioMinHpCbThreadCount() {
		return nioMinHpCbThreadCount;
	}

	public static int getNioMaxHpCbThreadCount() {
		return nioMaxHpCbThreadCount;
	}

	public static boolean isBIOEnabledForWCP() {
		return enableBIOForWCP;
	}
}
