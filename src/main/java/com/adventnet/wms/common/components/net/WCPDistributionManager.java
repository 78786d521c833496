/*
 * Distribution manager for WCP whose change hook only logs the API name and the inherited current
 * distribution map, then reports success without using the WCH map or filter.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.grid.DistributionManager;
import com.adventnet.wms.common.grid.WCH;

import java.util.Map;
import java.util.logging.Logger;

public class WCPDistributionManager extends DistributionManager {
	
	private static final Logger LOGGER = Logger.getLogger(WCPDistributionManager.class.getName());

	@Override
	public boolean handleCDChange(String apiName, Map<String, WCH> wchMap, String filter) {	
		LOGGER.info("WCP--> handleCDChange, apiName="+apiName+" currentDistributionMap="+cdMap);
		return true;
	}
}
