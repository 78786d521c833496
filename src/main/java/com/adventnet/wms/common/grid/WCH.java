package com.adventnet.wms.common.grid;

/**
 * One server of the current distribution of an api, kept in DistributionManager's cdMap under its ip.
 */
public class WCH {
}
