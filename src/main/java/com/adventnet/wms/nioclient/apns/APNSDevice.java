package com.adventnet.wms.nioclient.apns;

import java.util.Date;

/**
 * Holds one failed-device record that may arrive split across reads. The stage records which
 * fields are already set, so parsing can resume where it stopped.
 */
public class APNSDevice {
	
	private int stage=0; //default initializing stage
	private long timestamp;
	private int tokenlength;
	private String devicetoken;
	
	/**
	 * Stages advance in this order, and each setter moves to the next one. The fall-through switch
	 * in APNSFeedbackRequest depends on this order.
	 */
	protected final static int INIT = 0;
	protected final static int TIMESTAMP_READ = 1;
	protected final static int TOKEN_LENGTH_READ = 2;
	protected final static int COMPLETED = 3;
	

	public APNSDevice(){
		stage = INIT;
	}

	/*
	 * UNIX epoch date in big endian byte order
	 */
	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
		this.stage = TIMESTAMP_READ;
	}

	/*
	 * Device Token length in big endian byte order
	 */
	public void setTokenLength(int tokenlength){
		this.tokenlength = tokenlength;
		this.stage = TOKEN_LENGTH_READ;
	}

	/*
	 * Device Token as a hex string
	 */
	public void setToken(String devicetoken){
		this.devicetoken = devicetoken;
		this.stage = COMPLETED;
	}

	public int getStage(){
		return stage;
	}

	public long getTimestamp(){
		return timestamp;
	}

	public String getLastActivity(){
		// For example, 1000 seconds becomes 1000000 ms.
		return (new Date(timestamp * 1000L)).toString(); // the timestamp is in seconds
	}

	public int getTokenLength(){
		return tokenlength;
	}

	public String getDeviceToken(){
		return devicetoken;
	}
}
