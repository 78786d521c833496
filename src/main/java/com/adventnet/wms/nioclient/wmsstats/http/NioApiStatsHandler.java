package com.adventnet.wms.nioclient.wmsstats.http;

/**
 * The stats handler of an NIO context: the api and product its stats belong to.
 */
public class NioApiStatsHandler {

	private final String apiName;
	private final String prd;

	/**
	 * Both values are fixed at construction.
	 */
	public NioApiStatsHandler(String apiName, String prd) {
		this.apiName = apiName;
		this.prd = prd;
	}
}
