/*
 * Names four presence categories, pairing each string key with a config value; the values 1, 2, 4
 * and 8 each occupy a distinct bit, so they can be combined in one mask.
 */
package com.adventnet.wms.common.util;

public enum PresenceConstants {
	
	MY_PINS("mypins",1),
	CONVERS("convers",2),
	CONTACTS("contacts",4),
	REMOTE("remote",8);
	
	String  presenceCategory;
	int presenceConfig;
	
	PresenceConstants(String presenceCategory, int presenceConfig)
	{
		this.presenceCategory = presenceCategory;
		this.presenceConfig = presenceConfig;
	}
	
	public String getPresenceCategory()
	{
		return presenceCategory;
	}

	public int getPresenceConfig()
	{
		return presenceConfig;
	}
	
}
