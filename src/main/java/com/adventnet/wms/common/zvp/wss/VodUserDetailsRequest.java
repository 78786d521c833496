/*
 * Wraps four request values (origin, serviceInfo, version and pop) in one string-keyed Hashtable,
 * which the getters read back and toString passes to HttpDataWraper.getString.
 */
package com.adventnet.wms.common.zvp.wss;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

public class VodUserDetailsRequest {
	
	private Hashtable<String,String> details;
	
	//Request Parameters
	private static final String ORIGIN = "origin";
	private static final String SERVICE_INFO = "serviceInfo";
	private static final String VERSION = "version";
	private static final String POP = "pop";
	
	/**
	 * Every argument must be non-null, because Hashtable.put throws NullPointerException on a null
	 * value.
	 */
	public VodUserDetailsRequest(String origin, String serviceInfo, String version, String pop){
		this.details = new Hashtable<String, String> ();
		details.put(ORIGIN, origin);
		details.put(SERVICE_INFO, serviceInfo);
		details.put(VERSION, version);
		details.put(POP, pop);
	}
	
	/**
	 * Keeps the caller's table itself, so later changes on either side are seen by both; a key
	 * absent from it makes its getter return null.
	 */
	public VodUserDetailsRequest(Hashtable<String, String> details){
		this.details = details;
	}
	
	public String getOrigin(){
		return details.get(ORIGIN);
	}
	
	public String getServiceInfo(){
		return details.get(SERVICE_INFO);
	}
	
	public String getVersion(){
		return details.get(VERSION);
	}
	
	public String getPop(){
		return details.get(POP);
	}
	
	/**
	 * Returns the live table, not a copy.
	 */
	public Hashtable<String, String> getDetails(){
		return details;
	}
	
	public String toString(){
		return HttpDataWraper.getString(details);
	}
	
}
