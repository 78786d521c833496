package com.adventnet.wms.common.websocket;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the query connections alive: a daemon thread calls doPing() on every registered
 * connection well inside its ping interval.
 */
public class WSQueryConnectionMonitor extends Thread {

	private static final Logger logger = Logger.getLogger(WSQueryConnectionMonitor.class.getName());

	private static final long CHECK_INTERVAL = 10 * 1000L;

	// a connection may remove and re-add itself while the set is walked
	private static final Set<WebSocketQueryV13> connections = ConcurrentHashMap.newKeySet();

	private static WSQueryConnectionMonitor monitor = null;

	private WSQueryConnectionMonitor() {
		super("WSQueryConnectionMonitor");
		setDaemon(true);
	}

	/**
	 * Starts the monitor thread once.
	 *
	 * @return false when this call started the monitor, true when it was already running
	 */
	public static synchronized boolean startMonitor() {
		if (monitor != null) {
			return true;
		}
		monitor = new WSQueryConnectionMonitor();
		monitor.start();
		return false;
	}

	public static void registerWSConnectionForMonitor(WebSocketQueryV13 connection) {
		connections.add(connection);
	}

	public static void removeWSConnectionMonitoring(WebSocketQueryV13 connection) {
		connections.remove(connection);
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(CHECK_INTERVAL);
				for (WebSocketQueryV13 connection : connections) {
					connection.doPing();
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "GS --> Exception in WS query connection monitor", e);
			}
		}
	}
}
