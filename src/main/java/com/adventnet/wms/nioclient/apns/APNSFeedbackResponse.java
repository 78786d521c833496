/*
 * Collects devices reported as failed; getFailedDevices returns the live list itself, not a copy.
 */
package com.adventnet.wms.nioclient.apns;

import java.util.ArrayList;

public class APNSFeedbackResponse{
	
	private ArrayList failedDevices = new ArrayList();
	
	public void addDevice(APNSDevice device){
		failedDevices.add(device);
	}

	public ArrayList getFailedDevices(){
		return failedDevices;
	}
}
