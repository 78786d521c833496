/*
 * Collects the line-protocol bytes of one db and retention policy, with a count of lines per
 * measurement, until dispatch marks the batch taken and posts it. StatsDispatchManager keeps
 * adding lines while add returns true, and opens a new batch once it returns false.
 */
package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The lines of one db and retention policy, written to the Influx write API of a stats server.
 * A write answered with other than 2xx is counted in "statsdberror"; each write in "influx_write_usage".
 */
class StatsByteArray extends Stats {

	private static final Logger LOGGER = Logger.getLogger(StatsByteArray.class.getName());

	private final String db;
	private final String rp;
	private final ByteArrayOutputStream lines = new ByteArrayOutputStream();
	private final Map<String, Integer> measurements = new HashMap<String, Integer>();
	private boolean taken = false;

	StatsByteArray(String db, String rp) {
		this.db = db;
		this.rp = rp;
		this.timeKey = System.currentTimeMillis();
	}

	String getDb() {
		return db;
	}

	String getRp() {
		return rp;
	}

	/**
	 * @return false when the batch is already taken for upload
	 */
	synchronized boolean add(byte[] line, String measurement) {
		// The flag is checked under the same lock that dispatch uses to set it, so every accepted
		// line is in the bytes that dispatch later reads.
		if(taken) {
			return false;
		}
		lines.write(line, 0, line.length);
		// For example, three lines of "cpu" give cpu -> 3.
		measurements.merge(measurement, 1, Integer::sum);
		return true;
	}

	protected void dispatch() {
		synchronized(this) {
			taken = true;
		}
		// This removes the pending entry only while it is still this batch, so a newer batch for
		// the same key stays.
		StatsDispatchManager.taken(this);
		String server = StatsConf.getServer();
		// With no server configured, the lines are dropped and nothing is counted.
		if(server == null) {
			return;
		}
		try {
			String url = "http://" + server + "/write?db=" + URLEncoder.encode(db, "UTF-8")
					+ (rp.isEmpty() ? "" : "&rp=" + URLEncoder.encode(rp, "UTF-8")) + "&precision=ns";
			HttpConnection connection = new HttpConnection(url);
			try {
				connection.doPost(lines.toByteArray(), new Hashtable());
			}
			catch(WMSCommunicationException e) {
				StatsDB.addData("statsdberror", db, e.getStatus(), StatsDB.getPrd(), "write_failed", 1);
			}
			// Usage is still counted after a failed write, but not when another exception skips
			// this loop.
			for(Map.Entry<String, Integer> entry : measurements.entrySet()) {
				StatsDB.addData("influx_write_usage", db, entry.getKey(), StatsDB.getPrd(), entry.getValue());
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.INFO, "Unable to write stats to " + server, e);
		}
	}
}
