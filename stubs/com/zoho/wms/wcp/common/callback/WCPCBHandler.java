/*
 * Stand-in for WCPCBHandler of the com.zoho.wms WCP library, which can't be had: a handler of the packets
 * a pool receives, fed through putData.
 */
package com.zoho.wms.wcp.common.callback;

public abstract class WCPCBHandler {

    public abstract void start();

    public abstract void putData(String source, String ip, Object packet);

    public abstract long getQueueSize();

    public abstract void setPoolSize(int corePoolSize, int maximumPoolSize);

    public abstract void closeCBHandler();
}
