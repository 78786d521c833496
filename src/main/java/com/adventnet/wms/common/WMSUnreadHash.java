package com.adventnet.wms.common;

import java.util.Hashtable;

public class WMSUnreadHash {

    private String wmsid;
    private String chid;
    private String unreadmsguid;
    private String reactionunreadmsguids;
    private boolean notifyreadtoapp;
    private boolean muted;

    public WMSUnreadHash(String wmsid, String chid, String unreadmsguid, String reactionunreadmsguids, boolean notifyreadtoapp, boolean muted) {
        this.wmsid = wmsid;
        this.chid = chid;
        this.unreadmsguid = unreadmsguid;
        this.reactionunreadmsguids = reactionunreadmsguids;
        this.notifyreadtoapp = notifyreadtoapp;
        this.muted = muted;
    }

    public WMSUnreadHash(Hashtable details) {
        this.wmsid = (String) details.get("wmsid");
        this.chid = (String) details.get("chid");
        this.unreadmsguid = (String) details.get("unreadmsguid");
        this.reactionunreadmsguids = (String) details.get("reactionunreadmsguids");
        this.notifyreadtoapp = Boolean.parseBoolean((String) details.get("notifyreadtoapp"));
        this.muted = Boolean.parseBoolean((String) details.get("muted"));
    }

    public String getWmsid() {
        return wmsid;
    }

    public String getChid() {
        return chid;
    }

    public String getUnreadmsguid() {
        return unreadmsguid;
    }

    public String getReactionUnreadMsguids() {
        return reactionunreadmsguids;
    }

    public boolean getNotifyreadtoapp() {
        return notifyreadtoapp;
    }

    public boolean isMuted() {
        return muted;
    }

    public Hashtable<String, String> wrap() {
        Hashtable<String, String> details = new Hashtable<>();
        details.put("wmsid", wmsid);
        details.put("chid", chid);
        details.put("unreadmsguid", unreadmsguid);
        if (reactionunreadmsguids != null) {
            details.put("reactionunreadmsguids", reactionunreadmsguids);
        }
        details.put("notifyreadtoapp", String.valueOf(notifyreadtoapp));
        details.put("muted", String.valueOf(muted));
        return details;
    }

    @Override
    public String toString() {
        return HttpDataWraper.getString(wrap());
    }
}
