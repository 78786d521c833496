/*
 * Keeps two pieces of static stats configuration: a map of stats definitions, and server seed
 * lists grouped by cluster. Definitions come from initialize, loadStatsKeyDef and the built-in
 * entries added by initErrorMonitoring; a later put for the same key replaces the earlier one.
 * setSeedList normalises each entry to host:port and stores it under its cluster. resetSeedList
 * then flattens all clusters into one list, which getServer hands out in round-robin order under
 * SYNC_OBJ. Each setSeedList call ends by re-initialising StatsDB.
 */
package com.adventnet.wms.common.stats.influx.conf;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.stats.influx.StatsDB;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * Configuration store for collecting the statistics. A conf is a map of key and its corresponding value.
 */
public class StatsConf
{
	private static final ConcurrentHashMap<String,String> STATS_DEFS = new ConcurrentHashMap<String,String>();
	private static String serverIP;
	private static final Object SYNC_OBJ = new Object();
	private static final Map<String,List<String>> SEED_LIST_MAP = new HashMap<String,List<String>>();
	/**
	 * Position of the next server in seedList, read and advanced only under SYNC_OBJ;
	 * resetSeedList sets it back to 0.
	 */
	private static int serversMapIndex = 0;
	/**
	 * Union of every cluster's list; resetSeedList replaces it with a new list rather than editing
	 * the old one.
	 */
	private static List<String> seedList = new ArrayList<>();
	
	static
	{
		try
		{
			// If the local host lookup fails, the exception is swallowed and serverIP stays null.
			serverIP = InetAddress.getLocalHost().getHostAddress();
		}
		catch(Exception ee)
		{
		}
	}

	/**
	 * Returns false if putAll throws, for example on a null map or on a null key or value, which
	 * ConcurrentHashMap rejects.
	 */
	public static boolean initialize(Map<String,String> statsDefs)
	{
		try
		{
			STATS_DEFS.putAll(statsDefs);

			return true;
		}
		catch(Exception ee)
		{
			return false;
		}
	}
	
	/**
	 * @return Influx Node IPs to which the stats has to be posted
	 */
	public static List<String> getSeedList()
	{
		return seedList;
	}

	/**
	 * Picks a server from the seed list in round-robin order.
	 * @return the next server, or null if the seed list is empty
	 * */
	public static String getServer()
	{
		
		synchronized(SYNC_OBJ)
		{
			int size = seedList.size();
			
			if (size == 0)
			{
				return null;
			}
			
			// A single server is returned without touching the index.
			if (size == 1)
			{
				return seedList.get(0);
			}

			// Wraps after the last entry: with size 3, successive calls use indexes 0, 1, 2, then
			// 3 resets to 0.
			if (serversMapIndex >= size)
			{
				serversMapIndex = 0;
			}
				
			return seedList.get (serversMapIndex++);
		}
	}

	/** Sets the seed list of the "default" cluster.*/
	@Deprecated
	public static void setSeedList(List<String> seedList)
	{
		setSeedList("default",seedList);
	}

	public static void setSeedList(String cluster, List<String> seedList)
	{
		// Entries given without a port get 7070.
		setSeedList(cluster,seedList,7070);
	}

	public static void setSeedList(String cluster, List<String> seedList, int port)
	{
		List<String> newSeedList = new ArrayList<>();

		// When the cluster or list is empty the map is left unchanged, but StatsDB is still
		// re-initialised below.
		if(!CommonUtil.isEmpty(cluster) && !CommonUtil.isEmpty(seedList))
		{
			for(String seeds :seedList)
			{
				// An entry without a colon gets the port appended, so "host" becomes "host:7070"
				// while "host:8086" is kept as it is.
				if(!seeds.contains(":"))
				{
					newSeedList.add(seeds+":"+port);
				}
				else
				{
					newSeedList.add(seeds);
				}
			}
			// Replaces any earlier list for the same cluster, so the flattened list is rebuilt
			// from scratch.
			SEED_LIST_MAP.put(cluster,newSeedList);
			resetSeedList();
		}
		StatsDB.initialize(StatsDB.getPrd());
	}

	public static void resetSeedList()
	{
		synchronized(SYNC_OBJ)
		{
			seedList = new ArrayList<String>();
			// The order of clusters in the flattened list follows HashMap iteration, not the order
			// of the setSeedList calls.
			for(List<String> value : SEED_LIST_MAP.values())
			{
				seedList.addAll(value);
			}
			// Rotation restarts at the first entry of the rebuilt list.
			serversMapIndex = 0;
		}
	}
	
	/** Adds the given stats key definitions to the stats map. */
	public static boolean loadStatsKeyDef(Hashtable<String,String> defs)
	{
		try
		{
			// Returns false if putAll throws, for example on a null table.
			STATS_DEFS.putAll(defs);

			return true;
		}
		catch(Exception ee)
		{
			return false;
		}

	}
	
	public static ConcurrentHashMap<String,String> getStatDefs()
	{
		return STATS_DEFS;
	}
	
	public static String getServerIp()
	{
		return serverIP;
	}
	
	/**
	 * Registers the built-in definitions for StatsDB errors, module errors and Influx usage.
	 */
	public static void initErrorMonitoring()
	{
		errorInstrumentation();
		moduleInstrumentation();
		monitorInfluxUsage();
	}

	private static void errorInstrumentation()
	{
		String errorStr = "[[\"metric\",\"statsdb_api\",\"\",\"error\",false],[\"statskey\",\"responsecode\",\"prd\",\"errortype\"],[],[\"count\"]]";
		STATS_DEFS.put("statsdberror",errorStr);
	}

	private static void moduleInstrumentation()
	{
		// Embeds StatsDB.getPrd() as read at call time, so the product must be set before
		// initErrorMonitoring runs.
		String errorStr = "[[\"metric\",\"errorinfo_api\",\"\",\""+StatsDB.getPrd()+"_error\",false],[\"modulecode\",\"errorcode\"],[],[\"count\"]]";
		STATS_DEFS.put("moduleerror",errorStr);
		errorStr = "[[\"metric\",\"errorinfo_api\",\"\",\"overall\",false],[\"servertype\",\"modulecode\"],[],[\"count\"]]";
		STATS_DEFS.put("modulefailure",errorStr);
	}

	private static void monitorInfluxUsage()
	{
		String errorStr = "[[\"qos\",\"qos_statsdb_api\",\"\",\"influx_write_usage\",false],[\"db\",\"msr\",\"prd\"],[],[\"count\"]]";
		STATS_DEFS.put("influx_write_usage",errorStr);
		errorStr = "[[\"qos\",\"bytecode_processor\",\"\",\"api_hits\",false,,,,,true],[\"api\",\"prd\",\"repo\",\"blog\",\"component\",\"class_name\",\"method_name\"],[\"remote_ip\",\"line_number\"],[\"hits\",\"duration\",\"count\"]]";
		STATS_DEFS.put("bci_api_hits",errorStr);
	}
}
