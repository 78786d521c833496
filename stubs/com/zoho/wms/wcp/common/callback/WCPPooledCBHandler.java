/*
 * Part of the stand-in for the com.zoho.wms WCP library, which can't be had: a call-back handler that
 * runs each packet on a thread pool with a bounded queue.
 */
package com.zoho.wms.wcp.common.callback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WCPPooledCBHandler extends WCPCBHandler {

    private static final Logger LOGGER = Logger.getLogger(WCPPooledCBHandler.class.getName());

    private final ArrayBlockingQueue<Runnable> queue;
    private ThreadPoolExecutor executor;

    protected WCPPooledCBHandler(int queueSize) {
        queue = new ArrayBlockingQueue<>(Math.max(queueSize, 1));
    }

    protected abstract void handle(String source, String ip, Object packet) throws Exception;

    public synchronized void start() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, queue);
        }
    }

    public void putData(String source, String ip, Object packet) {
        start();
        executor.execute(() -> {
            try {
                handle(source, ip, packet);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "WCP call-back handler failed. source=" + source + " ip=" + ip, e);
            }
        });
    }

    public long getQueueSize() {
        return queue.size();
    }

    public synchronized void setPoolSize(int corePoolSize, int maximumPoolSize) {
        start();
        if (maximumPoolSize >= executor.getCorePoolSize()) {
            executor.setMaximumPoolSize(maximumPoolSize);
            executor.setCorePoolSize(corePoolSize);
        } else {
            executor.setCorePoolSize(corePoolSize);
            executor.setMaximumPoolSize(maximumPoolSize);
        }
    }

    public synchronized void closeCBHandler() {
        if (executor != null) {
            executor.shutdown();
        }
    }
}
