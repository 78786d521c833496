package com.adventnet.wms.common.zmp.transcript;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;
import java.util.Set;

public class WmsTranscriptQuery {

    private final String chid;
    private String zuid;
    private String msguids;
    private String fromTime;
    private String toTime;
    private String partial;
    private String fromMsguid;
    private String toMsguid;
    private String sequenceId;
    private String linesLimit;
    private String beforeLinesLimit;
    private String afterLinesLimit;
    private String addlDataType;

    WmsTranscriptQuery(String chid) {
        this.chid = chid;
    }

    /*
        Rebuilds a query from the string produced by toString(). The chid inside that string must match the given chid.
     */
    public WmsTranscriptQuery(String chid, String wmsTranscriptQuery) {
        if (CommonUtil.isEmpty(chid) || CommonUtil.isEmpty(wmsTranscriptQuery)) {
            throw new IllegalArgumentException("Input cannot be empty. chid : " + chid + " wmsTranscriptQuery : " + wmsTranscriptQuery);
        }
        Hashtable<String, String> wmsTranscriptQueryHash = (Hashtable<String, String>) HttpDataWraper.getObject(wmsTranscriptQuery);
        if (CommonUtil.isEmpty(wmsTranscriptQueryHash) || !chid.equalsIgnoreCase(wmsTranscriptQueryHash.get("chid"))) {
            throw new IllegalArgumentException("Invalid input. chid : " + chid + " wmsTranscriptQuery : " + wmsTranscriptQuery);
        }
        this.chid = chid;
        this.zuid = wmsTranscriptQueryHash.get("zuid");
        this.msguids = wmsTranscriptQueryHash.get("msguids");
        this.fromTime = wmsTranscriptQueryHash.get("fromTime");
        this.toTime = wmsTranscriptQueryHash.get("toTime");
        this.partial = wmsTranscriptQueryHash.get("partial");
        this.fromMsguid = wmsTranscriptQueryHash.get("fromMsguid");
        this.toMsguid = wmsTranscriptQueryHash.get("toMsguid");
        this.sequenceId = wmsTranscriptQueryHash.get("sequenceId");
        this.linesLimit = wmsTranscriptQueryHash.get("linesLimit");
        this.beforeLinesLimit = wmsTranscriptQueryHash.get("beforeLinesLimit");
        this.afterLinesLimit = wmsTranscriptQueryHash.get("afterLinesLimit");
        this.addlDataType = wmsTranscriptQueryHash.get("addlDataType");
    }

    public String getChid() {
        return chid;
    }

    public String getOperationalUser() {
        return zuid;
    }

    public String getMsguids() {
        return msguids;
    }

    public String getFromTime() {
        return fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public String getPartial() {
        return partial;
    }

    public String getFromMsguid() {
        return fromMsguid;
    }

    public String getToMsguid() {
        return toMsguid;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public String getLinesLimit() {
        return linesLimit;
    }

    public String getBeforeLinesLimit() {
        return beforeLinesLimit;
    }

    public String getAfterLinesLimit() {
        return afterLinesLimit;
    }

    public String getAddlDataType() {
        return addlDataType;
    }

    @Override
    public String toString() {
        return HttpDataWraper.getString(getWmsTranscriptQuery());
    }

    public Hashtable<String, String> getWmsTranscriptQuery() {
        Hashtable<String, String> wmsTranscriptQuery = new Hashtable<String, String>();
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "chid", chid);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "zuid", zuid);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "msguids", msguids);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "fromTime", fromTime);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "toTime", toTime);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "partial", partial);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "fromMsguid", fromMsguid);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "toMsguid", toMsguid);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "sequenceId", sequenceId);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "linesLimit", linesLimit);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "beforeLinesLimit", beforeLinesLimit);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "afterLinesLimit", afterLinesLimit);
        CommonUtil.putIfNotNull(wmsTranscriptQuery, "addlDataType", addlDataType);
        return wmsTranscriptQuery;
    }

    public static class Builder {

        private final WmsTranscriptQuery wmsTranscriptQuery;
        private boolean isDirty;

        public Builder(String chid) {
            if (CommonUtil.isEmpty(chid)) {
                throw new IllegalArgumentException("Invalid value for chid. " + chid);
            }
            this.wmsTranscriptQuery = new WmsTranscriptQuery(chid);
        }

        /**
         * The user who requested the transcript.
         * @param zuid user zuid
         * @return this Builder.
         */
        public Builder setOperationUser(String zuid) {
            this.wmsTranscriptQuery.zuid = zuid;
            isDirty = true;
            return this;
        }

        /**
         * Set of msgUids of the messages to be fetched.
         * @param msguids set of msgUids.
         * @return this Builder.
         */
        public Builder setMsguids(Set<String> msguids) {
            this.wmsTranscriptQuery.msguids = CommonUtil.getString(msguids);
            isDirty = true;
            return this;
        }

        /**
         * Start of the date-time range of the messages to be fetched.
         * @param fromTime start of the date-time range.
         * @return this Builder.
         */
        public Builder setFromTime(long fromTime) {
            this.wmsTranscriptQuery.fromTime = String.valueOf(fromTime);
            isDirty = true;
            return this;
        }

        /**
         * End of the date-time range of the messages to be fetched.
         * @param toTime end of the date-time range.
         * @return this Builder.
         */
        public Builder setToTime(long toTime) {
            this.wmsTranscriptQuery.toTime = String.valueOf(toTime);
            isDirty = true;
            return this;
        }

        /**
         * Whether the full transcript or partial transcript needs to be fetched for the given messages fetch criteria.
         * @param partial true for partial and false for full transcript.
         * @return this Builder.
         */
        public Builder setPartial(boolean partial) {
            this.wmsTranscriptQuery.partial = String.valueOf(partial);
            isDirty = true;
            return this;
        }

        /**
         * Start of the msgUid range of the messages to be fetched.
         * @param fromMsguid start of the msgUid range.
         * @return this Builder.
         */
        public Builder setFromMsguid(String fromMsguid) {
            this.wmsTranscriptQuery.fromMsguid = fromMsguid;
            isDirty = true;
            return this;
        }

        /**
         * End of the msgUid range of the messages to be fetched.
         * @param toMsguid end of the msgUid range.
         * @return this Builder.
         */
        public Builder setToMsguid(String toMsguid) {
            this.wmsTranscriptQuery.toMsguid = toMsguid;
            isDirty = true;
            return this;
        }

        /**
         * The sequence id of the message.
         * @param sequenceId sequence id of the message.
         * @return this Builder.
         */
        public Builder setSequenceId(String sequenceId) {
            this.wmsTranscriptQuery.sequenceId = sequenceId;
            isDirty = true;
            return this;
        }

        /**
         * Max limit of messages to fetch.
         * @param linesLimit max limit of messages to fetch.
         * @return this Builder.
         */
        public Builder setLinesLimit(int linesLimit) {
            this.wmsTranscriptQuery.linesLimit = String.valueOf(linesLimit);
            isDirty = true;
            return this;
        }

        /**
         * Max limit of messages to fetch before an actual message.
         * @param beforeLinesLimit max limit before a message.
         * @return this Builder.
         */
        public Builder setBeforeLinesLimit(int beforeLinesLimit) {
            this.wmsTranscriptQuery.beforeLinesLimit = String.valueOf(beforeLinesLimit);
            isDirty = true;
            return this;
        }

        /**
         * Max limit of messages to fetch after an actual message.
         * @param afterLinesLimit max limit after a message.
         * @return this Builder.
         */
        public Builder setAfterLinesLimit(int afterLinesLimit) {
            this.wmsTranscriptQuery.afterLinesLimit = String.valueOf(afterLinesLimit);
            isDirty = true;
            return this;
        }

        /**
         * Type of additional data to be fetched for each message.
         * @param addlDataType additional data type.
         * @return this Builder.
         */
        public Builder setAddlDataType(int addlDataType) {
            this.wmsTranscriptQuery.addlDataType = String.valueOf(addlDataType);
            isDirty = true;
            return this;
        }

        /**
         * {@link #validate}
         * @return a {@code WmsTranscriptQuery}.
         */
        public WmsTranscriptQuery build() {
            validate();
            return wmsTranscriptQuery;
        }

        /**
         * Checks that the query was modified and, if linesLimit is -1, that one of fromTime, toTime,
         * fromMsguid and toMsguid is present.
         * @throws IllegalStateException if no value was set.
         * @throws IllegalArgumentException if linesLimit is -1 and none of the range values is present.
         */
        private void validate() throws IllegalArgumentException {
            if (!isDirty) {
                throw new IllegalStateException("No changes made to the query.");
            }
            if (!CommonUtil.isEmpty(wmsTranscriptQuery.linesLimit) && wmsTranscriptQuery.linesLimit.equals("-1") && CommonUtil.isEmpty(wmsTranscriptQuery.fromTime) && CommonUtil.isEmpty(wmsTranscriptQuery.toTime) && CommonUtil.isEmpty(wmsTranscriptQuery.fromMsguid) && CommonUtil.isEmpty(wmsTranscriptQuery.toMsguid)) {
                throw new IllegalArgumentException("Invalid linesLimit. When -1, one of fromTime, toTime, fromMsguid, or toMsguid must be present.");
            }
        }

    }

}
