/*
 * Exception for a failed NIO exchange that can also carry its response code and error stream; the
 * message-only constructor leaves them at 0 and null.
 */
package com.adventnet.wms.nioclient.exception;

import java.io.InputStream;

public class NIOCommunicationException extends NIOException{

private InputStream errorStream = null;
private int responsecode = 0;


	public NIOCommunicationException(String msg){
		super(msg);

	}

	public NIOCommunicationException(int repscode,InputStream errstream,String msg){
		this(msg);
		this.errorStream = errstream;
		this.responsecode = repscode;

	}

	public InputStream getErrorStream(){
		return this.errorStream;
	}

	public int getResponseCode(){
		return this.responsecode;
	}



}
