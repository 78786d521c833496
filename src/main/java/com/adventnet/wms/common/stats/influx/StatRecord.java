/*
 * Turns one JSON definition into a statistics record that formats points as InfluxDB line-protocol
 * text and passes them to StatsDispatchManager. The constructor renders every tag and field key
 * prefix once and computes a size estimate, so the dispatch methods only append values. Values
 * either go out at once (dispatchData, dispatchUpdatedData) or are summed into a nested map keyed
 * by tag and string-field values, with counters at the leaves (addData, addRangeData).
 * getStatsData swaps that map for an empty one under the object lock, and the detached map is then
 * walked by dispatchDataAccumulated, which emits one line per leaf.
 */
package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.components.constants.ComponentConstants;
import com.adventnet.wms.common.counters.RangeCounter;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

/**
 * StatRecord use as a statistics record.
 */
public class StatRecord {

	private String stattype = null;
	private String db = null;
	private String rp = null;
	private String statkey = null;
	/**
	 * Index in tagAndFieldKeyBytes of the first string field, equal to the tag count; callers'
	 * value arrays are offset by one, so value index i maps to key index i-1.
	 */
	private int strFieldStartingPos = -1;
	private int nonStrFieldStartingPos = -1;
	/**
	 * Starting capacity for each output buffer: a fixed allowance plus the measurement, the
	 * optional server-IP tag and every key prefix; ByteArrayOutputStream grows past it, so it only
	 * affects sizing.
	 */
	private int datalength = 0;
	private int keylength = 0;
	private boolean instantDispatch = false;
	/**
	 * -1 marks that no sample time was configured; metadata slot 8 replaces it.
	 */
	private long sampleTimeInMills = -1;
	private boolean rangeData = false;
	/**
	 * Defaults handed to each new RangeCounter unless metadata slots 6 and 7 override them.
	 */
	private long minrange = 1000L;
	private long maxrange = TimeUnit.MINUTES.toMillis(2);
    private int rangeDataType = 1;
	private JSONArray nonStrFieldKeys = null;
	/**
	 * Root of the accumulation tree: each level maps one tag or string-field value to the next
	 * level, and a leaf holds a "fields" map from numeric key to counter.
	 */
	private ConcurrentHashMap<Long, ConcurrentHashMap> statsDataMap = new ConcurrentHashMap();
	private byte[] msr = null;
	/**
	 * Prefixes in the order tags, string fields, numeric fields, e.g. ",host=", " msg=", ",hits=".
	 */
	private byte[][] tagAndFieldKeyBytes = null;
	private static final byte[] SPACE= " ".getBytes();
	private static final byte[] NEWLINE = "\n".getBytes();
	/**
	 * Built once at class load, so the server address is read a single time for all records.
	 */
	private static final byte[] SERVERIP = (",serverip="+StatsConf.getServerIp()).getBytes();
	private boolean excludeServerIP = false;
	private boolean highPrecisionRange = true;
	private final JSONArray jsonDef;

	/**
	 * Constructs StatRecord.
	 * 
	 * @param key Input param key
	 * @param def Input param def
	 * @throws Exception If any error occurs
	 */
	public StatRecord(String key, String def) throws Exception {
		statkey = key;
		// The lookahead puts null into empty slots, turning "[a,,b]" into "[a,null,b]" and "[a,]"
		// into "[a,null]", so isNull can detect omitted settings.
		jsonDef = new JSONArray(def.replaceAll(",(?=,|])",",null"));
		// The definition is an array of metadata, tag names, string-field names and numeric-field
		// names, in that order.
		JSONArray metaData = jsonDef.getJSONArray(0);
		JSONArray tags = jsonDef.getJSONArray(1);
		JSONArray strFields = jsonDef.getJSONArray(2);
		nonStrFieldKeys = jsonDef.getJSONArray(3);
		stattype = metaData.getString(0);
		db = metaData.getString(1);
		// org.json's isNull also returns true past the end of the array, so a short metadata array
		// keeps the defaults for all missing trailing slots.
		if(!metaData.isNull(2)) {
			rp = metaData.getString(2);
		}
		else {
			rp="";
		}

		msr = metaData.getString(3).getBytes();
		if(!metaData.isNull(4)) {
			instantDispatch = metaData.getBoolean(4);
		}
		else
		{
			instantDispatch = false;
		}
		if(!metaData.isNull(5)) {
			rangeData = metaData.getBoolean(5);
		}
		if(!metaData.isNull(6)) {
			minrange = metaData.getLong(6);
		}
		if(!metaData.isNull(7)) {
			maxrange = metaData.getLong(7);
		}
		if(!metaData.isNull(8)) {
			sampleTimeInMills = metaData.getLong(8);
		}
		if(!metaData.isNull(9)) {
			excludeServerIP = metaData.getBoolean(9);
		}
		if(!metaData.isNull(10)) {
			highPrecisionRange = metaData.getBoolean(10);
		}
		if(!metaData.isNull(11)) {
			rangeDataType = metaData.getInt(11);
		}

		// The server-IP tag is counted only when it will be written.
		if(excludeServerIP) {
			datalength = msr.length + 21;
		}
		else {
			datalength = msr.length + SERVERIP.length + 21;
		}
		keylength = tags.length()+strFields.length()+nonStrFieldKeys.length();
		tagAndFieldKeyBytes = new byte[keylength][];
		addKeyBytes(0,tags);
		// Each start position must be set before the next addKeyBytes call, which compares its
		// start against strFieldStartingPos.
		strFieldStartingPos = tags.length();
		addKeyBytes(strFieldStartingPos,strFields);
		nonStrFieldStartingPos = tags.length()+strFields.length();
		addKeyBytes(nonStrFieldStartingPos,nonStrFieldKeys);
	}

	/**
	 * Returns stat def.
	 * 
	 */
	protected JSONArray getStatDef() {
		return jsonDef;
	}

	/**
	 * Fills key prefixes from frompostion and adds their lengths to datalength. The first
	 * string-field key gets a leading space instead of a comma, marking where the tag set ends and
	 * the field set begins; during the tag call strFieldStartingPos is still -1, so no tag
	 * matches. With no string fields, the first numeric key starts at that same position and takes
	 * the space. A failure is only recorded, leaving the remaining slots unset.
	 */
	private void addKeyBytes(int frompostion,JSONArray keys) {
		try {
			for(int i=0; i<keys.length(); i++) {
				byte[] keybyte = null;
				if(strFieldStartingPos==frompostion) {
					keybyte = (" "+keys.get(i)+"=").getBytes();
				}
				else {
					keybyte = ((","+keys.get(i)+"=")).getBytes();
				}
				tagAndFieldKeyBytes[frompostion++] = keybyte;
				datalength+=keybyte.length;
			}
		}
		catch(Exception e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_COL_HEADER_MALFORMED.getErrorCode(), 1L);
		}
	}

	/**
	 * Used to add data.
	 * 
	 * @param values Input param values
	 */
	protected synchronized void addData(Object... values) {
		// Descends or creates one tree level per tag and string-field value (values[0] is never
		// read), then adds each numeric value to its AtomicLong under "fields". Example with tag
		// host and numeric hits: addData(x, "a b", 3) then addData(x, "ab", 2) both reach key
		// "ab", leaving hits at 5.
		try {
			int nonStrFieldPos = 0;
			ConcurrentHashMap tempStatsMap = statsDataMap;
			for(int i=1;i<values.length;i++) {
				String value = ""+values[i];
				value = encodeValue(value,i<=strFieldStartingPos);
				// The exception is caught below and only recorded, so counters already added in
				// this call stay added.
				if(value.isEmpty()) {
					throw new Exception("NULL value for "+new String(tagAndFieldKeyBytes[i-1]));
				}
				// values.length minus the numeric count is the value index of the first numeric
				// field; earlier positions descend into an existing child map or create one.
				if(i<=values.length-nonStrFieldKeys.length() && tempStatsMap.containsKey(value)) {
					tempStatsMap=(ConcurrentHashMap)tempStatsMap.get(value);
				}
				else if(i>=values.length-nonStrFieldKeys.length()) {
					ConcurrentHashMap nonStrFieldsMap = (ConcurrentHashMap)tempStatsMap.get("fields");
					if(nonStrFieldsMap==null) {
						nonStrFieldsMap = new ConcurrentHashMap();
						tempStatsMap.put("fields",nonStrFieldsMap);
					}
					Object notStrFieldKey = nonStrFieldKeys.get(nonStrFieldPos);

					AtomicLong al = (AtomicLong)nonStrFieldsMap.get(notStrFieldKey);
					if(al==null) {
						al = new AtomicLong(0);
						nonStrFieldsMap.put(notStrFieldKey,al);
					}
					nonStrFieldPos++;
					// A "null" value still creates the counter at 0, so the field exists when the
					// tree is dispatched.
					if (!value.equals("null") && !value.isEmpty()) {
						// A non-numeric value throws NumberFormatException, recorded by the catch
						// below.
						al.addAndGet(Long.parseLong(value));
					}
				}
				else {
					ConcurrentHashMap temp = new ConcurrentHashMap();
					tempStatsMap.put(value,temp);
					tempStatsMap=temp;
				}
			}
		}
		catch(Exception e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ERR_IN_ADD_DATA.getErrorCode(), 1L);
		}
	}

	/**
	 * Used to add range data.
	 * 
	 * @param values Input param values
	 */
	protected synchronized void addRangeData(Object... values) {
		// Same walk as addData, but leaves hold RangeCounter objects built from minrange, maxrange
		// and highPrecisionRange, and empty values are not rejected.
		try {
			int nonStrFieldPos = 0;
			ConcurrentHashMap tempStatsMap = statsDataMap;
			for(int i=1;i<values.length;i++) {
				String value = ""+values[i];
				value = encodeValue(value,i<=strFieldStartingPos);
				if(i<=values.length-nonStrFieldKeys.length() && tempStatsMap.containsKey(value)) {
					tempStatsMap=(ConcurrentHashMap)tempStatsMap.get(value);
				}
				else if(i>=values.length-nonStrFieldKeys.length()) {
					ConcurrentHashMap nonStrFieldsMap = (ConcurrentHashMap)tempStatsMap.get("fields");
					if(nonStrFieldsMap==null) {
						nonStrFieldsMap = new ConcurrentHashMap();
						tempStatsMap.put("fields",nonStrFieldsMap);
					}
					Object notStrFieldKey = nonStrFieldKeys.get(nonStrFieldPos);

					RangeCounter rangeCounter = (RangeCounter)nonStrFieldsMap.get(notStrFieldKey);
					if(rangeCounter==null) {
						rangeCounter = new RangeCounter(minrange,maxrange,highPrecisionRange);
						nonStrFieldsMap.put(notStrFieldKey,rangeCounter);
					}
					nonStrFieldPos++;
					if (!value.equals("null") && !value.isEmpty()) {
						rangeCounter.add(Long.parseLong(value));
						// Dispatch of range data likewise reads only the first numeric key.
						return;// stops after the first recorded value
					}
				}
				else {
					ConcurrentHashMap temp = new ConcurrentHashMap();
					tempStatsMap.put(value,temp);
					tempStatsMap=temp;
				}
			}
		}
		catch(Exception e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ERR_IN_ADD_DATA.getErrorCode(), 1L);
		}
	}

	/**
	 * Dispatch updated data.
	 * 
	 * @param timeMillis Input param timeMillis
	 * @param values Input param values
	 */
	protected void dispatchUpdatedData(long timeMillis, Object ... values) {
		// A null value is sent by omitting both its key and value; the key positions are collected
		// for sendUpdatedDataToDispatcher.
		ArrayList<Integer> nullValuesPos = new ArrayList<>();
		int length = datalength;
		byte[][] tempValBuf = new byte[values.length-1][];
		try {
			for(int i=1;i<values.length;i++) {

				if (values[i] == null) {
					tempValBuf[i-1] = "".getBytes();
					nullValuesPos.add(i-1);
				} else {
					String value = "" + values[i];
					value = encodeValue(value,i <= strFieldStartingPos);

					// A "null" or empty tag or string field drops the whole point without
					// dispatch; a missing numeric field is sent as 0.
					if(value.equals("null") || value.isEmpty()) {
						if(i<=nonStrFieldStartingPos) {
							return;
						}
						else {
							value = "0";
						}
					}
					tempValBuf[i-1] = value.getBytes();
					length += tempValBuf[i-1].length;
				}
			}
			// Milliseconds times 1,000,000 gives nanoseconds, e.g. 5 ms becomes "5000000".
			byte[] timeNanos = (""+(timeMillis*1000000)).getBytes();
			sendUpdatedDataToDispatcher(new ByteArrayOutputStream(length), tempValBuf, timeNanos, nullValuesPos);

		}
		catch(ArrayIndexOutOfBoundsException e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION.getErrorCode(), 1L);
		}
		catch(Exception e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR.getErrorCode(), 1L);
		}
	}

	/**
	 * will return the instance data.
	 * 
	 * @return ConcurrentHashMap
	 */
	public ConcurrentHashMap getStats() {
		// Returns the live map that add calls keep changing, not a snapshot.
		return statsDataMap;
	}

	/**
	 * will return the instance cached data and start a fresh cache.
	 * 
	 * @return ConcurrentHashMap
	 */
	protected synchronized ConcurrentHashMap getStatsData() {
		// Shares the lock with addData and addRangeData, so each add call lands wholly in either
		// the returned map or the fresh one.
		ConcurrentHashMap stats=statsDataMap;
		statsDataMap = new ConcurrentHashMap();
		return stats;
	}

	/**
	 * Dispatch data accumulation.
	 * 
	 * @param hlevel Not used; dispatching always starts at level 0
	 * @param stats Input param stats
	 * @param timems Input param timems
	 */
	protected void dispatchDataAccumulated(int hlevel,ConcurrentHashMap stats,long timems) {
		// Starts the walk at level 0 with an empty value-slot array sized for all keys.
		dispatchDataAccumulated( 0, new byte[keylength][], null, stats, timems);
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	private void dispatchDataAccumulated(int hlevel,byte[][] temp,byte[][] hptemp, ConcurrentHashMap stats,long timems) {
		// Only sizes output buffers; it keeps growing across siblings, so it over-estimates rather
		// than falling short.
		int length = datalength;
		// High-precision range records also build a second line for the "_hp" measurement; hptemp
		// is created once and shared down the recursion.
		if(rangeData && highPrecisionRange && hptemp == null)
		{
			hptemp = new byte[keylength][];
		}
		try {
			Enumeration enu = stats.keys();
			while(enu.hasMoreElements()) {
				Object key = enu.nextElement();
				ConcurrentHashMap keymap = (ConcurrentHashMap)stats.get(key);

				// Each non-"fields" key is a tag or string-field value written into this level's
				// slot, overwriting whatever the previous sibling left there.
				if(!key.equals("fields")) {
					byte[] keyBytes =(""+key).getBytes();
					if(rangeData && highPrecisionRange)
						hptemp[hlevel] = keyBytes;
					temp[hlevel] =  keyBytes;
					length += temp[hlevel].length;
				}

				// A leaf is either a "fields" map or, for records without numeric fields, the
				// empty map under the last string-field value.
				if(key.equals("fields") || (nonStrFieldKeys.length() == 0 && keymap.isEmpty())) {
					// Unlike dispatchData, the timestamp is written as given, with no
					// millisecond-to-nanosecond scaling.
					byte[] timens = Long.toString(timems).getBytes();
					if(rangeData) {
						String fieldname = nonStrFieldKeys.getString(0);
						RangeCounter rangecounter = (RangeCounter)keymap.get(fieldname);
						// The whole spread text fills the last slot; sendDataToDispatcher skips
						// the last key prefix for range data, and the text's leading space stands
						// in as the separator.
						temp[hlevel] = getRangeStat(rangecounter.getSpread()).getBytes();
						if(highPrecisionRange)
							hptemp[hlevel] = getRangeStat(rangecounter.getPercentageRange()).getBytes();
					}
					else {
						for(int i = 0; i<nonStrFieldKeys.length(); i++) {
							String fieldname = nonStrFieldKeys.getString(i);
							AtomicLong adder = (AtomicLong)keymap.get(fieldname);
							// Sums are written as doubles, e.g. a counter of 5 becomes "5.0".
							byte[] fieldBytes = (""+adder.doubleValue()).getBytes();
							if(rangeData && highPrecisionRange)
								hptemp[hlevel] = fieldBytes;
							temp[hlevel++] = fieldBytes;
							length += fieldBytes.length;
						}
					}
					sendDataToDispatcher(new ByteArrayOutputStream(length), temp, timens);
					if(hptemp != null)
						sendDataToDispatcher(new ByteArrayOutputStream(length), hptemp, timens, true);
					continue; // a record with no numeric fields has leaves beside this one
				}
				else {
					// The post-increment gives each later sibling subtree a timestamp one greater,
					// e.g. timems, timems+1, timems+2.
					dispatchDataAccumulated(hlevel+1, temp,hptemp,keymap, timems++);
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION.getErrorCode(), 1L);
		}
		catch(Exception e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR.getErrorCode(), 1L);
		}
	}

	/**
	 * Dispatches the given values immediately.
	 * 
	 * @param timems Input param timems
	 * @param values Input param values
	 */
	protected void dispatchData(long timems, Object ... values) {
		// Sends at once without touching the tree; values only lose their spaces and get none of
		// the comma or equals escaping that tags receive elsewhere.
		int length = datalength;
		byte[][] tempValBuf = new byte[values.length-1][];
		try {
			for(int i=1;i<values.length;i++) {

				String value = ""+values[i];
				value = value.replace(" ", "");
				if(value.equals("null") || value.isEmpty()) {
					if(i<=nonStrFieldStartingPos) {
						return;
					}
					else {
						value = "0";
					}
				}
				tempValBuf[i-1] = value.getBytes();
				length += tempValBuf[i-1].length;
			}
			byte[] timens = (""+(timems*1000000)).getBytes();
			sendDataToDispatcher(new ByteArrayOutputStream(length), tempValBuf, timens);
		}
		catch(ArrayIndexOutOfBoundsException e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION.getErrorCode(), 1L);
		}
		catch(Exception e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR.getErrorCode(), 1L);
		}
	}


	/**
	 * Writes one line: measurement (suffixed "_hp" for the high-precision copy), optional
	 * server-IP tag, each key prefix followed by its value, a space, the timestamp and a newline.
	 * Example with measurement req, tag host, string field msg, numeric hits, server IP excluded
	 * and timems 1 in dispatchData: req,host=a msg="hi",hits=5 1000000.
	 */
	private void sendDataToDispatcher(ByteArrayOutputStream bos, byte[][] values, byte[] timens,boolean highPrecision) {

		String measurement = new String(msr);
		try {
			if(highPrecision) {
				measurement += "_hp";
			}
			bos.write(measurement.getBytes());

			if(!excludeServerIP) bos.write(SERVERIP);

			for(int k = 0; k<tagAndFieldKeyBytes.length;k++) {
				// For range data the last key prefix is left out because that slot already holds
				// the complete spread text.
				if(!rangeData || k != tagAndFieldKeyBytes.length-1) {
					bos.write(tagAndFieldKeyBytes[k]);
				}
				if(k>=strFieldStartingPos && k<nonStrFieldStartingPos) {
					bos.write("\"".getBytes());
					bos.write(values[k]);
					bos.write("\"".getBytes());
				}	
				else {
					bos.write(values[k]);
				}
			}

			bos.write(SPACE);
			bos.write(timens);
			bos.write(NEWLINE);		
			try {
				// Dispatch failures and line-building failures are recorded under different error
				// codes.
				StatsDispatchManager.dispatch(db,rp,stattype,bos.toByteArray(),measurement);
			} catch(Exception e) {
				StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR.getErrorCode(), 1L);
			} finally {
				try {
					bos.close();
				} catch (IOException e) {

				}
			}
			return;
		}
		catch(ArrayIndexOutOfBoundsException e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA.getErrorCode(), 1L);
		}
		catch(Exception e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_DISPTACH_UNKNOWN_ERR.getErrorCode(), 1L);
		}
		return;
	}

	private void sendDataToDispatcher(ByteArrayOutputStream bos, byte[][] values, byte[] timens) {
		sendDataToDispatcher(bos, values, timens, false);
	}

	/**
	 * Like sendDataToDispatcher but leaves out every key and value whose input was null. If the
	 * first string field is null, the space separating tags from fields would vanish with it, so
	 * it moves to the next written position by turning that key's commas into spaces. Example with
	 * tag host, string field msg (null) and numeric hits: spaceAddedAt is 2, position 1 is
	 * skipped, and position 2 writes " hits=", giving req,host=a hits=5 followed by the time.
	 */
	private void sendUpdatedDataToDispatcher(ByteArrayOutputStream bos, byte[][] values, byte[] timeNanos, ArrayList<Integer> nullValuesPos) {
		int spaceAddedAt = -1;
		boolean isSpaceNeeded = false;
		if (nullValuesPos.contains(strFieldStartingPos)) {
			isSpaceNeeded = true;
			spaceAddedAt = strFieldStartingPos + 1;
		}
		try {
			bos.write(msr);
			if(!excludeServerIP) bos.write(SERVERIP);
			for (int k = 0; k<tagAndFieldKeyBytes.length;k++) {
				if (nullValuesPos.contains(k)) {
					// Each further null at the target position moves the space one slot on.
					if (isSpaceNeeded && k == spaceAddedAt) {
						spaceAddedAt = spaceAddedAt + 1;
					}
					continue;
				}
				if (!rangeData || k != tagAndFieldKeyBytes.length-1) {
					if (isSpaceNeeded && k == spaceAddedAt) {
						String fieldName = new String(tagAndFieldKeyBytes[k]);
						fieldName = fieldName.replace(",", " ");
						bos.write(fieldName.getBytes());
						isSpaceNeeded = false;
						spaceAddedAt = -1;
					} else {
						bos.write(tagAndFieldKeyBytes[k]);
					}
				}
				if(k>=strFieldStartingPos && k<nonStrFieldStartingPos) {
					bos.write("\"".getBytes());
					bos.write(values[k]);
					bos.write("\"".getBytes());
				}
				else {
					bos.write(values[k]);
				}
			}
			bos.write(SPACE);
			bos.write(timeNanos);
			bos.write(NEWLINE);
			try {
				// No "_hp" copy is produced on this path.
				StatsDispatchManager.dispatch(db, rp, stattype, bos.toByteArray(), new String(msr));
			} catch(Exception e) {
				StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR.getErrorCode(), 1L);
			} finally {
				try {
					bos.close();
				} catch (IOException e) {

				}
			}
			return;
		} catch(ArrayIndexOutOfBoundsException e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA.getErrorCode(), 1L);
		} catch(Exception e) {
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_DISPTACH_UNKNOWN_ERR.getErrorCode(), 1L);
		}

		return;
	}

	/**
	 * Will check instance is in instant dispatch mode.
	 * 
	 * @return boolean : whether instance is in instant dispatch
	 */
	protected boolean isInstantDispatch() {
		return instantDispatch;
	}

	/**
	 * Will check whether the instance holds range data.
	 * 
	 * @return boolean : whether the instance holds range data
	 */
	protected boolean isRangeData(){
		return rangeData;
	}

	/**
	 * Will check whether the instance has a sample time.
	 * 
	 * @return boolean : whether the instance has sample time in mills 
	 */
	protected boolean isSampleTimeAvailable(){
		return sampleTimeInMills!=-1;
	}

	/**
	 * Will get in sample time in mills.
	 * 
	 * @return long : sample time in mills
	 */
	protected long getSampleTimeInMills(){
		return sampleTimeInMills;
	}

	/**
	 * Renders each Hashtable's "re" and "count" entries as re=count joined by commas and wrapped
	 * in spaces, e.g. " 10=3,20=1 "; an empty list gives a single space.
	 */
	private static String getRangeStat(ArrayList spreads) {
		StringBuilder sb=new StringBuilder(" ");
		for(int i = 0; i<spreads.size(); i++) {
			Hashtable<String, Integer> ht = (Hashtable)spreads.get(i);
			sb.append(ht.get("re"));
			sb.append("=");
			sb.append(ht.get("count"));
			if(i == spreads.size()-1) {
				sb.append(" ");
			}
			else {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * Same shape from a key-to-count map, e.g. {0.5=2, 1.0=4} gives " 0.5=2,1.0=4 ". deleteCharAt
	 * drops the trailing comma; with an empty map it removes the leading space instead, so the
	 * result is still " ".
	 */
	private static String getRangeStat(LinkedHashMap<Double, Long>  spreads) {
		StringBuilder sb=new StringBuilder(" ");
		Set<Double> keySet = spreads.keySet();
		for(Double key: keySet) {
			sb.append(key).append("=").append(spreads.get(key)).append(",");
		}
		sb.deleteCharAt(sb.length()-1);
		sb.append(" ");
		return sb.toString();
	}

	/**
	 * Non-tag values only lose their spaces; tags also get escaping.
	 */
	private String encodeValue(String value,boolean isTag) {
		if(isTag == false) {
			return value.replace(" ", "");
		}
		else {
			return encodeValue(value);
		}
	}

	private String encodeValue(String value) {
		try {
			// Values starting like a JSON object or array pass through unchanged, keeping spaces
			// and commas.
			if(value.startsWith("{") || (value.startsWith("["))) {
				return value;
			}
			else {
				StringBuilder stringBuilder = new StringBuilder();
				// Spaces are dropped and commas and equals signs get a backslash, e.g. "a b,c=d"
				// becomes "ab\,c\=d".
				value.chars().mapToObj(item -> (char) item ).forEach(n -> {
					if(n != ' ') {
						if(n == ',' || n == '=') {
							stringBuilder.append("\\");
						}
						stringBuilder.append(n);
					}
				});
				return stringBuilder.toString();
			}
		}
		catch(Exception e) {
			// On failure the error is recorded as a stat and the raw value is returned unchanged.
			StatsDB.addData("statsdberror","encodeValue", value, StatsDB.getPrd() , "stats_error" , 1);
			StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.ENCODE_VALUE_EXCEPTION.getErrorCode(), 1L);

		}
		return value;
	}
}
