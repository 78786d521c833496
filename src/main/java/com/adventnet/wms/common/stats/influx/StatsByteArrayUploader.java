/*
 * A background thread drains one shared static queue of Stats items and calls dispatch on each in
 * arrival order, while producers call add from any thread.
 */
package com.adventnet.wms.common.stats.influx;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class StatsByteArrayUploader extends Thread {

	private static final Logger LOGGER = Logger.getLogger(StatsByteArrayUploader.class.getName());
	private static LinkedBlockingQueue<Stats> stats = new  LinkedBlockingQueue<Stats>();

	public static void add(Stats stat) {
		stats.add(stat);
	}

	public void run() {
		setName("StatsByteArrayUploader");
		while(true) {
			try {
				Stats stat = stats.take();
				stat.dispatch();
			} catch (InterruptedException e) {
				LOGGER.log(Level.INFO, "StatsByteArrayUploader Unable to dispatch data",e);
				// An interrupt while waiting ends the thread, and items still queued are not
				// dispatched.
				return;
			}
		}
	}	
}
