package com.adventnet.wms.nioclient.exception;

import java.text.MessageFormat;

public class NIOException extends Exception{

private boolean isFormated;
private String formatString;
private String[] values = null;


	public NIOException(String msg){
		super(msg);
		this.formatString  = msg;
	        this.isFormated = false;
	
	}

	public NIOException(String msg, String value1){
		this(msg, new String[] {value1});
			
	}

	public NIOException(String msg, String value1, String value2){
		this(msg, new String[] {value1, value2});
	}

	public NIOException(String msg, String value1, String value2, String value3){
		this(msg, new String[] {value1, value2, value3});		
	}

	public NIOException(String msg, String[] values){
		super(MessageFormat.format(msg, (Object[])values));
		this.formatString = msg;
		this.values = values;
		this.isFormated = true;

	}

	/**
	 * This method uses java.text.MessageFormat class for
	 * obtaining the localized message supplied while 
	 * creating the object.
	 * In case of getMessage arguments  needs to be already formatted
	 * @return message		 
	 **/	
	public String getLocalizedMessage(){
		if(this.isFormated){
			return MessageFormat.format(this.formatString, (Object[])this.values);
		}
		else{
			return this.formatString;
		}
	}
}
