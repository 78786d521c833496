/*
 * Base for queued statistics items: each carries a time key, and subclasses supply the dispatch
 * step.
 */
package com.adventnet.wms.common.stats.influx;

abstract class Stats {
	protected long timeKey;
	
	protected abstract void dispatch();
}
