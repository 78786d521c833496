/*
 * Converts a wmsid to and from its three parts. split yields parts only when the id has exactly
 * two underscores; value turns a "-1" part into null, and part turns null back into "-1" when get
 * rebuilds the id. An id of any other shape is kept whole as the user id, with prd and scope null.
 */
package com.adventnet.wms.common;

/**
 * The wmsid of a user. A portal user's wmsid is prd_scope_user, with "-1" for an absent part;
 * any other wmsid (a bare zuid, for one) is the user id itself.
 */
public class UserId {

    private String prd;
    private String scopeId;
    private String userId;

    public UserId(String wmsid) {
        this(parsePrd(wmsid), parseScopeId(wmsid), parseUserId(wmsid));
    }

    public UserId(String prd, String scopeId, String userId) {
        this.prd = prd;
        this.scopeId = scopeId;
        this.userId = userId;
    }

    /**
     * When both prd and scopeId are null the bare user id comes back, so "12345" round trips, and
     * so does "-1_-1_5", which gives "5". Otherwise, for example, prd "p", scope null and user "9"
     * give "p_-1_9".
     */
    public String get() {
        if (prd == null && scopeId == null) {
            return userId;
        }
        return part(prd) + "_" + part(scopeId) + "_" + part(userId);
    }

    public String getUserId() {
        return userId;
    }

    public String getScopeId() {
        return scopeId;
    }

    public static String parseUserId(String wmsid) {
        String[] parts = split(wmsid);
        return parts == null ? wmsid : value(parts[2]);
    }

    public static String parseScopeId(String wmsid) {
        String[] parts = split(wmsid);
        return parts == null ? null : value(parts[1]);
    }

    public static String parsePrd(String wmsid) {
        String[] parts = split(wmsid);
        return parts == null ? null : value(parts[0]);
    }

    private static String[] split(String wmsid) {
        // The limit of -1 keeps trailing empty parts, so "a_b_" gives three parts with an empty
        // user id, while "a_b" or "a_b_c_d" give null.
        String[] parts = wmsid.split("_", -1);
        return parts.length == 3 ? parts : null;
    }

    private static String part(String value) {
        return value == null ? "-1" : value;
    }

    private static String value(String part) {
        return "-1".equals(part) ? null : part;
    }
}
