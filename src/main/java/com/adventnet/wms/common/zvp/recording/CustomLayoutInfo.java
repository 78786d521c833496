/*
 * Wraps a caller-supplied Hashtable so that layout id, storage metadata and client details live
 * under fixed string keys. The table itself serves as the layout record, and getAsHashData returns
 * that same table.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

public class CustomLayoutInfo {

	private Hashtable<String, Object> infoHash = new Hashtable<String, Object>();

	public CustomLayoutInfo(Hashtable<String, Object> info) {
		// Keeps the caller's table, so the empty initializer is discarded and every setter writes
		// into the caller's map.
		this.infoHash = info;
	}

	public void setLayoutID(String layoutID) {
		this.infoHash.put("layoutID", layoutID);
	}

	public String getLayoutID() {
		return (String) this.infoHash.get("layoutID");
	}

	public void setStorageInfo(MediaFileMeta metafile) {
		this.infoHash.put("mediaFileMeta",
				HttpDataWraper.getString(metafile));
	}

	public MediaFileMeta getStorageInfo() {
		String metaString = (String) infoHash.get("mediaFileMeta");
		return MediaFileMeta.parse(metaString);
	}

	public void setClientDetails(String clientPrd, boolean isZohoCorp) {
		this.infoHash.put("clientPrd", clientPrd);
		// The flag is stored as text; isZohoCorpUser reads false when this key is absent.
		this.infoHash.put("isZohoCorpUser", String.valueOf(isZohoCorp));
	}

	public String getClientPrd() {
		return (String) this.infoHash.get("clientPrd");
	}

	public boolean isZohoCorpUser() {
		return Boolean.parseBoolean((String) this.infoHash.get("isZohoCorpUser"));
	}

	public Hashtable<String, Object> getAsHashData() {
		return this.infoHash;
	}

}
