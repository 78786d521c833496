/*
 * Stand-in for WCPConnectionPoolConfig of the com.zoho.wms WCP library, which can't be had: the settings
 * a connection pool is made from.
 */
package com.zoho.wms.wcp.common;

import com.zoho.wms.wcp.common.exception.WCPException;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class WCPConnectionPoolConfig {

    protected String poolName;
    protected String context;
    protected String prd;
    protected String apiName;
    protected int minConnPerIp = 1;
    protected int maxConnPerIp = 1;
    protected boolean isNIOClient = false;
    protected String uri;
    protected WCPCommonStats wcpStats;
    protected String nioContext;
    private int port = 7070;
    private String buildLog;
    private String adminURL;
    private int ipQueueSize = 1000;
    private int newConnThreshold = 80;
    private boolean wdsEnabled = false;
    private Proxy proxy = null;

    public WCPConnectionPoolConfig setClientAsNIO() throws Exception {
        isNIOClient = true;
        return this;
    }

    public WCPConnectionPoolConfig setClientAsBIO() {
        isNIOClient = false;
        return this;
    }

    public void setMaxConnPerIp(int maxConnPerIp) throws WCPException {
        if (maxConnPerIp < 1) {
            throw new WCPException("Invalid maxConnPerIp " + maxConnPerIp);
        }
        this.maxConnPerIp = maxConnPerIp;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setBuildLog(String buildLog) {
        this.buildLog = buildLog;
    }

    public void setAdminURL(String adminURL) {
        this.adminURL = adminURL;
    }

    public void setIpQueueSize(int ipQueueSize) {
        this.ipQueueSize = ipQueueSize;
    }

    public void setWDSEnabled(boolean wdsEnabled) {
        this.wdsEnabled = wdsEnabled;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setProxy(String host, int port) {
        this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public String getPoolName() {
        return poolName;
    }

    public String getContext() {
        return context;
    }

    public String getPrd() {
        return prd;
    }

    public String getApiName() {
        return apiName;
    }

    public String getURI() {
        return uri;
    }

    public String getNIOContext() {
        return nioContext;
    }

    public int getMaxConnPerIp() {
        return maxConnPerIp;
    }

    public int getPort() {
        return port;
    }

    public String getBuildLog() {
        return buildLog;
    }

    public String getAdminURL() {
        return adminURL;
    }

    public int getIpQueueSize() {
        return ipQueueSize;
    }

    /** Percentage of the queue size at which a pool opens another connection. */
    public int getNewConnThreshold() {
        return newConnThreshold;
    }

    public boolean isWDSEnabled() {
        return wdsEnabled;
    }

    /** Domain based pools connect to one domain instead of seeds; this stand-in has none. */
    public boolean isDomainBased() {
        return false;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public int getCallBackCorePoolSize() {
        return 1;
    }

    public int getCallBackMaxPoolSize() {
        return 1;
    }

    public int getResponseCorePoolSize() {
        return 1;
    }

    public int getResponseMaxPoolSize() {
        return 1;
    }
}
