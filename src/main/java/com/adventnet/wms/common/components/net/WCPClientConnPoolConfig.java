/*
 * Builds a client connection-pool configuration with defaults of one to three connections per IP,
 * the URI from WCPConfManager and a WCPStats keyed by apiName and prd. NIO mode is chosen unless
 * BIO is enabled, and setup errors fall back to non-NIO. create() passes the finished config to
 * WCPAPIDispatcher, and the setters return the config so calls can be chained.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.zoho.wms.wcp.common.WCPConnectionPoolConfig;
import com.zoho.wms.wcp.common.exception.WCPException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPClientConnPoolConfig extends WCPConnectionPoolConfig {

	private static final Logger LOGGER = Logger.getLogger(WCPClientConnPoolConfig.class.getName());
	private boolean isSwitchConnPoolEnabled = false;

	public WCPClientConnPoolConfig(String poolName, String context, String prd, String apiName) {
		this.poolName = poolName;
		this.context = context;
		this.prd = prd;
		this.apiName = apiName;
		minConnPerIp = 1;
		maxConnPerIp = 3;
		isNIOClient = !WCPConfManager.isBIOEnabledForWCP();
		if(isNIOClient) {
			try {
				setClientAsNIO();
			} catch(Exception e) {
				// Turns NIO off if initialisation or context creation throws, so the pool is built
				// in non-NIO mode instead of the constructor failing.
				isNIOClient = false;
				LOGGER.log(Level.INFO, "Exception while SETTING NIO CONTEXT",e);
			}
		}
		uri = WCPConfManager.getWCPURI();
		wcpStats = new WCPStats(apiName, prd);
	}

	public int create() throws Exception {
		return WCPAPIDispatcher.createWCPConnPool(this);
	}

	@Override
	public WCPClientConnPoolConfig setClientAsNIO() throws Exception {
		WCPAPIDispatcher.initNIOConf();
		// A context is created only when none is registered under this name, so pools sharing an
		// apiName reuse one context and its thread pools.
		if(!WCPAPIDispatcher.isValidNIOContext("NIO-API-CONTEXT-"+apiName)) {
			WCPAPIDispatcher.createNIOContext("NIO-API-CONTEXT-"+apiName, apiName, prd, WCPConfManager.getNioNetEventMinThread(), WCPConfManager.getNioNetEventMaxThread(), WCPConfManager.getNioMinReadThread(), WCPConfManager.getNioMaxReadThread(), WCPConfManager.getNioMinWriteThread(), WCPConfManager.getNioMaxWriteThread(), WCPConfManager.getNioMinCBThreadCount(), WCPConfManager.getNioMaxCBThreadCount(), WCPConfManager.getNioMinHpCbThreadCount(), WCPConfManager.getNioMaxHpCbThreadCount());
		}
		nioContext= "NIO-API-CONTEXT-"+apiName;
		isNIOClient = true;
		return this;
	}
	
	public WCPConnectionPoolConfig setNIOContext(String nioContext) throws Exception {
		// The context must already be registered; otherwise this throws before changing nioContext
		// or isNIOClient.
		if(!WCPAPIDispatcher.isValidNIOContext(nioContext)) {
			throw new Exception("WCP-->NIO Context is not yet created CONTEXT="+nioContext+" create and register nio context before creating conn pool");
		}
		this.nioContext = nioContext;
		isNIOClient = true;
		return this;
	}
	public WCPConnectionPoolConfig setSwitchConnPool(boolean isSwitchEnabled) {
		isSwitchConnPoolEnabled = isSwitchEnabled;
		return this;
	}
	public WCPConnectionPoolConfig setMaxConn(int maxConn) throws WCPException {
		this.setMaxConnPerIp(maxConn);
		return this;
	}
	public boolean isSwitchConnPoolEnabled() {
		return isSwitchConnPoolEnabled;
	}
}
