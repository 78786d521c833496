/*
 * Receives per-notification failures with identifier, status and expiry, plus connection errors
 * and disconnects.
 */
package com.adventnet.wms.nioclient.apns;

public interface APNSListener{
	public void onNotificationFailure(int identifier,int status,int expiry);
	//Error notifications
	public void onConnectError();
	public void onDisconnect();
	
}
