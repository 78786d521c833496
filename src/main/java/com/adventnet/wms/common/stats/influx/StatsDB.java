package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.components.constants.ComponentConstants;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point of the stats: addData records values against a stat key whose definition StatsConf holds.
 * A definition marked for instant dispatch is sent at once; the others are accumulated and flushed
 * every sample time of the definition (a minute when it names none).
 */
public class StatsDB {

	private static final Logger LOGGER = Logger.getLogger(StatsDB.class.getName());
	private static final long DEFAULT_FLUSH_INTERVAL = 60 * 1000L;
	private static final ConcurrentHashMap<String, StatRecord> RECORDS = new ConcurrentHashMap<String, StatRecord>();
	private static final ConcurrentHashMap<String, Long> LAST_FLUSH = new ConcurrentHashMap<String, Long>();
	/**
	 * This stays null until initialize is given a product. initialize() with no product keeps the
	 * current one.
	 */
	private static String prd = null;
	private static Thread flusher = null;

	public static void initialize() {
		initialize(prd);
	}

	/**
	 * Sets the product the stats belong to, makes the error monitoring definitions exist and starts the flush.
	 */
	public static synchronized void initialize(String product) {
		// A null product leaves the earlier one in place.
		if(product != null) {
			prd = product;
		}
		StatsConf.initErrorMonitoring();
		// The method is synchronized, so only one flush thread runs however often initialize is
		// called. It is a daemon, so it never holds the JVM open.
		if(flusher == null) {
			flusher = new Thread(StatsDB::flushLoop, "StatsDBFlusher");
			flusher.setDaemon(true);
			flusher.start();
		}
	}

	public static String getPrd() {
		return prd;
	}

	/**
	 * @param statKey the key of a definition loaded in StatsConf
	 * @param values the tag, string field and field values, in the order of the definition
	 */
	public static void addData(String statKey, Object... values) {
		StatRecord record = getRecord(statKey);
		// Keys with no definition, or a malformed one, are silently ignored.
		if(record == null) {
			return;
		}
		// The key comes first, then the values. For example, recordError(3, 7, 1L) stores
		// ["moduleerror", 3, 7, 1L].
		Object[] data = new Object[values.length + 1];
		data[0] = statKey;
		System.arraycopy(values, 0, data, 1, values.length);
		if(record.isInstantDispatch()) {
			record.dispatchData(System.currentTimeMillis(), data);
		}
		else if(record.isRangeData()) {
			record.addRangeData(data);
		}
		else {
			record.addData(data);
		}
	}

	public static void recordError(int moduleCode, int errorCode, long count) {
		addData("moduleerror", moduleCode, errorCode, count);
	}

	private static StatRecord getRecord(String statKey) {
		StatRecord record = RECORDS.get(statKey);
		if(record == null) {
			String def = StatsConf.getStatDefs().get(statKey);
			if(def == null) {
				return null;
			}
			try {
				record = new StatRecord(statKey, def);
			}
			catch(Exception e) {
				LOGGER.log(Level.INFO, "Malformed stat definition " + statKey, e);
				recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_MALFORMED.getErrorCode(), 1L);
				return null;
			}
			LAST_FLUSH.putIfAbsent(statKey, System.currentTimeMillis()); // before the flush thread can see the record
			// Two threads may build a record for the same key; only the first stored is kept, and
			// both callers use it.
			StatRecord existing = RECORDS.putIfAbsent(statKey, record);
			if(existing != null) {
				return existing;
			}
		}
		return record;
	}

	private static void flushLoop() {
		while(true) {
			try {
				// Records are checked every 200 ms, so a flush can come up to 200 ms after its
				// interval ends.
				Thread.sleep(200);
				long now = System.currentTimeMillis();
				for(String statKey : RECORDS.keySet()) {
					StatRecord record = RECORDS.get(statKey);
					long interval = record.isSampleTimeAvailable() ? record.getSampleTimeInMills() : DEFAULT_FLUSH_INTERVAL;
					// Instant dispatch records are sent from addData and never flushed here.
					if(record.isInstantDispatch() || now - LAST_FLUSH.get(statKey) < interval) {
						continue;
					}
					// The flush time moves on even when nothing is accumulated, so each interval
					// counts from this check.
					LAST_FLUSH.put(statKey, now);
					ConcurrentHashMap stats = record.getStatsData();
					if(!stats.isEmpty()) {
						// Milliseconds become nanoseconds, so 1000 ms is sent as 1000000000.
						record.dispatchDataAccumulated(0, stats, now * 1000000L);
					}
				}
			}
			catch(Exception e) {
				// This catch sits inside the loop, so one failure does not stop the thread. The
				// records left in this pass wait for the next one.
				LOGGER.log(Level.INFO, "Exception while flushing stats", e);
			}
		}
	}
}
