/*
 * Pairs an id with the time in milliseconds at which the instance was created.
 */
package com.adventnet.wms.common.transcript.subscribers;

import java.util.Objects;

public class Unsubscriber {
	private String wmsid;
	private long timeStamp;
	
	public Unsubscriber(String wmsid) {
		this.wmsid = wmsid;
		timeStamp = System.currentTimeMillis();
	}

	public String getWmsid() {
		return wmsid;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Unsubscriber)) {
			return false;
		}
		
		Unsubscriber unsubscriber = (Unsubscriber) obj;
		// Only the ids are compared, so two instances made at different times for the same id are
		// equal and also hash alike.
		return unsubscriber.getWmsid().equals(getWmsid());
	}

	@Override
	public int hashCode() {
		return Objects.hash(wmsid);
	}
	
	
}
