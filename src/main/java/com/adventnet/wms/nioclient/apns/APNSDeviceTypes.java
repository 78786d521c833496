package com.adventnet.wms.nioclient.apns;

public class APNSDeviceTypes {

	//These versions are used for setting types of Device's IOS version to send supported payloads
	public static final int IOS_OLDEST_SUPPORTED_VERSION = 1; //default IOS oldest supported version
	public static final int IOS_LATEST_SUPPORTED_VERSION = 9; //default IOS latest supported version
	public static final int IOS_1 = 1;
	public static final int IOS_2 = 2;
	public static final int IOS_3 = 3;
	public static final int IOS_4 = 4;
	public static final int IOS_5 = 5;
	public static final int IOS_6 = 6;
	public static final int IOS_7 = 7;
	public static final int IOS_8 = 8;
	public static final int IOS_9 = 9;

}
