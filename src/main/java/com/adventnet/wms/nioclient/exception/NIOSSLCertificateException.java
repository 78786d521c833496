package com.adventnet.wms.nioclient.exception;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NIOSSLCertificateException extends CertificateException {

	private int errorCode = -1;
	private String errorMsg = null;

	private static Logger logger = Logger.getLogger(NIOSSLCertificateException.class.getName());

	public NIOSSLCertificateException(String errorMsg) {
	    super(errorMsg);
	    updateErrorCode(errorMsg,null);
	}

	public NIOSSLCertificateException(String errorMsg, Exception ex) {
	    super(errorMsg, ex);
	    updateErrorCode(errorMsg,ex);
	} 

	public NIOSSLCertificateException(Exception ex) {
	    super(ex);
	    updateErrorCode(null,ex);
	} 

	private void updateErrorCode(String errorMsg, Exception ex){
	    try{
		if(ex != null){
		  if(ex instanceof CertificateEncodingException){
		     errorCode = 2;
		  }else if(ex instanceof CertificateExpiredException){
		     errorCode = 3;
		  }else if(ex instanceof CertificateNotYetValidException){
		     errorCode = 4;
		  }else if(ex instanceof CertificateParsingException){
		     errorCode = 5;
		  }else if(ex instanceof CertificateException){ // after its subtypes
		     errorCode = getErrorCodeFromMsg(errorMsg);
		     if(errorCode == -1){
			errorCode = 1;
		     }
		  }
		}
		if(errorCode == -1 && errorMsg != null){
		   errorCode = getErrorCodeFromMsg(errorMsg);
		}
		this.errorMsg = errorMsg;
	    }catch(Exception e){
		logger.log(Level.INFO,"Exception in update Error code ",e);
	    }
	}

	private int getErrorCodeFromMsg(String errorMsg){
	   int code = -1;
	   if(errorMsg != null){
	      if(errorMsg.equals("Certificate Expired")){
		 code = 3;
	      }else if(errorMsg.equals("Subject DN not present")){
		 code = 6;
	      }else if(errorMsg.equals("Subject DN Mismatch")){
		 code = 7;
	      }else if(errorMsg.equals("signature verification failed")){
		 code = 8;
	      }else if(errorMsg.equals("subject/issuer verification failed of")){
		 code = 9;
	      }else if(errorMsg.equals("Unknown issue")){
		 code = 1;
	      }
	   }
	   return code;
	}

	public int getErrorCode(){
	    return this.errorCode;
	}

	public String getErrorMsg(){
		return this.errorMsg;
	}

}
