/*
 * Builds a JSON push payload whose top-level "aps" object holds badge, alert and sound, with
 * custom keys placed beside it. toString serialises the payload, and getBytes encodes that text in
 * the chosen charset. Expiry and OS version are only stored here and are never written into the
 * JSON.
 */
package com.adventnet.wms.nioclient.apns;

import org.json.JSONException;
import org.json.JSONObject;

public class APNSPayload{
	private final String APS="aps";
	private final String BADGE="badge";
	private final String ALERT="alert";
	private final String SOUND="sound";
	private String charset = "UTF-8";
	private int osVersion = APNSDeviceTypes.IOS_7; //default IOS version
	private JSONObject payload;
	private JSONObject apsObject;
	private int expiry=86400; //default of 1 day

	
	/**
	 * The aps object is put into the payload by reference, so values added to apsObject later
	 * still appear in the output.
	 */
	public APNSPayload() throws JSONException{
		payload = new JSONObject();
		apsObject = new JSONObject();
		payload.put(APS,apsObject);
	}
	
	public JSONObject getAPSObject(){
		return apsObject;
	}

	/**
	 * With check set, putOpt quietly skips a null name or value; without it, put is called
	 * directly.
	 */
	public void addCustomData(String name,Object value,boolean check) throws JSONException{
		if(check){
			payload.putOpt(name,value);
		} else{
			payload.put(name,value);
		}
	}

	private void addAPSData(String name,int data,boolean check) throws JSONException{
		if(check){
			apsObject.putOpt(name,data);
		} else{
			apsObject.put(name,data);
		}
	}

	private void addAPSData(String name,String data,boolean check) throws JSONException{
		if(check){
			apsObject.putOpt(name,data);
		} else{
			apsObject.put(name,data);
		}
	}

	private void addAPSData(String name,Object data,boolean check) throws JSONException{
		if(check){
			apsObject.putOpt(name,data);
		} else{
			apsObject.put(name,data);
		}
	}


	public void addBadge(int badge) throws JSONException{
		addAPSData(BADGE,badge,true);
	}

	/**
	 * Badge, alert and sound all go through putOpt, so a null alert or sound leaves the key out.
	 */
	public void addAlert(String alert) throws JSONException{
		addAPSData(ALERT,alert,true);
	}

	public void addAlert(Object alert) throws JSONException{
		addAPSData(ALERT,alert,true);
	}

	public void addSound() throws JSONException{
		addSound("default");
	}
	public void addSound(String sound) throws JSONException{
		addAPSData(SOUND,sound,true);
	}

	public void setExpiry(int sec){
		expiry = sec;				
	}
	public int getExpiry(){
		return expiry;				
	}
	public void setEncoding(String charset){
		this.charset = charset;				
	}
	
	/*
	 * Set the OS version of the device to maintain the support of older IOS that lacks in Push Notification features 
	 * which is added in later versions
	 */
	public void setOSVersion(int osVersion){
		// A version outside the supported range is ignored, and the previous value is kept.
		if(!(osVersion < APNSDeviceTypes.IOS_OLDEST_SUPPORTED_VERSION || osVersion > APNSDeviceTypes.IOS_LATEST_SUPPORTED_VERSION)){
			this.osVersion = osVersion;	
		}			
	}
	public int getOSVersion(){
		return osVersion;				
	}
	/**
	 * Throws UnsupportedEncodingException if setEncoding was given a charset name the platform
	 * does not know.
	 */
	public byte[] getBytes() throws Exception{
		return toString().getBytes(charset);
	}
	public String toString(){
		return payload.toString();
	}
}
