/*
 * Pairs each HTTP-style outcome with a numeric status code and a message string, both fixed at
 * declaration and read through the two getters.
 */
package com.adventnet.wms.common.zvp.constants;

public class ZVPResponseConstants {
	
	public enum HTTPResponse {
		
		SUCCESS (200, "SUCCESS"),
		BAD_REQUEST (400,"BAD_REQUEST"),
		/**
		 * The message is spelled UNAUTHORIZED_ACCESS, unlike the constant name, so matching on
		 * message text needs that spelling.
		 */
		UNAUTHORISED_ACCESS(403,"UNAUTHORIZED_ACCESS"),
		UNKNOWN_OPERATION(404,"UNKNOWN_OPERATION"),
		REDIRECTION(301,"REDIRECTION"),
		SERVERERROR(500,"SERVERERROR");
		
		private final int responsecode;
		
		private final String responsemsg;
		
		private HTTPResponse(int responsecode,String responsemsg){
			this.responsecode=responsecode;
			this.responsemsg=responsemsg;
		}
		
		public int getResponseCode(){
			return responsecode;
		}
		public String getResponseMessage(){
			return responsemsg;
		}
		
		
	}
	
	
	

}
