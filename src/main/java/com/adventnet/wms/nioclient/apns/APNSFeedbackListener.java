/*
 * Receives feedback results through onResponse, and connection or read failures through the other
 * callbacks.
 */
package com.adventnet.wms.nioclient.apns;

public interface APNSFeedbackListener{
	
	public void onResponse(APNSFeedbackResponse response);
	//Error notifications
	public void onConnectError();
	public void onReadTimeout();
	public void onDisconnect();

}
