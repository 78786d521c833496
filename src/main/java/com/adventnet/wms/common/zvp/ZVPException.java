/*
 * A checked exception that carries either a message or a wrapped cause.
 */
package com.adventnet.wms.common.zvp;

public class ZVPException extends Exception {

	public ZVPException(String msg) {
		super(msg);
	}
	
	public ZVPException(Exception e) {
		super(e);
	}
}
