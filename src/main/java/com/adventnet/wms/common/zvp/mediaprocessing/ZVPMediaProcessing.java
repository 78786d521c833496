/*
 * Builds, reads and serializes a media processing job request whose whole state lives in one
 * nested Hashtable. The constructor stores a module name plus an id under a key chosen by module.
 * Setters write top-level keys or create nested client-details, configurations, config, input and
 * outputs tables on first use, and getters read the same keys back. The table travels out and back
 * through exportDataToHashtable/importDataFromHashtable or through the HttpDataWraper string pair
 * toString/convertToMediaProcessing. Order matters: adding an input replaces the whole input
 * table, and the output key-bundle setters only reach outputs that already exist.
 */
package com.adventnet.wms.common.zvp.mediaprocessing;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.zvp.ZVPException;
import com.adventnet.wms.common.zvp.ZVPMediaFormat;
import com.adventnet.wms.common.zvp.recording.ZVPRecordingLayouts;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every setter, getter and the serializers share the single data table below, so one instance
 * describes one job.
 */
public class ZVPMediaProcessing {

    /**
     * Backing store for the job; exportDataToHashtable hands out this same object and
     * importDataFromHashtable adopts the caller's table as it is.
     */
    Hashtable data = new Hashtable();

    private static Logger logger = Logger.getLogger(ZVPMediaProcessing.class.getName());

    /**
     * Only the four file/upload/HLS modules store entityId under MEDIA_PROCESSING_ID and only the
     * two recording modules store it under RECORDING_PROCESSING_ID; any other module keeps just
     * the module name, so both id getters later return null. A null module throws
     * NullPointerException from equals.
     */
    public ZVPMediaProcessing(String entityId, String module) throws ZVPException {
        if(module.equals(ZVPMediaProcessingConstants.MODULE_FILE_CONVERSION.getValue()) || module.equals(ZVPMediaProcessingConstants.MODULE_HTTP_UPLOADS.getValue()) || module.equals(ZVPMediaProcessingConstants.MODULE_HTTP_UPLOADS_JIT.getValue()) || module.equals(ZVPMediaProcessingConstants.MODULE_HLS_RECOVERY.getValue())) {
            data.put(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue(), entityId);
        } else if (module.equals(ZVPMediaProcessingConstants.MODULE_RECORDING_POSTPROCESSING.getValue()) || module.equals(ZVPMediaProcessingConstants.MODULE_RETRY_RECORDING_POSTPROCESSING.getValue())) {
            data.put(ZVPMediaProcessingConstants.RECORDING_PROCESSING_ID.getValue(), entityId);
        }

        // The module is stored for every module value, and getModule and createPollJobsResponse
        // rely on it.
        data.put(ZVPMediaProcessingConstants.MODULE.getValue(), module);
    }

    /**
     * Assigns the given table without copying, so later changes made through either reference are
     * visible to both.
     */
    private ZVPMediaProcessing(Hashtable data) {
        this.data = data;
    }

    /**
     * Hashtable.put rejects null values, so passing null here or to the other String setters
     * throws NullPointerException instead of clearing the key; use the remove methods for that.
     */
    public void setPRD (String prd) throws ZVPException {
        data.put(ZVPMediaProcessingConstants.PRODUCT.getValue(), prd);
    }

    /**
     * The int is autoboxed to Integer, which getJobType unboxes with a cast.
     */
    public void setJobType(int jobType) throws ZVPException {
        data.put(ZVPMediaProcessingConstants.JOB_TYPE.getValue(), jobType);
    }

    public void setOrgId(String orgid) throws ZVPException {
        data.put(ZVPMediaProcessingConstants.ORG_ID.getValue(), orgid);
    }

    public void setEarToken(String eartoken) throws ZVPException {
        data.put(ZVPMediaProcessingConstants.EAR_TOKEN.getValue(), eartoken);
    }

    public void setStorage(String storage) throws ZVPException{
        data.put(ZVPMediaProcessingConstants.STORAGE.getValue(), storage);
    }

    public void setNeedUserInfo(boolean userinfo_needed) throws ZVPException{
        data.put(ZVPMediaProcessingConstants.USERINFO_NEED.getValue(), userinfo_needed);
    }

    public void setRetryCount(int retry_count) throws ZVPException{
        data.put(ZVPMediaProcessingConstants.RETRY_COUNT.getValue(), retry_count);
    }

    public void setRetryReason(String reason) throws ZVPException{
        data.put(ZVPMediaProcessingConstants.REASON.getValue(), reason);
    }

    /**
     * Passes a null zuid, so no ZUID is written and any ZUID stored earlier by setZuid is kept.
     */
    public void setClientDetails(String clientPRD, boolean isZohoCorp) throws ZVPException{
        this.setClientDetails(clientPRD, isZohoCorp, null);
    }

    public void setClientDetails(String clientPRD, boolean isZohoCorp, String zuid) throws ZVPException{
        // computeIfAbsent reuses an existing client-details table, so a ZUID set earlier survives,
        // while product and corp flag are overwritten on each call.
        Hashtable clientDetails = (Hashtable) data.computeIfAbsent(ZVPMediaProcessingConstants.X_CLIENT_DETAILS.getValue(), k -> new Hashtable());
        clientDetails.put(ZVPMediaProcessingConstants.CLIENT_PRODUCT.getValue(), clientPRD);
        clientDetails.put(ZVPMediaProcessingConstants.IS_ZOHO_CORP.getValue(), isZohoCorp);
        // Skipped for null because Hashtable would reject a null value.
        if(zuid!=null) {
            clientDetails.put(ZVPMediaProcessingConstants.ZUID.getValue(), zuid);
        }
        data.put(ZVPMediaProcessingConstants.X_CLIENT_DETAILS.getValue(), clientDetails);
    }

    public void setZuid(String zuid) throws ZVPException{
        // Shares the client-details table with setClientDetails, so the two can be called in
        // either order without losing each other's keys.
        Hashtable clientDetails = (Hashtable) data.computeIfAbsent(ZVPMediaProcessingConstants.X_CLIENT_DETAILS.getValue(), k -> new Hashtable());
        clientDetails.put(ZVPMediaProcessingConstants.ZUID.getValue(), zuid);
        data.put(ZVPMediaProcessingConstants.X_CLIENT_DETAILS.getValue(), clientDetails);
    }

    public void setLayoutConfigurations(ZVPRecordingLayouts layoutObj) throws ZVPException{
        // Stores the layout as the table form produced by the layout object; a null layoutObj
        // throws NullPointerException after the configurations table has already been created.
        Hashtable configurations = (Hashtable)data.computeIfAbsent(ZVPMediaProcessingConstants.CONFIGURATIONS.getValue(), k -> new Hashtable());
        configurations.put(ZVPMediaProcessingConstants.LAYOUT.getValue(), layoutObj.getRecordingLayoutDataAsTable());
    }

    /**
     * Both flags go into the shared configurations table next to layout, timer, highlight and
     * quality, which getConfigurations returns together.
     */
    public void setProfileConfigurations(boolean showDisplayName,boolean showDisplayImage) throws ZVPException{
        Hashtable configurations = (Hashtable)data.computeIfAbsent(ZVPMediaProcessingConstants.CONFIGURATIONS.getValue(), k -> new Hashtable());
        configurations.put(ZVPMediaProcessingConstants.DISPLAY_NAME.getValue(), showDisplayName);
        configurations.put(ZVPMediaProcessingConstants.DISPLAY_IMAGE.getValue(), showDisplayImage);
    }

    public void showTimer(boolean isShowTimer) throws ZVPException{
        Hashtable configurations = (Hashtable)data.computeIfAbsent(ZVPMediaProcessingConstants.CONFIGURATIONS.getValue(), k -> new Hashtable());
        configurations.put(ZVPMediaProcessingConstants.TIMER.getValue(), isShowTimer);
    }

    public void setActiveSpeakerHighlight(boolean enableActiveSpeakerHighlight) throws ZVPException{
        Hashtable configurations = (Hashtable)data.computeIfAbsent(ZVPMediaProcessingConstants.CONFIGURATIONS.getValue(), k -> new Hashtable());
        configurations.put(ZVPMediaProcessingConstants.ACTIVE_SPEAKER_HIGHLIGHT.getValue(), enableActiveSpeakerHighlight);
    }

    public void addOutputRecordingQuality(int qualityPercent) throws ZVPException{
        // Only 25, 50, 75 and 100 pass; for example 60 throws here before anything is written, so
        // no configurations table is created by a rejected call.
        if((qualityPercent != 25) && (qualityPercent != 50) && (qualityPercent != 75) && (qualityPercent != 100)) {
            throw new ZVPException("invalid_recording_output_quality_value");
        }
        Hashtable configurations = (Hashtable)data.computeIfAbsent(ZVPMediaProcessingConstants.CONFIGURATIONS.getValue(), k -> new Hashtable());
        configurations.put(ZVPMediaProcessingConstants.QUALITY_PERCENTAGE.getValue(), qualityPercent);
    }

    public void setInputFirstChunkIndex(int first_chunk_index) throws ZVPException{
        // Adds to the input table, but any later addMediaProcessingInput,
        // addRecordingProcessingInput or addHLSRecoveryInput replaces that table and drops this
        // index, so call these after adding the input.
        Hashtable inputHash = (Hashtable) data.computeIfAbsent(ZVPMediaProcessingConstants.INPUT.getValue(), k -> new Hashtable());
        inputHash.put(ZVPMediaProcessingConstants.FIRST_CHUNK_INDEX.getValue(),first_chunk_index);
    }

    public void setInputLastChunkIndex(int last_chunk_index) throws ZVPException{
        Hashtable inputHash = (Hashtable) data.computeIfAbsent(ZVPMediaProcessingConstants.INPUT.getValue(), k -> new Hashtable());
        inputHash.put(ZVPMediaProcessingConstants.LAST_CHUNK_INDEX.getValue(),last_chunk_index);
    }

    public void setProcessingType(int processingType) throws  ZVPException{
        // CONFIG is a separate key from CONFIGURATIONS; getProcessingType reads it back.
        Hashtable configHash = (Hashtable) data.computeIfAbsent(ZVPMediaProcessingConstants.CONFIG.getValue(), k -> new Hashtable());
        configHash.put(ZVPMediaProcessingConstants.PROCESSING_TYPE.getValue(), processingType);
    }

    public void addMediaProcessingInput(String fileFormat, String fileSize, String storage_name) throws ZVPException{
        // Uses -1 for both chunk indices when the caller gives no chunk range.
        addMediaProcessingInput(fileFormat, fileSize, -1, -1, storage_name);
    }

    public void addMediaProcessingInput(String fileFormat, String fileSize, int first_chunk_index, int last_chunk_index, String storage_name) throws ZVPException{
        ZVPMediaProcessingFileMeta inputFileMeta = ZVPMediaProcessingFileMeta.getMediaProcessingInputFileMeta(fileFormat, fileSize, first_chunk_index, last_chunk_index, storage_name);
        // Replaces the entire INPUT entry with the exported file meta, discarding chunk indices or
        // a key bundle set before this call.
        data.put(ZVPMediaProcessingConstants.INPUT.getValue(), inputFileMeta.exportDataToHashtable());
    }

    public void addRecordingProcessingInput(String storageType, String contentId, String storageName) throws ZVPException{
        ZVPMediaProcessingFileMeta inputFileMeta = ZVPMediaProcessingFileMeta.getRecordingProcessingInputFileMeta(storageType, contentId, storageName);
        // Replaces the entire INPUT entry, like the other input adders.
        data.put(ZVPMediaProcessingConstants.INPUT.getValue(), inputFileMeta.exportDataToHashtable());
    }

    public void addHLSRecoveryInput(String storageName) throws ZVPException{
        ZVPMediaProcessingFileMeta inputFileMeta = ZVPMediaProcessingFileMeta.getHLSRecoveryInputFileMeta(storageName);
        data.put(ZVPMediaProcessingConstants.INPUT.getValue(), inputFileMeta.exportDataToHashtable());
    }

    public void addMediaProcessingOutput(ZVPMediaFormat mediaFormat, String outputKey, String outputType) throws ZVPException{
        try{
            // Starts from the existing outputs table when present, so each call adds another
            // output keyed by outputKey rather than resetting earlier ones.
            Hashtable outputHash = data.containsKey(ZVPMediaProcessingConstants.OUTPUTS.getValue()) ? (Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue()) : new Hashtable();
            String container = mediaFormat.getContainer();
            // A null container is rejected before the file meta helper runs; codecs and resolution
            // may be null and are passed through.
            if(container == null) throw new ZVPException("MediaFormat Container is Null");
            String audioCodec = mediaFormat.getAudioCodec();
            String videoCodec = mediaFormat.getVideoCodec();
            String resolution = mediaFormat.getResolution();

            Hashtable outputFileMeta = ZVPMediaProcessingFileMeta.getMediaProcessingOutputFileMeta(container, audioCodec, videoCodec, resolution, outputKey, outputType, outputHash);
            // Stores whatever table the helper returns as OUTPUTS, so accumulation depends on the
            // helper returning the table it was given, extended.
            data.put(ZVPMediaProcessingConstants.OUTPUTS.getValue(), outputFileMeta);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding mediaprocessing output data",e);
            // A ZVPException is rethrown unchanged and anything else, such as NullPointerException
            // from a null mediaFormat, is wrapped; both cases are logged first.
            throw (e instanceof ZVPException) ? (ZVPException) e : new ZVPException(e);
        }
    }

    public void addRecordingProcessingOutput(String fileFormat, String recordingId, String outputType, String storageType, String contentId, String storageName, String outputKey) throws ZVPException {
        // Same accumulate-and-store pattern as addMediaProcessingOutput but without the try block,
        // so helper exceptions propagate unlogged.
        Hashtable outputHash = data.containsKey(ZVPMediaProcessingConstants.OUTPUTS.getValue()) ? (Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue()) : new Hashtable();
        Hashtable outputFileMeta = ZVPMediaProcessingFileMeta.getRecordingProcessingOutputFileMeta(fileFormat, recordingId, outputType, storageType, contentId, storageName, outputKey, outputHash);
        data.put(ZVPMediaProcessingConstants.OUTPUTS.getValue(), outputFileMeta);
    }

    public void addRecordingProcessingOutput(String outputKey, Hashtable outputDetails) throws  ZVPException{
        // Creates the outputs table on first use, then puts the caller's table under outputKey; a
        // repeated key replaces the earlier output.
        if(!data.containsKey(ZVPMediaProcessingConstants.OUTPUTS.getValue())) {
            data.put(ZVPMediaProcessingConstants.OUTPUTS.getValue(), new Hashtable());
        }
        ((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).put(outputKey, outputDetails);
    }

    public void addMetaData(Hashtable metadata) throws ZVPException{
        // Replaces any earlier metadata table as a whole.
        data.put(ZVPMediaProcessingConstants.METADATA.getValue(), metadata);
    }

    public void addHLSRecoveryOutput(ZVPMediaFormat fileFormat,String outputType, String outputKey) throws ZVPException {
        Hashtable outputHash = data.containsKey(ZVPMediaProcessingConstants.OUTPUTS.getValue()) ? (Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue()) : new Hashtable();
        // Only the container of the format is used; a null fileFormat throws NullPointerException.
        Hashtable outputFileMeta = ZVPMediaProcessingFileMeta.getHLSRecoveryOutputFileMeta(fileFormat.getContainer(),outputType, outputKey, outputHash);
        data.put(ZVPMediaProcessingConstants.OUTPUTS.getValue(), outputFileMeta);
    }

    public void setInputELEKeyBundle(Hashtable keyBundle) throws ZVPException {
        // Creates input, then its storage-details table, as needed, so this works before or after
        // chunk-index setters but is lost if an input adder runs afterwards.
        Hashtable inputHash = (Hashtable)data.computeIfAbsent(ZVPMediaProcessingConstants.INPUT.getValue(), k-> new Hashtable());
        Hashtable inputstorageHash = (Hashtable)inputHash.computeIfAbsent(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue(), k-> new Hashtable());
        inputstorageHash.put(ZVPMediaProcessingConstants.ELE_BUNDLE.getValue(), keyBundle);
    }

    public void setOutputELEKeyBundle(Hashtable keyBundle) throws ZVPException{
        // Applies the same bundle object to every output present now; outputs added later get no
        // bundle, and with no outputs nothing happens.
        Set<Map.Entry> outputsSet = getOutputEntrySet();
        if(outputsSet != null) {
            for(Map.Entry entry: outputsSet) {
                Hashtable outputsHash = (Hashtable) entry.getValue();
                // Each output value is cast to Hashtable, and its storage-details table is created
                // if missing before the bundle is stored.
                Hashtable outputStorageHash = (Hashtable) outputsHash.computeIfAbsent(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue(), k-> new Hashtable());
                outputStorageHash.put(ZVPMediaProcessingConstants.ELE_BUNDLE.getValue(), keyBundle);
            }
        }
    }

    public void setRPOutputELEKeyBundle(String outputKey, Hashtable keyBundle) throws ZVPException {
        // Requires outputs to exist: with none, getOutputEntrySet returns null and the loop throws
        // NullPointerException. Only the entry whose key equals outputKey gets the bundle, and an
        // unknown key changes nothing.
        Set<Map.Entry> outputsSet = getOutputEntrySet();
        for(Map.Entry<String, Hashtable> entry : outputsSet) {
            if(entry.getKey().equals(outputKey)) {
                Hashtable outputKeyHash = entry.getValue();
                Hashtable outputStorageHash = (Hashtable) outputKeyHash.computeIfAbsent(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue(), k-> new Hashtable());
                outputStorageHash.put(ZVPMediaProcessingConstants.ELE_BUNDLE.getValue(), keyBundle);
            }
        }
    }

    public String getMediaProcessingId() throws ZVPException{
        // Null when the constructor's module was not one of the file/upload/HLS modules.
        return (String)data.get(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue());
    }

    public String getRecordingProcessingId() throws ZVPException{
        return (String) data.get(ZVPMediaProcessingConstants.RECORDING_PROCESSING_ID.getValue());
    }

    public String getModule() throws ZVPException{
        return (String)data.get(ZVPMediaProcessingConstants.MODULE.getValue());
    }

    public int getJobType() throws ZVPException{
        // Unboxing cast: throws NullPointerException if setJobType was never called.
        return (int) data.get(ZVPMediaProcessingConstants.JOB_TYPE.getValue());
    }

    public String getOrgid() throws ZVPException{
        return (String)data.get(ZVPMediaProcessingConstants.ORG_ID.getValue());
    }

    public String getStorage() throws ZVPException{
        return (String)data.get(ZVPMediaProcessingConstants.STORAGE.getValue());
    }

    public String getEarToken() throws ZVPException{
        return (String)data.get(ZVPMediaProcessingConstants.EAR_TOKEN.getValue());
    }

    public Hashtable getMediaProcessingInput() throws ZVPException{
        return (Hashtable)data.get(ZVPMediaProcessingConstants.INPUT.getValue());
    }

    public Hashtable getInputStorageData() throws ZVPException{
        // Throws NullPointerException when no input has been added; returns null when the input
        // has no storage-details table.
        return (Hashtable) ((Hashtable)data.get(ZVPMediaProcessingConstants.INPUT.getValue())).get(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue());
    }

    public Hashtable getMediaProcessingOutput() throws ZVPException{
        // Returns the live outputs table, so changes to it change this job.
        return (Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue());
    }

    public Set getOutputKeySet() throws ZVPException{
        // A live key view of outputs, or null when no output has been added.
        Hashtable outputHash = (Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue());
        if(outputHash == null) return null;
        return outputHash.keySet();
    }

    public Set getOutputEntrySet() throws ZVPException {
        // Live entry view used by both output key-bundle setters; values set through the entries
        // change the job directly.
        Hashtable outputHash = (Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue());
        if(outputHash == null) return null;
        return outputHash.entrySet();
    }

    public Hashtable getOutputKeyData(String outputKey) throws ZVPException{
        // Unlike getOutputStorageData, this throws NullPointerException when no outputs exist; it
        // returns null for an unknown key.
        return (Hashtable) ((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(outputKey);
    }

    public Hashtable getOutputStorageData(String outputKey) throws ZVPException{
        // Null-safe at both levels: no outputs or an unknown key both give null.
        Hashtable outputHash = (Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue());
        if(outputHash == null) return null;
        Hashtable outputKeyHash = (Hashtable) outputHash.get(outputKey);
        return outputKeyHash == null ? null : (Hashtable)outputKeyHash.get(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue());
    }

    public String getOutputLayoutData(String outputKey) throws ZVPException{
        Hashtable outputHash = (Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue());
        if(outputHash == null) return null;
        Hashtable outputKeyHash = (Hashtable) outputHash.get(outputKey);
        // The layout entry of an output is read as a String; a non-String value there throws
        // ClassCastException.
        return outputKeyHash == null ? null : (String)outputKeyHash.get(ZVPMediaProcessingConstants.LAYOUT.getValue());
    }

    public int getProcessingType() throws  ZVPException{
        Hashtable configHash = (Hashtable)data.get(ZVPMediaProcessingConstants.CONFIG.getValue());
        // -1 signals that no CONFIG table exists; if CONFIG exists without PROCESSING_TYPE, the
        // unboxing cast below throws NullPointerException.
        if(configHash == null) return -1;
        return (int)configHash.get(ZVPMediaProcessingConstants.PROCESSING_TYPE.getValue());
    }

    public Hashtable getConfigurations() throws ZVPException{
        // Null when no configuration setter has run, rather than an empty table.
        return data.containsKey(ZVPMediaProcessingConstants.CONFIGURATIONS.getValue()) ? (Hashtable)data.get(ZVPMediaProcessingConstants.CONFIGURATIONS.getValue()) : null;
    }

    public String getELEKeyBundle() throws  ZVPException{
        return (String)data.get(ZVPMediaProcessingConstants.ELE_BUNDLE.getValue());
    }

    public void removeOrgid() throws ZVPException{
        // Removing an absent key is a no-op, so these removers can be called repeatedly.
        data.remove(ZVPMediaProcessingConstants.ORG_ID.getValue());
    }

    public void removeStorage() throws ZVPException{
        data.remove(ZVPMediaProcessingConstants.STORAGE.getValue());
    }

    public void removeEarToken() throws ZVPException{
        data.remove(ZVPMediaProcessingConstants.EAR_TOKEN.getValue());
    }

    public Hashtable exportDataToHashtable() {
        // Returns the backing table itself, not a copy.
        return data;
    }

    public static ZVPMediaProcessing importDataFromHashtable(Hashtable data) {

        // Wraps the table without copying, so the caller keeps a live handle on this job's state.
        return new ZVPMediaProcessing(data);
    }

    public static ZVPMediaProcessing convertToMediaProcessing(String httpWrappedDataString) {
        // Decodes the string with HttpDataWraper and casts the result to Hashtable; this is the
        // reverse of toString.
        Hashtable hashtable = (Hashtable) HttpDataWraper.getObject(httpWrappedDataString);
         return importDataFromHashtable(hashtable);
    }

    @Override
    public String toString() {
        // Serializes the current table with HttpDataWraper, in the form convertToMediaProcessing
        // reads back.
        return HttpDataWraper.getString(this.data);
    }

    /**
     * Input maps each route key to an ArrayList of job tables; output is {JOB_INFO: {routeKey:
     * {module: {jobId: job}}}}. For example, route r1 with two recording jobs with ids a and b
     * yields {JOB_INFO: {r1: {recordingModule: {a: ..., b: ...}}}}.
     */
    public static Hashtable createPollJobsResponse(Hashtable data) throws ZVPException{
        try {
            Hashtable jobinfoHash = new Hashtable();
            Hashtable routeKeyHash = new Hashtable();
            for(Object routeKeyObj : data.keySet()) {
                String routeKey = (String)routeKeyObj;
                ArrayList jobInfoList = (ArrayList)data.get(routeKey);
                Hashtable jobTypeHash = new Hashtable();
                for(Object jobInfoObj : jobInfoList) {
                    Hashtable jobInfo =(Hashtable)jobInfoObj;
                    String jobType = (String)jobInfo.get(ZVPMediaProcessingConstants.MODULE.getValue());
                    // Jobs without a module are skipped.
                    if(jobType == null) continue;

                    String jobId = null;
                    // HLS recovery is not listed here, unlike in the constructor, so such jobs get
                    // no id and are dropped by the check below.
                    if (jobType.equals(ZVPMediaProcessingConstants.MODULE_FILE_CONVERSION.getValue()) || jobType.equals(ZVPMediaProcessingConstants.MODULE_HTTP_UPLOADS.getValue()) || jobType.equals(ZVPMediaProcessingConstants.MODULE_HTTP_UPLOADS_JIT.getValue())) {
                        jobId = (String)jobInfo.get(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue());
                    } else if(jobType.equals(ZVPMediaProcessingConstants.MODULE_RECORDING_POSTPROCESSING.getValue()) || jobType.equals(ZVPMediaProcessingConstants.MODULE_RETRY_RECORDING_POSTPROCESSING.getValue())) {
                        jobId = (String)jobInfo.get(ZVPMediaProcessingConstants.RECORDING_PROCESSING_ID.getValue());
                    }

                    if(jobType == null || jobId == null) continue;
                    // Creates the per-module group the first time a module appears under this
                    // route key.
                    if(!jobTypeHash.containsKey(jobType)) {
                        jobTypeHash.put(jobType, new Hashtable());
                    }
                    ((Hashtable)jobTypeHash.get(jobType)).put(jobId, jobInfo);
                }
                // Added even when every job was skipped, so a route key can map to an empty table.
                routeKeyHash.put(routeKey, jobTypeHash);
            }
            jobinfoHash.put(ZVPMediaProcessingConstants.JOB_INFO.getValue(), routeKeyHash);
            return jobinfoHash;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while creating job response for mediaprocessing:", e);
        }
        return null;
    }
}
