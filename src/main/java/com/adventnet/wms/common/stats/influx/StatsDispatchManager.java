package com.adventnet.wms.common.stats.influx;

import java.util.HashMap;

/**
 * Gathers the line-protocol lines of each db and retention policy into a StatsByteArray and queues it to the
 * uploader, which it starts once. Lines keep joining a queued batch until the uploader takes it.
 */
public class StatsDispatchManager {

	private static final HashMap<String, StatsByteArray> PENDING = new HashMap<String, StatsByteArray>();
	private static StatsByteArrayUploader uploader = null;

	public static void dispatch(String db, String rp, String statType, byte[] line, String measurement) {
		startUploader();
		synchronized(PENDING) {
			StatsByteArray batch = PENDING.get(db + "/" + rp);
			if(batch == null || !batch.add(line, measurement)) {
				batch = new StatsByteArray(db, rp);
				batch.add(line, measurement);
				PENDING.put(db + "/" + rp, batch);
				StatsByteArrayUploader.add(batch);
			}
		}
	}

	static void taken(StatsByteArray batch) {
		synchronized(PENDING) {
			PENDING.remove(batch.getDb() + "/" + batch.getRp(), batch);
		}
	}

	private static synchronized void startUploader() {
		if(uploader == null) {
			uploader = new StatsByteArrayUploader();
			uploader.setDaemon(true);
			uploader.start();
		}
	}
}
