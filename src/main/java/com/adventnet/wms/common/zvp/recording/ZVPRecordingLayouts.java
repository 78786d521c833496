/*
 * Builds a two-level map that describes a recording's layouts. The top-level recordingLayoutMap
 * holds one inner HashMap per slot (DEFAULT, SPOTLIGHT, SCREENSHARE, SPOTLIGHT_SCREENSHARE), each
 * with a layout_type string and a layout_size, plus an optional layoutname and a storage_info
 * Hashtable. The typed setters fill a dedicated per-slot map and size field, then register that
 * same map object in recordingLayoutMap. Getters read from recordingLayoutMap.
 * isMandatoryParamMissing looks only at the dedicated maps and size fields.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.zvp.ZVPException;

import java.util.HashMap;
import java.util.Hashtable;

public class ZVPRecordingLayouts {

    private static final String LAYOUT_TYPE = "layout_type";
    private static final String LAYOUT_SIZE = "layout_size";

    private static final String DEFAULT = "DEFAULT";
    private static final String SPOTLIGHT = "SPOTLIGHT";
    private static final String SCREENSHARE = "SCREENSHARE";
    private static final String SPOTLIGHT_SCREENSHARE = "SPOTLIGHT_SCREENSHARE";

    private HashMap<String, Object> recordingLayoutMap = new HashMap();

    /**
     * Per-slot maps are created eagerly and reused, so calling a setter twice overwrites keys in
     * the same map rather than replacing it.
     */
    private HashMap<String, Object> defaultLayoutData = new HashMap();

    private HashMap<String, Object> spotLightLayoutData = new HashMap();

    private HashMap<String, Object> screenshareLayoutData = new HashMap();

    private HashMap<String, Object> spotlightScreenshareLayoutData = new HashMap();

    /**
     * -1 marks a slot whose setter was never called, and isMandatoryParamMissing treats it as
     * missing; any int is accepted, including -1 itself.
     */
    private int defaultLayoutSize = -1;
    private int spotlightLayoutSize = -1;
    private int screenshareLayoutSize = -1;
    private int spotlightScreenshareLayoutSize = -1;


    private static final String LAYOUT_NAME = "layoutname";
    private static final String BUCKET_NAME = "bucket_name";
    private static final String FILE_PATH = "filepath";
    private static final String STORAGE_INFO = "storage_info";

    public ZVPRecordingLayouts() {
    }

    /**
     * Seeds only the DEFAULT slot. The enum is stored through toString(), which for these enums is
     * the constant name, so GRID with size 4 yields DEFAULT -> {layout_type=GRID, layout_size=4}.
     */
    public ZVPRecordingLayouts(RecordingLayout layoutType, int defaultLayoutSize) throws ZVPException {
        defaultLayoutData.put(LAYOUT_TYPE, layoutType.toString());
        this.defaultLayoutSize = defaultLayoutSize;
        defaultLayoutData.put(LAYOUT_SIZE, defaultLayoutSize);
        recordingLayoutMap.put(DEFAULT, defaultLayoutData);
    }

    /**
     * Adopts the caller's map as is, without copying, so later setters write into it. The per-slot
     * maps and size fields stay empty and -1, so isMandatoryParamMissing returns true for any
     * object built this way.
     */
    public ZVPRecordingLayouts(HashMap recordingLayoutMap) throws ZVPException {
        this.recordingLayoutMap = recordingLayoutMap;
    }

    /**
     * Replaces any SPOTLIGHT entry, including one made earlier by addParam, with the tracked
     * spotLightLayoutData map.
     */
    public void setSpotLightLayoutData(RecordingSpotlightLayout spotLightLayoutType, int spotlightLayoutSize) throws ZVPException {
        spotLightLayoutData.put(LAYOUT_TYPE, spotLightLayoutType.toString());
        this.spotlightLayoutSize = spotlightLayoutSize;
        spotLightLayoutData.put(LAYOUT_SIZE, spotlightLayoutSize);
        recordingLayoutMap.put(SPOTLIGHT, spotLightLayoutData);
    }

    public void setScreenshareLayoutData(RecordingScreenshareLayout screenshareLayoutType, int screenshareLayoutSize) throws ZVPException {
        screenshareLayoutData.put(LAYOUT_TYPE, screenshareLayoutType.toString());
        this.screenshareLayoutSize = screenshareLayoutSize;
        screenshareLayoutData.put(LAYOUT_SIZE, screenshareLayoutSize);
        recordingLayoutMap.put(SCREENSHARE, screenshareLayoutData);
    }

    public void setSpotlightScreenshareLayoutData(RecordingSpotlightScreenshareLayout spotlightScreenshareLayoutType, int spotlightScreenshareLayoutSize) throws ZVPException {
        spotlightScreenshareLayoutData.put(LAYOUT_TYPE, spotlightScreenshareLayoutType.toString());
        this.spotlightScreenshareLayoutSize = spotlightScreenshareLayoutSize;
        spotlightScreenshareLayoutData.put(LAYOUT_SIZE, spotlightScreenshareLayoutSize);
        recordingLayoutMap.put(SPOTLIGHT_SCREENSHARE, spotlightScreenshareLayoutData);
    }

    /**
     * A null name is stored as a null value, which HashMap allows but
     * getRecordingLayoutDataAsTable cannot copy into a Hashtable.
     */
    public void setLayoutName(String layoutName) throws ZVPException {
        recordingLayoutMap.put(LAYOUT_NAME, layoutName);
    }

    /**
     * Creates the storage_info Hashtable on first use so that bucket name and file path, set in
     * either order, share one table; a null bucketName makes Hashtable.put throw
     * NullPointerException.
     */
    public void setLayoutBucketName(String bucketName) throws ZVPException {
        if (!recordingLayoutMap.containsKey(STORAGE_INFO)) {
            recordingLayoutMap.put(STORAGE_INFO, new Hashtable());
        }
        ((Hashtable) recordingLayoutMap.get(STORAGE_INFO)).put(BUCKET_NAME, bucketName);
    }

    public void setLayoutFilePath(String filePath) throws ZVPException {
        if (!recordingLayoutMap.containsKey(STORAGE_INFO)) {
            recordingLayoutMap.put(STORAGE_INFO, new Hashtable());
        }
        ((Hashtable) recordingLayoutMap.get(STORAGE_INFO)).put(FILE_PATH, filePath);
    }

    /**
     * Returns null when the slot was never set. The cast assumes the entry is a HashMap, which
     * holds for entries made by the setters and addParam.
     */
    public HashMap getDefaultLayout() throws ZVPException {
        return recordingLayoutMap.containsKey(DEFAULT) ? (HashMap) recordingLayoutMap.get(DEFAULT) : null;
    }

    public HashMap getSpotlightLayout() throws ZVPException {
        return recordingLayoutMap.containsKey(SPOTLIGHT) ? (HashMap) recordingLayoutMap.get(SPOTLIGHT) : null;
    }

    public HashMap getScreenshareLayout() throws ZVPException {
        return recordingLayoutMap.containsKey(SCREENSHARE) ? (HashMap) recordingLayoutMap.get(SCREENSHARE) : null;
    }

    public HashMap getSpotlightScreenshareLayout() throws ZVPException {
        return recordingLayoutMap.containsKey(SPOTLIGHT_SCREENSHARE) ? (HashMap) recordingLayoutMap.get(SPOTLIGHT_SCREENSHARE) : null;
    }

    public String getLayoutName() throws ZVPException {
        return recordingLayoutMap.containsKey(LAYOUT_NAME) ? (String) recordingLayoutMap.get(LAYOUT_NAME) : null;
    }

    public Hashtable getLayoutStorageInfo() throws ZVPException {
        return recordingLayoutMap.containsKey(STORAGE_INFO) ? (Hashtable) recordingLayoutMap.get(STORAGE_INFO) : null;
    }

    public HashMap<String, Object> getRecordingLayoutData() throws ZVPException {
        return recordingLayoutMap;
    }

    /**
     * Makes a shallow copy, so inner maps and the storage table are still shared with this object.
     * Hashtable rejects null keys and values, so a null layout name or a null addParam slot key
     * throws NullPointerException here.
     */
    public Hashtable<String, Object> getRecordingLayoutDataAsTable() throws ZVPException {
        return new Hashtable<>(recordingLayoutMap);
    }

    /**
     * True until all four typed setters (or the seeding constructor for DEFAULT) have run. A slot
     * created only by addParam does not count, because it is a new map rather than the tracked
     * one.
     */
    public boolean isMandatoryParamMissing() throws ZVPException {
        return defaultLayoutData.isEmpty() || spotLightLayoutData.isEmpty() || spotlightScreenshareLayoutData.isEmpty() || screenshareLayoutData.isEmpty()
                || defaultLayoutSize == -1 || spotlightLayoutSize == -1 || screenshareLayoutSize == -1 || spotlightScreenshareLayoutSize == -1;
    }

    /**
     * Merges one key into a slot's map, creating the map if the slot is absent. The slot name may
     * be any string, not only the four constants.
     */
    public void addParam(String layout, String key, Object value) throws ZVPException {
        HashMap<String, Object> layoutMap = recordingLayoutMap.containsKey(layout) ? (HashMap) recordingLayoutMap.get(layout) : null;
        if (layoutMap == null) {
            layoutMap = new HashMap<>();
        }
        layoutMap.put(key, value);
        recordingLayoutMap.put(layout, layoutMap);
    }

    /**
     * The value strings equal the constant names, so toString() used by the setters and getValue()
     * give the same text.
     */
    public static enum RecordingLayout {

        BLANK("BLANK"),
        ACTIVESPEAKER("ACTIVESPEAKER"),
        GRID("GRID");

        String value;

        RecordingLayout(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static enum RecordingSpotlightLayout {

        SPOTLIGHT_ONLY("SPOTLIGHT_ONLY"),
        SPOTLIGHT_WITH_ACTIVESPEAKER("SPOTLIGHT_WITH_ACTIVESPEAKER"),
        SPOTLIGHT_WITH_GRID("SPOTLIGHT_WITH_GRID");

        String value;

        RecordingSpotlightLayout(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static enum RecordingScreenshareLayout {

        SCREENSHARE_ONLY("SCREENSHARE_ONLY"),
        SCREENSHARE_WITH_ACTIVESPEAKER("SCREENSHARE_WITH_ACTIVESPEAKER"),
        SCREENSHARE_WITH_GRID("SCREENSHARE_WITH_GRID");

        String value;

        RecordingScreenshareLayout(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static enum RecordingSpotlightScreenshareLayout {

        SCREENSHARE_ONLY("SCREENSHARE_ONLY"),
        SCREENSHARE_WITH_SPOTLIGHT("SCREENSHARE_WITH_SPOTLIGHT"),
        SCREENSHARE_WITH_SPOTLIGHT_AND_ACTIVESPEAKER("SCREENSHARE_WITH_SPOTLIGHT_AND_ACTIVESPEAKER"),
        SCREENSHARE_WITH_SPOTLIGHT_AND_GRID("SCREENSHARE_WITH_SPOTLIGHT_AND_GRID");

        String value;

        RecordingSpotlightScreenshareLayout(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
