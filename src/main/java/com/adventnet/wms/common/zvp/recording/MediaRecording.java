/*
 * Holds the description of one recording job in a single Hashtable that is rendered through
 * HttpDataWraper.getString. Alongside simple string properties such as service, org, redis and
 * encryption settings, it keeps a list of requested MediaFormats. It also keeps a file-details
 * table nested two levels deep: MediaFormat to a table keyed by storage type name, which maps to
 * the MediaFileMeta stored there. Adding a file detail also ORs that storage type into the
 * format's own bitmask, so the format and the table stay in step. Numeric values and status enums
 * are stored as strings and parsed back by their getters.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.util.ZVPConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaRecording {

    private static final String RECORDING_ID = "recording_id";
	private static final String MEDIA_FORMATS = "media_formats";
	private static final String FILE_DETAILS = "file_details";
	private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";
    private static final String SERVICENAME = "serviceName";
    private static final String ORGID = "orgId";
    private static final String EARTOKEN = "earToken";
    private static final String CALLBACK_DATA = "callbackdata";
    private static final String MASTER_MEDIA_FORMAT = "master_media_format";
    private static final String TRANSCRIPTION_DATA = "transcriptiodata";
    private static final String TRANSCRIPTION_STATUS = "transcriptionstatus";
    private static final String MEDIA_FILE_META = "mediafilemeta";
    private static final String PREPROCESSING_STATUS = "preprocessing_status";
    private static final String FILEID = "fileid";
    private static final String ENCRYPTIONTYPE = "encryptiontype";
    private static final String REDISIP = "redisip";
    private static final String REDISPORT = "redisport";
    private static final String KMSDOMAINURL = "kmsdomainurl";
    private static final String RETRYSTATUS = "retryStatus";
    private static final String TIMEZONE_OFFSET = "timezone_offset";
    private static final String STORAGE = "storage";
    private static final String ELE_BUNDLE = "ele_bundle";

    /**
     * Containers accepted for the master format. Only mp4 is listed, so any other container makes
     * the three-argument constructor throw.
     */
    private static final Set<String> SUPPORTED_MASTER_MEDIA_FORMATS =
        Collections.unmodifiableSet(
            new HashSet<>(
                Arrays.asList(
                    MediaFormat.Container.Video.MP4
                )
            )
        );

    /**
     * Single store for every property; keys are absent until set, and getters for numeric values
     * parse the stored strings.
     */
    private Hashtable data = new Hashtable();
	
	public MediaRecording(String recId) {
		data.put(RECORDING_ID, recId);
	}

    /**
     * The container is checked before the master format is stored, so an unsupported container
     * throws IllegalArgumentException and a null format throws NullPointerException. Each meta is
     * then filed under the master format through addFileDetail.
     */
    public MediaRecording(String recId, MediaFormat masterMediaFormat, List<MediaFileMeta> masterMediaFileMetas) {

        data.put(RECORDING_ID, recId);

        if(!SUPPORTED_MASTER_MEDIA_FORMATS.contains(masterMediaFormat.getContainer())) {

            throw new IllegalArgumentException("Unsupported master media format is provided: " + masterMediaFormat.getContainer());
        }

        data.put(MASTER_MEDIA_FORMAT, masterMediaFormat);

        for(MediaFileMeta mediaFileMeta : masterMediaFileMetas) {

            addFileDetail(masterMediaFormat, mediaFileMeta);
        }
    }
	
	public String toString(){
		return HttpDataWraper.getString(data);
	}
	
	public String getRecordingId() {
        return (String) data.get(RECORDING_ID);
    }
	/**
	 * Replaces the entire file-details table, including entries added by addFileDetail.
	 */
	public void addFileDetails(Hashtable fileDetails) {
	    data.put(FILE_DETAILS, fileDetails);
	}
	
	/**
	 * Creates the outer and inner tables on first use. MediaFormat does not override equals or
	 * hashCode, so formats are matched by identity, and two separate objects with the same
	 * container get separate entries. A second meta with the same storage type replaces the first.
	 */
	public void addFileDetail(MediaFormat mediaFormat, MediaFileMeta mediaFileMeta) {

        Hashtable mediadetails = null;

        if(!data.containsKey(FILE_DETAILS)) {

            mediadetails = new Hashtable();
            data.put(FILE_DETAILS, mediadetails);
        } else {
            mediadetails = (Hashtable) data.get(FILE_DETAILS);
        }

        Hashtable storagedetails = null;

        if(!mediadetails.containsKey(mediaFormat)) {

            storagedetails = new Hashtable();
            mediadetails.put(mediaFormat, storagedetails);
        } else {
            storagedetails = (Hashtable) mediadetails.get(mediaFormat);
        }

        // Records the storage in the format's bitmask as well, so containsStorageType on that
        // format reflects every storage added here.
        mediaFormat.setStorageType(mediaFileMeta.getStorageType());
        storagedetails.put(mediaFileMeta.getStorageType(), mediaFileMeta);
    }

	public Hashtable getFileDetails() {
        return (Hashtable) data.get(FILE_DETAILS);
    }

    /**
     * Throws NullPointerException if no file details were ever added, and returns null for a
     * format object that was never used as a key.
     */
    public Hashtable getFileDetail(MediaFormat mediaFormat) {

        Hashtable filedetails = (Hashtable) data.get(FILE_DETAILS);
        return (Hashtable) filedetails.get(mediaFormat);
    }

    /**
     * Looks up by the exact object stored by the master-format constructor; a format built
     * separately with the same fields does not match.
     */
    public Hashtable getMasterFileDetail() {

        return getFileDetail((MediaFormat) data.get(MASTER_MEDIA_FORMAT));
    }

    /**
     * Returns the storage table of the first format whose container equals the argument. Hashtable
     * iteration order is unspecified, so with several formats of one container any of them may be
     * picked. Returns null on no match and throws NullPointerException when no file details exist.
     */
    public Hashtable getFileDetail(String format) {
	    Hashtable storagedetails = null;
	    Hashtable filedetails = (Hashtable) data.get(FILE_DETAILS);

        Iterator iterator = filedetails.keySet().iterator();
        while(iterator.hasNext()) {

            MediaFormat mediaFormat = (MediaFormat) iterator.next();

            if(mediaFormat.getContainer().equals(format)) {

                storagedetails = (Hashtable) filedetails.get(mediaFormat);

                break;
            }
        }

        return storagedetails;
    }

    public void addMediaFormats(List<MediaFormat> mediaFormats) {
        data.put(MEDIA_FORMATS, mediaFormats);
    }

    /**
     * Lazily creates the list; a repeated format is appended again, not merged.
     */
    public void addMediaFormat(MediaFormat mediaFormat) {

        List<MediaFormat> mediaFormats = null;

        if(!data.containsKey(MEDIA_FORMATS)) {

            mediaFormats = new ArrayList<MediaFormat>();
            data.put(MEDIA_FORMATS, mediaFormats);
        } else {
            mediaFormats = (List) data.get(MEDIA_FORMATS);
        }

        mediaFormats.add(mediaFormat);
    }

    public List<MediaFormat> getMediaFormats() {

	    return (List) data.get(MEDIA_FORMATS);
    }

    /**
     * Searches the file-details keys, not the media-formats list, so a format added only through
     * addMediaFormat is not found. Returns null when nothing matches or no file details exist.
     */
    public MediaFormat getMediaFormat(String container) {

	    Hashtable fileDetails = null;
	    MediaFormat mediaFormat = null;

	    if(data.containsKey(FILE_DETAILS)) {

	        fileDetails = (Hashtable) data.get(FILE_DETAILS);

            Iterator iterator = fileDetails.keySet().iterator();

            while (iterator.hasNext()) {

                Object object = iterator.next();

                MediaFormat format = (MediaFormat) object;

                if(format.getContainer().equals(container)) {

                    mediaFormat = format;
                    break;
                }
            }
        }

	    return mediaFormat;
    }

	public void setStartTime(long starttime) {
        data.put(START_TIME, "" + starttime);
    }

    public void setEndTime(long endtime) {
        data.put(END_TIME, "" + endtime);
    }

    public void setServiceName(String serviceName) {
        data.put(SERVICENAME, serviceName);
    }

    public void setOrgId(String orgId) {
        data.put(ORGID, orgId);
    }

    public void setEarToken(String earToken) {
        data.put(EARTOKEN, earToken);
    }

    public void setStorage(String storage) {
        data.put(STORAGE, storage);
    }

    public void setELEBundle(Hashtable eleBundle) {
        data.put(ELE_BUNDLE, eleBundle);
    }

    public void setCallbackData(Hashtable callbackdata) {
        data.put(CALLBACK_DATA, callbackdata);
    }

    public void setFileId(String fileId) {
        data.put(FILEID, fileId);
    }

    public void setEncryptionType(String encryptionType) {
        data.put(ENCRYPTIONTYPE, encryptionType);
    }

    public void setRedisIP(String redisIP) {
        data.put(REDISIP, redisIP);
    }

    public void setRedisPort(String redisPort) {
        data.put(REDISPORT, redisPort);
    }

    /**
     * Stores a Boolean true, which isRetryStatus unboxes.
     */
    public void enableRetryStatus() {
        data.put(RETRYSTATUS, true);
    }

    public void setKMSDomainURL(String kmsDomainURL) {
        data.put(KMSDOMAINURL, kmsDomainURL);
    }

    public void setTimeZoneOffset(long offset) {
        data.put(TIMEZONE_OFFSET, String.valueOf(offset));
    }

    /**
     * Throws NumberFormatException if the offset was never set; getStartTime and getEndTime behave
     * the same way.
     */
    public long getTimeZoneOffset() {
        return Long.parseLong((String) data.get(TIMEZONE_OFFSET));
    }

    public String getRedisIP() {
        return (String) data.get(REDISIP);
    }

    public String getRedisPort() {
        return (String) data.get(REDISPORT);
    }

    public String getKMSDomainURL() {
        return (String) data.get(KMSDOMAINURL);
    }

    public String getEncryptionType() {
        return (String) data.get(ENCRYPTIONTYPE);
    }

    public String getFileId() {
        return (String) data.get(FILEID);
    }

    /**
     * Replaces any earlier transcription data with a fresh table holding only this meta; the
     * presence of that table is what isTranscriptionEnabled tests.
     */
    public void enableTranscription(MediaFileMeta mediaFileMeta) {

        Hashtable transcriptionData = new Hashtable();

        transcriptionData.put(MEDIA_FILE_META, mediaFileMeta);

        data.put(TRANSCRIPTION_DATA, transcriptionData);
    }

    public long getStartTime() {
	    return Long.parseLong((String) data.get(START_TIME));
    }

    public long getEndTime() {
        return Long.parseLong((String) data.get(END_TIME));
    }

    public String getServiceName() {
        return (String) data.get(SERVICENAME);
    }

    public String getOrgId() {
        return (String) data.get(ORGID);
    }

    public String getEarToken() {
        return (String) data.get(EARTOKEN);
    }

    public String getStorage() {
        return (String) data.get(STORAGE);
    }

    public Hashtable getELEBundle() {
        return (Hashtable) data.get(ELE_BUNDLE);
    }

    /**
     * An absent key means false; the cast unboxes the Boolean put by enableRetryStatus.
     */
    public boolean isRetryStatus() {

        if (data.containsKey(RETRYSTATUS)) {
            return (boolean) data.get(RETRYSTATUS);
        } else {
            return false;
        }
    }

    public Hashtable getCallbackData() {
        return (Hashtable) data.get(CALLBACK_DATA);
    }

    /**
     * Throws NullPointerException unless enableTranscription was called first, so check
     * isTranscriptionEnabled before calling.
     */
    public MediaFileMeta getTranscriptMediaFileData() {

        Hashtable transcriptionData = (Hashtable) data.get(TRANSCRIPTION_DATA);

        return (MediaFileMeta) transcriptionData.get(MEDIA_FILE_META);
    }

    public boolean isTranscriptionEnabled() {
        return data.containsKey(TRANSCRIPTION_DATA);
    }

    /**
     * When given null, returns false and leaves any earlier status untouched.
     */
    public boolean setPreprocessingStatus(ZVPConstants.ZVPPreprocessingStatus status) {

        if(status != null) {

            data.put(PREPROCESSING_STATUS, status.toString());

            return true;
        }

        return false;
    }

    /**
     * The stored toString is turned back into a constant with valueOf, so the round trip depends
     * on toString returning the constant's name. An absent key yields STATUS_NOT_AVAILABLE.
     */
    public ZVPConstants.ZVPPreprocessingStatus getPreprocessingStatus() {

        if(data.containsKey(PREPROCESSING_STATUS)) {

            return ZVPConstants.ZVPPreprocessingStatus.valueOf((String) data.get(PREPROCESSING_STATUS));
        } else {
            return ZVPConstants.ZVPPreprocessingStatus.STATUS_NOT_AVAILABLE;
        }
    }

    /**
     * Stored under the literal key "transcription_status", which getTranscriptionStatus reads
     * back; null is rejected with false as in setPreprocessingStatus.
     */
    public boolean setTranscriptionStatus(ZVPConstants.ZVPTranscriptionStatus status) {

        if(status != null) {

            data.put("transcription_status", status.toString());

            return true;
        }

        return false;
    }

    public ZVPConstants.ZVPTranscriptionStatus getTranscriptionStatus() {

        if(data.containsKey("transcription_status")) {

            return ZVPConstants.ZVPTranscriptionStatus.valueOf((String) data.get("transcription_status"));
        } else {
            return ZVPConstants.ZVPTranscriptionStatus.STATUS_NOT_AVAILABLE;
        }
    }

    /**
     * Only the storage key is removed; the per-format storage bitmasks and the file-details tables
     * keep their entries.
     */
    public void removeStorage() {
        data.remove(STORAGE);
    }
}
