/*
 * Holds a message as two Hashtables: a header of routing and control fields, and a data map of
 * payload fields. It also keeps a creation time, a duplicate count and a cached signature. Events
 * are built empty or from a Hashtable produced by wrap, and wrap turns them back into such a
 * Hashtable; duplicate relies on that round trip through HttpDataWraper. Most accessors read or
 * write a fixed header or data key, and several store numbers as strings that are parsed back on
 * read. A single static metric listener, once registered, is told about creation, wrapping and
 * selected method calls.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.components.event.WmsEventMetricListener;
import com.adventnet.wms.common.components.event.constants.WmsEventStatsConstants.EventCreation;
import com.adventnet.wms.common.components.event.constants.WmsEventStatsConstants.EventMethodInvocation;
import com.adventnet.wms.common.components.event.constants.WmsEventStatsConstants.EventWrap;
import com.adventnet.wms.common.exception.WMSEventException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

public class WmsEvent implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(WmsEvent.class.getName());
    /**
     * Shared by every instance; it stays null until registerEventListner succeeds, and each record
     * method skips notification while it is null.
     */
    private static WmsEventMetricListener wmsEventListener = null;

    /**
     * Only the first registration takes effect: a later call keeps the existing listener and
     * returns false.
     */
    public static boolean registerEventListner(WmsEventMetricListener eventListener) {
        if (wmsEventListener != null) {
            LOGGER.warning("Wms Event listener already registered.. "+wmsEventListener);
            return false;
        }
        wmsEventListener = eventListener;
        LOGGER.warning("Wms Event listener registered successfully.. "+wmsEventListener);
        return true;
    }
    /**
     * Called as the last step of each constructor, so the listener receives a fully populated
     * event.
     */
    private void recordEventCreation(EventCreation ec) {
        if(wmsEventListener!=null){
            wmsEventListener.onCreation(ec, this);
        }
    }
    private void recordEventWrap(EventWrap ew) {
        if(wmsEventListener!=null){
            wmsEventListener.onWrap(ew,this);
        }
    }
    
    private void recordMethodUsage(EventMethodInvocation emi){
        if(wmsEventListener!=null){
            wmsEventListener.onMethodInvocation(emi, this);
        }
    }

    /**
     * Header and data are held by reference, both from the Hashtable given to a constructor and in
     * the map returned by wrap, so a change through either is visible to the other.
     */
    private Hashtable header = null;
    private Hashtable data = null;
    private long ctime = -1;
    /**
     * Zero means not yet computed; sign fills it lazily and later calls reuse the cached value.
     */
    private int signature = 0;
    /**
     * Incremented by duplicate on the source event before wrapping, so the copy starts with the
     * same new count.
     */
    private int duplicateCount = 0;

    public WmsEvent() {
        header = new Hashtable();
        data = new Hashtable();
        ctime = System.currentTimeMillis();
        recordEventCreation(EventCreation.NEW);
    }

    /**
     * Rebuilds an event from a map with header, data and optional ctime and signature keys. A
     * missing header or data key leaves that field null, and later accessors on it throw
     * NullPointerException. duplicatecount is not read here, so it stays 0.
     */
    public WmsEvent(Hashtable event) {
        this.header = (Hashtable) event.get("header");
        this.data = (Hashtable) event.get("data");
        if (event.containsKey("ctime")) {
            // The cast requires the stored value to be a Long, as wrap stores it; another numeric
            // type throws ClassCastException.
            ctime = (Long) event.get("ctime");
        } else {
            ctime = System.currentTimeMillis();
        }
        if (event.containsKey("signature")) {
            // Restoring the signature keeps the value computed before wrapping, so isTampered on
            // this copy compares against the original contents.
            signature = (int) event.get("signature");
        }
        recordEventCreation(EventCreation.OTHERS);
    }

    /**
     * Same as the single-argument constructor, but it also restores duplicatecount and reports the
     * given creation kind to the listener.
     */
    public WmsEvent(Hashtable event, EventCreation ec) {
        this.header = (Hashtable) event.get("header");
        this.data = (Hashtable) event.get("data");
        if (event.containsKey("ctime")) {
            ctime = (Long) event.get("ctime");
        } else {
            ctime = System.currentTimeMillis();
        }
        if (event.containsKey("signature")) {
            signature = (int) event.get("signature");
        }
        if (event.containsKey("duplicatecount")) {
            duplicateCount = (int) event.get("duplicatecount");
        }
        recordEventCreation(ec);
    }

    public Hashtable wrap() {
        return wrap(EventWrap.OTHERS);
    }

    /**
     * Calls sign before storing, so wrapping also fixes the signature if it was not yet computed.
     */
    protected Hashtable wrap(EventWrap ew) {
        Hashtable event = new Hashtable();
        event.put("header", header);
        event.put("data", data);
        event.put("ctime", ctime);
        event.put("duplicatecount", duplicateCount);
        event.put("signature", sign());
        recordEventWrap(ew);
        return event;
    }

    public void setTaskPriority(int priority) {
        putHeader("tpriority", Integer.toString(priority));
    }

    /**
     * setTaskPriority stores a decimal string. An absent key yields 0, while a non-numeric string
     * or a non-String value under the key throws.
     */
    public int getTaskPriority() {
        if (getHeader("tpriority") != null) {
            return Integer.parseInt(getHeader("tpriority"));
        }
        return 0;

    }

    public void setDispatchPriority(int priority) {
        putHeader("dpriority", Integer.toString(priority));
    }

    public int getDispatchPriority() {
        if (getHeader("dpriority") != null) {
            return Integer.parseInt(getHeader("dpriority"));
        }
        return 0;
    }

    public void updateCreatedTime() {
        ctime = System.currentTimeMillis();
    }

    public long getCreatedTime() {
        return ctime;
    }

    /**
     * Elapsed milliseconds since ctime; e.g. ctime 1000 and a current time of 4500 give 3500, and
     * updateCreatedTime resets it to about zero.
     */
    public long getAge() {
        return System.currentTimeMillis() - ctime;
    }

    /**
     * Hashtable rejects null keys and values with NullPointerException, so callers must not pass
     * null.
     */
    public void putHeader(String key, String value) {
        header.put(key, value);
    }

    public void putHeader(String key, Object value) {
        header.put(key, value);
    }

    public void putHeaderIfAbsent(String key, Object value) {
        header.putIfAbsent(key, value);
    }

    /**
     * Casts to String, so a key holding a non-String value put through the Object overload throws
     * ClassCastException; getHeaderAsObject reads such values.
     */
    public String getHeader(String key) {
        return (String) header.get(key);
    }

    public Object getHeaderAsObject(String key) {
        return header.get(key);
    }

    public Object removeHeader(String key) {
        return header.remove(key);
    }

    public void enableTrace() {
        header.put("tracelogging", "true");
    }

    public boolean isTraceEnabled() {
        // Only the string true, in any case, counts as enabled; an absent key gives false.
        return Boolean.parseBoolean(getHeader("tracelogging"));
    }

    public void setBounceDetails(Hashtable details) {
        header.put("bounce", details);
    }

    /**
     * Reading consumes the details: the bounce key is removed, so a second call returns null and
     * isBounced then reports false.
     */
    public Hashtable getBounceDetails() {
        return (Hashtable) header.remove("bounce");
    }

    public void putData(String key, Object value) {
        data.put(key, value);
    }

    public void putDataIfAbsent(String key, Object value) {
        data.putIfAbsent(key, value);
    }

    public boolean isBounced() {
        return header.containsKey("bounce");
    }

    /**
     * The counter is stored as a string under reroute and starts at 0. The first two calls store 1
     * and 2; the third computes 3 and throws without updating, so the header stays at 2 and every
     * later call also throws.
     */
    public void reroute() throws WMSEventException {
        int count = Integer.parseInt((String) header.getOrDefault("reroute", "0"));
        if (++count >= 3) {
            throw new WMSEventException("Max Reroute exceeded");
        } else {
            header.put("reroute", Integer.toString(count));
        }
    }

    public void updateRetryTime() {
        header.put("retrytime", Long.toString(System.currentTimeMillis()));
    }

    public long getRetryTime() {
        String retrytime = (String) header.get("retrytime");
        if (retrytime == null) {
            return 0;
        }
        return Long.parseLong(retrytime);
    }

    /**
     * Milliseconds since updateRetryTime last ran, or 0 if it never ran; e.g. a stored 10000 with
     * the current time at 12500 gives 2500.
     */
    public long getRetryDuration() {
        String retrytime = (String) header.get("retrytime");
        if (retrytime == null) {
            return 0;
        }
        return System.currentTimeMillis() - Long.parseLong(retrytime);
    }

    public boolean isDataExists(String key) {
        return data.containsKey(key);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    /**
     * Returns null for an absent key; a present value, even one whose content is null-like, is
     * converted through String.valueOf.
     */
    public String getDataAsString(String key) {
        if (data.containsKey(key)) {
            return String.valueOf(getData(key));
        }
        return null;
    }

    /**
     * An absent key makes getDataAsString return null, and Long.parseLong then throws
     * NumberFormatException.
     */
    public long getDataAsLong(String key) {
        return Long.parseLong(getDataAsString(key));
    }

    public Object removeData(String key) {
        return data.remove(key);
    }

    public void setRCV(String rcv) {
        header.put("rcv", rcv);
    }

    public String getRCV() {
        return (String) header.get("rcv");
    }

    /**
     * Besides storing opr, splits it on dots and caches the parts as task engine and task only
     * when there are exactly two. For example, mail.send sets engine mail and task send, while
     * a.b.c or a name with no dot sets neither and leaves earlier values in place.
     */
    public void setOpr(String opr) {

        header.put("opr", opr);
        String[] oprArray = opr.split("\\.");
        if (oprArray.length == 2) {
            setTaskEngine(oprArray[0]);
            setTask(oprArray[1]);
        }

    }

    public String getOpr() {

        return (String) header.get("opr");

    }

    public void setVersion(String version) {

        header.put("version", version);
    }

    public String getVersion() {

        return (String) header.get("version");

    }

    public void setManager(String manager) {

        header.put("tmname", manager);
    }

    public String getManager() {
        return (String) header.get("tmname");
    }

    public void setTaskEngine(String taskEngine) {
        header.put("_tename", taskEngine);
    }

    public void setTask(String taskName) {
        header.put("_taskname", taskName);
    }

    /**
     * Falls back to parsing opr when the engine was never cached, and caches both parts as a side
     * effect. The first read may therefore add header entries, which changes the contents that
     * isTampered compares against the signature.
     */
    public String getTaskEngine() {
        String tename = (String) header.get("_tename");
        if (tename == null) {
            String opr = getOpr();
            if (opr != null) {
                String[] oprArray = opr.split("\\.");
                if (oprArray.length == 2) {
                    setTaskEngine(oprArray[0]);
                    setTask(oprArray[1]);
                    tename = oprArray[0];
                }
            }
        }
        return tename;

    }

    /**
     * Mirror of getTaskEngine, returning the second part of opr instead of the first.
     */
    public String getTaskName() {

        String tname = (String) header.get("_taskname");
        if (tname == null) {
            String opr = getOpr();
            if (opr != null) {
                String[] oprArray = opr.split("\\.");
                if (oprArray.length == 2) {
                    setTaskEngine(oprArray[0]);
                    setTask(oprArray[1]);
                    tname = oprArray[1];
                }
            }
        }
        return tname;

    }

    public void setSeqID(String seqID) {
        header.put("seqID", seqID);
    }

    public String getSeqID() {
        return (String) header.get("seqID");
    }

    public void setExpiryTime(long time) {
        header.put("_expirytime", time);
    }

    /**
     * Returns 0 when unset. The cast requires a Long, and any other stored value is caught and
     * also reported as 0.
     */
    public long getExpiryTime() {
        try {
            if (!header.containsKey("_expirytime")) {
                return 0;
            }

            return (long) header.get("_expirytime");

        } catch (Exception e) {
            return 0;
        }
    }

    public void clearRKey() {
        removeHeader("rkey");
    }

    public void setRKey(String rkey) {
        header.put("rkey", rkey);
    }

    /**
     * A first key is stored as given. Once one exists, CommonUtil.getHash parses the stored string
     * into a map, the new key is added with an empty value, and CommonUtil.getString writes the
     * map back. Adding a key already in the map leaves a single entry.
     */
    public void addRKey(String rkey) {
        String oldrkey = (String) header.get("rkey");
        if (oldrkey == null) {
            header.put("rkey", rkey);
        } else {
            Hashtable rkeys = CommonUtil.getHash(oldrkey);
            rkeys.put(rkey, "");
            header.put("rkey", CommonUtil.getString(rkeys));
        }
    }

    public void setEntityId(String entityid) {
        data.put("eid", entityid);
    }

    /**
     * Same accumulation as addRKey, applied to the eid data entry instead of the header.
     */
    public void addEntityID(String entityid) {
        String oldeid = (String) data.get("eid");
        if (oldeid == null) {
            data.put("eid", entityid);
        } else {
            Hashtable eids = CommonUtil.getHash(oldeid);
            eids.put(entityid, "");
            data.put("eid", CommonUtil.getString(eids));
        }
    }

    public String getEntityId() {
        return (String) data.get("eid");
    }

    public void clearEntityId() {
        removeData("eid");
    }

    public String getRKey() {
        return (String) header.get("rkey");
    }

    /**
     * Appends to a comma-separated route trail; e.g. updateRoute(a) then updateRoute(b) leaves
     * rpath as a,b.
     */
    public void updateRoute(String route) {

        String rpath = (String) header.get("rpath");
        if (rpath == null) {
            rpath = route;
        } else {
            rpath = rpath + "," + route;
        }
        header.put("rpath", rpath);
    }

    public String getRPath() {
        return (String) header.get("rpath");
    }

    /**
     * Copies message fields from data into a fresh map, renaming _meta to meta, and serialises it
     * through HttpDataWraper. mtype, msg and prd are always put, so if one is missing
     * Hashtable.put throws NullPointerException; the other fields are added only when present.
     */
    public String getMessage() {

        Hashtable msg = new Hashtable();
        msg.put("mtype", getData("mtype"));
        msg.put("msg", getData("msg"));

        if (getData("secured") != null) {
            msg.put("secured", getData("secured"));
        }

        msg.put("prd", getData("prd"));

        if (getData("mdsessions") != null) {
            msg.put("mdsessions", getData("mdsessions"));
        }

        if (getData("_meta") != null) {
            msg.put("meta", getData("_meta"));
        }

        if (getData("encoded") != null) {
            msg.put("encoded", getData("encoded"));
        }

        return HttpDataWraper.getString(msg);
    }

    /**
     * Round-trips getMessage through HttpDataWraper to produce a map.
     */
    public Hashtable getMessageObj() {

        return (Hashtable) HttpDataWraper.getObject(getMessage());

    }

    /**
     * Checks the data map for opr, not the header where setOpr stores it.
     */
    public boolean isValidMessage() {

        return (data.containsKey("opr") && data.containsKey("prd") && data.containsKey("msg"));
    }

    /**
     * Increments the count on this event first, then wraps it. The wrapped map passes through
     * HttpDataWraper string serialisation and back before the copy is built, so the copy carries
     * this event's ctime, signature and updated count; e.g. a count of 0 becomes 1 on both.
     */
    public WmsEvent duplicate() {
        duplicateCount++;
        return new WmsEvent((Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(wrap(EventWrap.DUPLICATION))),EventCreation.DUPLICATION);
    }

    public int getDuplicateCount() {
        return duplicateCount;
    }

    @Override
    public String toString() {
        // Calls sign, so printing may compute and cache the signature.
        StringBuffer sb = new StringBuffer()
                .append("header=")
                .append(header)
                .append(" data=")
                .append(data)
                .append(" ctime=")
                .append(ctime)
                .append(" duplicatecount=")
                .append(duplicateCount)
                .append(" sign=")
                .append(sign());
        recordMethodUsage(EventMethodInvocation.TO_STRING);
        return sb.toString();
    }

    public String getMaskedDebugString(String maskKey){
        return getMaskedDebugString(Collections.singletonList(maskKey));        
    }
    
    /**
     * Masks only data values whose key is in maskList; header values print unmasked. Unlike
     * toString, it omits duplicatecount and reports no method usage.
     */
    public String getMaskedDebugString(List maskList){

        StringBuffer sb = new StringBuffer()
                .append("header=")
                .append(header)
                .append(", data=");

        Enumeration<String> enu = data.keys();

        String key;

        while (enu.hasMoreElements()) {
            key = enu.nextElement();

            if (maskList.contains(key)) {
                sb.append(key + "=*****, ");
            } else {
                sb.append(key + "=" + data.get(key) + ", ");
            }

        }

        sb.append("ctime=" + ctime + " sign=" + sign());

        return sb.toString();

    }

    /**
     * Prints the header and a fixed set of data fields, not the whole data map; absent fields
     * appear as null.
     */
    public String getDebugString(){
        recordMethodUsage(EventMethodInvocation.GET_DEBUG_STRING);
        return "header=" + header
                + " ctime=" + ctime
                + " opr=" + getOpr()
                + " mtype=" + getData("mtype")
                + " prd=" + getData("prd")
                + " sid=" + getData("sid")
                + " wmsid=" + getData("wmsid")
                + " mdsessions=" + getData("mdsessions");
    }

    /**
     * Appends an exec_type-opr entry to the comma-separated opr_path header. For example, calls
     * with local and then remote for opr mail.send give local-mail.send,remote-mail.send.
     */
    public void trackOpr(String exec_type) {
        if (header.get("opr_path") != null) {
            header.put("opr_path", header.get("opr_path") + "," + exec_type + "-" + header.get("opr"));
        } else {
            header.put("opr_path", exec_type + "-" + header.get("opr"));
        }
        recordMethodUsage(EventMethodInvocation.TRACK_OPR);
    }
    
    /**
     * Sum of the two map hash codes, which wraps on int overflow. It is computed on first call and
     * cached, but a sum that happens to be 0 is recomputed on every call.
     */
    public int sign() {
        if (signature == 0) {
            signature = header.hashCode() + data.hashCode();
        }
        return signature;
    }

    /**
     * True when the current hash sum differs from the fixed signature, which happens when header
     * or data has changed since signing; equal contents always report false.
     */
    public boolean isTampered() {
        return ((sign() != (header.hashCode() + data.hashCode())));
    }

    public void setIsolationKey(String isolationkey) {
        header.put("_isolation_key", isolationkey);
    }

    public String getIsolationKey() {
        return (String) header.get("_isolation_key");
    }
}
