/*
 * Holds a mutable name and value string pair, both null until set, and prints it in toString.
 */
package com.adventnet.wms.nioclient.rtsp;

public class KeyValueProp
{
	private String name=null;
	private String value=null;

	public KeyValueProp(String kname, String kvalue){
       		name=kname;
        	value=kvalue;
    	}

    	public void setName(String kname){
        	name=kname;
    	}

    	public String getName(){
        	return name;
    	}

    	public void setValue(String kvalue){
        	value=kvalue;
    	}

    	public String getValue(){
        	return value;
    	}

    	/**
    	 * For name "a" and value "b" this returns "name=a, value=b".
    	 */
    	public String toString(){
        	return "name="+ name + ", value=" + value;
    	}
}
