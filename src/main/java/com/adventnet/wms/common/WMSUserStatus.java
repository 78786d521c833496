/*
 * Holds one user's presence snapshot: a UserId plus status code, status message, session type,
 * activity value and last-seen time. It converts that snapshot to and from a Hashtable of strings.
 * wrap writes the same keys the Hashtable constructor reads, so a wrapped table rebuilds an
 * instance with the same values, and toString passes that table to HttpDataWraper.getString.
 */
package com.adventnet.wms.common;

import java.util.Hashtable;

public class WMSUserStatus {

    private UserId wmsuserid;
    private int scode;
    private String smsg;
    private int sessionType;
    private int userActivity;
    private long lastSeenTime;

    public WMSUserStatus(UserId wmsuserid, int scode, String smsg, int sessionType, int userActivity, long lastSeenTime) {
        this.wmsuserid = wmsuserid;
        this.scode = scode;
        this.smsg = smsg;
        this.sessionType = sessionType;
        this.userActivity = userActivity;
        this.lastSeenTime = lastSeenTime;
    }

    /**
     * Expects every value as a String. A missing or non-numeric scode, st, useractivity or lstime
     * makes parseInt or parseLong throw NumberFormatException, and a non-String value throws
     * ClassCastException.
     */
    public WMSUserStatus(Hashtable details) {
        this.wmsuserid = new UserId((String) details.get("wmsuserid"));
        this.scode = Integer.parseInt((String) details.get("scode"));
        this.smsg = (String) details.get("smsg");
        this.sessionType = Integer.parseInt((String) details.get("st"));
        this.userActivity = Integer.parseInt((String) details.get("useractivity"));
        this.lastSeenTime = Long.parseLong((String) details.get("lstime"));
    }

    public String getScopeId() {
        return wmsuserid.getScopeId();
    }

    public String getUserId() {
        return wmsuserid.getUserId();
    }

    public String getWmsUserId() {
        return wmsuserid.get();
    }

    public int getSCode() {
        return scode;
    }

    public String getSMsg() {
        return smsg;
    }

    public int getSessionType() {
        return sessionType;
    }

    public int getUserActivity() {
        return userActivity;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    /**
     * Hashtable rejects null values, so a null smsg makes this method, and toString with it, throw
     * NullPointerException.
     */
    public Hashtable<String, String> wrap() {
        Hashtable<String, String> details = new Hashtable<>();
        details.put("wmsuserid", wmsuserid.get());
        details.put("scode", String.valueOf(scode));
        details.put("smsg", smsg);
        details.put("st", String.valueOf(sessionType));
        details.put("useractivity",String.valueOf(userActivity));
        details.put("lstime",String.valueOf(lastSeenTime));
        return details;
    }

    @Override
    public String toString() {
        return HttpDataWraper.getString(wrap());
    }
}
