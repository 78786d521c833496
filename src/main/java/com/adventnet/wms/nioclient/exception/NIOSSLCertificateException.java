/*
 * Wraps a certificate failure with a numeric error code from NIOSSLErrors, resolved once at
 * construction from the cause's exception type or, failing that, from an exact match on the
 * message text. Callers read the result through getErrorCode and getErrorMsg, and the code stays
 * -1 when neither source matches.
 */
package com.adventnet.wms.nioclient.exception;

import com.adventnet.wms.nioclient.NIOSSLErrors;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NIOSSLCertificateException extends CertificateException {

	/**
	 * -1 means no code was resolved; each constructor tries to replace it through updateErrorCode.
	 */
	private int errorCode = -1;
	/**
	 * Holds only the message passed to a constructor, so it stays null when the exception is built
	 * from a cause alone, even though getMessage then carries the cause's text.
	 */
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

	/**
	 * The cause's type wins over the message: a CertificateExpiredException cause with the message
	 * "Subject DN Mismatch" yields SSL_CERT_EXPIRED. Any failure here is logged and swallowed, so
	 * construction does not throw from this step.
	 */
	private void updateErrorCode(String errorMsg, Exception ex){
	    try{
		if(ex != null){
		  if(ex instanceof CertificateEncodingException){
		     errorCode = NIOSSLErrors.SSL_CERT_ENCODING_ERROR;
		  }else if(ex instanceof CertificateExpiredException){
		     errorCode = NIOSSLErrors.SSL_CERT_EXPIRED;
		  }else if(ex instanceof CertificateNotYetValidException){
		     errorCode = NIOSSLErrors.SSL_CERT_INVALID;
		  }else if(ex instanceof CertificateParsingException){
		     errorCode = NIOSSLErrors.SSL_CERT_PARSING_ERROR;
		  }else if(ex instanceof CertificateException){ // after its subtypes
		     errorCode = getErrorCodeFromMsg(errorMsg);
		     if(errorCode == -1){
			errorCode = NIOSSLErrors.SSL_CERT_ERROR;
		     }
		  }
		}
		// Reached for a null cause or a cause that is not a CertificateException, so the message
		// "Subject DN Mismatch" alone maps to SSL_CERT_SUBJECTDN_MISMATCH, while unmatched text
		// leaves -1.
		if(errorCode == -1 && errorMsg != null){
		   errorCode = getErrorCodeFromMsg(errorMsg);
		}
		this.errorMsg = errorMsg;
	    }catch(Exception e){
		logger.log(Level.INFO,"Exception in update Error code ",e);
	    }
	}

	/**
	 * Matching is exact and case-sensitive; any other text, including null, returns -1.
	 */
	private int getErrorCodeFromMsg(String errorMsg){
	   int code = -1;
	   if(errorMsg != null){
	      if(errorMsg.equals("Certificate Expired")){
		 code = NIOSSLErrors.SSL_CERT_EXPIRED;
	      }else if(errorMsg.equals("Subject DN not present")){
		 code = NIOSSLErrors.SSL_CERT_SUBJECTDN_ABSENT_ERROR;
	      }else if(errorMsg.equals("Subject DN Mismatch")){
		 code = NIOSSLErrors.SSL_CERT_SUBJECTDN_MISMATCH;
	      }else if(errorMsg.equals("signature verification failed")){
		 code = NIOSSLErrors.SSL_CERT_SIGNATURE_FAILED;
	      }else if(errorMsg.equals("subject/issuer verification failed of")){
		 code = NIOSSLErrors.SSL_CERT_SUBISSUER_FAILED;
	      }else if(errorMsg.equals("Unknown issue")){
		 code = NIOSSLErrors.SSL_CERT_ERROR;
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
