/*
 * Holds authorization reply fields as string pairs in one Hashtable. The table is filled by a
 * constructor for a success result with six fields, by one for a failure result with status and
 * error message, or by wrapping an existing table. Setters write into the same table afterwards,
 * and toString hands it to HttpDataWraper.getString.
 */
package com.adventnet.wms.common.zvp.wss;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

public class VodUserDetailsResponse {

	/**
	 * Single store for every field; the key constants below are the only keys the accessors read
	 * or write.
	 */
	private Hashtable<String,String> details;
	
	//Unique Constants
	private static final String AUTH_STATUS = "auth_status";
	private static final String PRD = "prd";
	private static final String CONTENT_ID = "content_id";
	private static final String STORAGE_NAME = "storage_name";
	private static final String FD_TYPE = "fd_type";
	private static final String RTC_VIEWER_ID = "rtc_viewer_id";
	private static final String ERROR_MSG = "error_msg";

	/**
	 * Starts empty, so every getter returns null until its matching setter runs.
	 */
	public VodUserDetailsResponse(){
		this.details = new Hashtable<String, String> ();
	}

	/**
	 * All six values must be non-null, since Hashtable.put throws NullPointerException on null; no
	 * error_msg entry is stored, so getErrorMsg returns null.
	 */
	public VodUserDetailsResponse(String auth_status,
			String prd,
			String content_id,
			String storage_name,
			String fd_type,
			String rtc_viewer_id){
		this.details = new Hashtable<String, String> ();
		details.put(AUTH_STATUS, auth_status);
		details.put(PRD,prd);
		details.put(CONTENT_ID, content_id);
		details.put(STORAGE_NAME, storage_name);
		details.put(FD_TYPE, fd_type);
		details.put(RTC_VIEWER_ID, rtc_viewer_id);
	}

	/**
	 * Stores only auth_status and error_msg, so getPrd, getContentId, getStorageName, getFdType
	 * and getRtcViewerId return null for this form.
	 */
	public VodUserDetailsResponse(String authStatus, String errorMsg) {
		this.details = new Hashtable<String, String> ();
		details.put(AUTH_STATUS, authStatus);
		details.put(ERROR_MSG, errorMsg);
	}
	
	/**
	 * Shares the passed table rather than copying it.
	 */
	public VodUserDetailsResponse(Hashtable<String,String> details){
		this.details=details;
	}
	
	public String getAuthStatus(){
		return details.get(AUTH_STATUS);
	}
	
	/**
	 * Replaces any earlier status; like every setter here, a null argument throws
	 * NullPointerException from Hashtable.put.
	 */
	public void setAuthStatus(String authStatus){
		details.put(AUTH_STATUS, authStatus);
	}
	
	public String getPrd(){
		return details.get(PRD);
	}
	
	public void setPrd(String prd){
		details.put(PRD, prd);
	}
	
	public String getContentId(){
		return details.get(CONTENT_ID);
	}
	
	public void setContentId(String contentId){
		details.put(CONTENT_ID, contentId);
	}
	
	public String getStorageName(){
		return details.get(STORAGE_NAME);
	}
	
	public void setStorageName(String storageName){
		details.put(STORAGE_NAME, storageName);
	}
	
	public String getFdType(){
		return details.get(FD_TYPE);
	}
	
	public void setFdType(String fdType){
		details.put(FD_TYPE, fdType);
	}
	
	public String getRtcViewerId(){
		return details.get(RTC_VIEWER_ID);
	}
	
	public void setRtcViewerId(String rtcViewerId){
		details.put(RTC_VIEWER_ID, rtcViewerId);
	}

	public String getErrorMsg(){
		return details.get(ERROR_MSG);
	}

	public void setErrorMsg(String errorMsg){
		details.put(ERROR_MSG, errorMsg);
	}
	
	/**
	 * Returns the live table, so changes made through it show in the getters.
	 */
	public Hashtable<String,String> getDetails(){
		return details;
	}
	
	@Override
	public String toString() {
		return HttpDataWraper.getString(details);
	}
}
