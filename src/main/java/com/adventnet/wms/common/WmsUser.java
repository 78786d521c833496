/*
 * Keeps a user's attributes in a string-keyed Hashtable, starting with the id under wmsid, and
 * renders that table as text through HttpDataWraper.
 */
package com.adventnet.wms.common;

import java.util.Hashtable;

public class WmsUser {

	private Hashtable info = new Hashtable ();

    public void setWmsId(String zuid)
    {
        info.put("wmsid", ""+zuid);
    }

    public WmsUser(String zuid)
    {
        info.put("wmsid", ""+zuid);
    }
	public void loadinfo(Hashtable hash)
	{
		// Replaces the whole table with a copy, so an existing wmsid is lost unless hash contains
		// one.
		info  = new Hashtable(hash);
	}

	public String toString()
	{
		return HttpDataWraper.getString(info);
	}

	public Hashtable getInfo()
	{
		return info;
	}
}
