package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.util.ZVPConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Maps each recording id to a parsed MediaRecording. The call id and participant id live in
 * separate fields, so getHash and getDataAsString do not include them.
 */
public class ZVPRecordingDetails {
    
    /**
     * Every value must be a MediaRecording, because the lookups below cast without checking. The
     * field is public and can be replaced, which is why getRecordingIdList checks it for null.
     */
    public Hashtable data = new Hashtable();

    private String callid;

    private String participantid;

    /**
     * To create object.
     * 
     */

    public ZVPRecordingDetails() {}


    /**
     * To create ZVPRecordingDetails object.
     * 
     * @param details - the recording details
     */
    public ZVPRecordingDetails(Object details) {
        
        // A Hashtable is parsed entry by entry, and a String is first deserialized into a
        // Hashtable. Any other type, including null, leaves data empty.
        if(details instanceof Hashtable) {
            
            for(Object key: ((Hashtable) details).keySet()) {
                // Keys must be Strings, otherwise the cast throws ClassCastException.
                data.put((String) key, MediaUtil.parseMediaRecording(((Hashtable) details).get(key)));
            }
        }
        
        else if(details instanceof String) {
            
            Hashtable hashdata = (Hashtable) HttpDataWraper.getObject((String)details);
            
            for(Object key: hashdata.keySet()) {
                data.put((String) key, MediaUtil.parseMediaRecording(hashdata.get(key)));
            }
          }
        
    }


    /**
     * To create a ZVPRecordingDetails object
     * 
     * @param recId - the recordingId
     * @param recIdObj - the recordingObject for the current recording
     */

    public ZVPRecordingDetails(String recId, Object recIdObj) {
        
        // Null ids or objects are skipped, since Hashtable would throw on them.
        if(recId != null && recIdObj != null) {
            data.put(recId, MediaUtil.parseMediaRecording(recIdObj));
        }
    }
    

    /**
     * To set the callid details to the recording details.
     * 
     * @param callId - the callid of the current recording
     */

    public void setCallid(String callId) {
        
        // A null call id is ignored, and the previous value is kept.
        if (callId != null) {
            this.callid = callId;
        }
    }


    /**
     * To get the callid of the recording
     * 
     * @return - the callid of the recording
     */ 

    public String getCallid() {
        
        return this.callid;
    }


    /**
     * To set the participant Id details to the recording details.
     * 
     * @param participantId - the participant Id of the participant who is currently recording
     */

    public void setParticipantId(String participantId) {
        
        if(participantId != null) {
            this.participantid = participantId;
        }
    }



    /**
     * To get the participant Id of the recording
     * 
     * @return - the participant Id of the recording
     */ 

    public String getParticipantId() {
        
        return this.participantid;
    }


    /**
     * To set recording details of the current user.
     * 
     * @param recId - The recording Id of the current user
     * @param recIdObj - the recording Object of a particular recording
     */
    public void setRecordingDetails(String recId, Object recIdObj) {
        
        if(recId != null && recIdObj != null) {
            // An existing entry for the same recording id is replaced.
            data.put(recId, MediaUtil.parseMediaRecording(recIdObj));
        }
        
    }
    
 
    /** 
     * To get the recording details of a particular recording
     * 
     * @param recId - the recording id of the recording
     * 
     */
    public MediaRecording getMediaRecording(String recId) {
        return (MediaRecording) data.get(recId);
    }

    
    /**
     * To get the recordingid list of the current user.
     * 
     * @return - the recording id list of the current user.
     */
    
    public ArrayList<String> getRecordingIdList() {

        if(data != null) {
            // The order follows the Hashtable's iteration, not insertion order.
            return new ArrayList(data.keySet());
        }
        return new ArrayList<String>();

    }


    /**
     * To set the preprocessing status of the recording.
     * 
     * @param recId - the recordingId of the recording
     * @param status - the preprocessing status
     * @return true if the status settings succeeds.
     */
    
    public boolean setPreprocessingStatus(String recId, ZVPConstants.ZVPPreprocessingStatus status) {
        
        // Unknown recording ids are not added, and the method reports false.
        if(recId != null && status != null && data.containsKey(recId)) {
            ((MediaRecording) data.get(recId)).setPreprocessingStatus(status);
            return true;
        }
        
        return false;
    }

    
    /**
     * To get the preprocessing status of the recording.
     * 
     * @param recId - the recordingId of the recording
     * 
     * @return - the preprocess status of the current recording
     */
    
    public ZVPConstants.ZVPPreprocessingStatus getPreprocessingStatus(String recId) {
        
        if(recId == null || !(data.containsKey(recId))) {
            return ZVPConstants.ZVPPreprocessingStatus.STATUS_NOT_AVAILABLE;
        }

        else {

            MediaRecording mediarec = (MediaRecording) data.get(recId);
            // A recording with no status reads as STATUS_NOT_AVAILABLE, so callers never get null.
            return mediarec.getPreprocessingStatus() != null ? mediarec.getPreprocessingStatus() : ZVPConstants.ZVPPreprocessingStatus.STATUS_NOT_AVAILABLE;
        }

    }


    /**
     * To get the postprocessing status of the current recording.
     * 
     * @param recId - the recorindgId of the current recording
     * @param format - the format of the current recording
     * @param storageType - the storage type of the current recording
     * 
     * @return - the postprocessing status of the current recording.
     */
    
    
    public ZVPConstants.ZVPPostprocessingStatus getPostprocessingStatus(String recId, MediaFormat format, String storageType) {
        
        // The lookup runs from recording, to the file details for the format's container, to the
        // meta for the storage type. A missing link anywhere gives STATUS_NOT_AVAILABLE instead of
        // null.
        if(recId == null || (!(data.containsKey(recId))) || format == null || storageType == null) {
            return ZVPConstants.ZVPPostprocessingStatus.STATUS_NOT_AVAILABLE;
        }
        
        MediaRecording mediarec = (MediaRecording) data.get(recId);
        Hashtable filedetail = mediarec.getFileDetail(format.getContainer());
        MediaFileMeta filemeta = (filedetail != null) ? (MediaFileMeta) filedetail.get(storageType) : null;
        return (filemeta != null && filemeta.getPostProcessingStatus() != null) ? filemeta.getPostProcessingStatus() : ZVPConstants.ZVPPostprocessingStatus.STATUS_NOT_AVAILABLE;
    }

    
    /**
     * To set the postprocessing status of the current recording.
     *
     * @param recId - the recordingId of the recording
     * @param format - the format of the recording
     * @param storageType - the storage type of the recording
     * @param status - the status of the current recording
     * @return true if the recording was found
     */
    
    public boolean setPostprocessingStatus(String recId, MediaFormat format, String storageType, ZVPConstants.ZVPPostprocessingStatus status) {
        
        if(recId == null || (!(data.containsKey(recId))) || format == null || storageType == null) {
            return false;
        }
        
        MediaRecording mediarec = (MediaRecording) data.get(recId);
        if(mediarec.getFileDetail(format.getContainer()) != null) {
               
            MediaFileMeta filemeta = (MediaFileMeta) mediarec.getFileDetail(format.getContainer()).get(storageType);
            if(filemeta != null) {
                filemeta.setPostProcessingStatus(status);
            }
        }

        // Returns true whenever the recording exists, even when no file detail or storage entry
        // matched and nothing was set.
        return true;
    }


    /**
     * To set the transcription status of the recording.
     * 
     * @param recId - the recording Id of the recording
     * @param status - the status of the transcription
     * @return true if the status settings succeeds.
     */
    
    public boolean setTranscriptionStatus(String recId, ZVPConstants.ZVPTranscriptionStatus status) {

        if(recId != null && status != null && data.containsKey(recId)) {
            ((MediaRecording) data.get(recId)).setTranscriptionStatus(status);
            return true;
        }
        
        return false;
    }

    
    /**
     * To get the transcription status of the current recording.
     * 
     * @param recId - the recID of the current recording
     * @return - the transcription status of the current recording
     */
    
    public ZVPConstants.ZVPTranscriptionStatus getTranscriptionStatus(String recId) {
        
        if(recId == null || (!(data.containsKey(recId)))) {
            
            return ZVPConstants.ZVPTranscriptionStatus.STATUS_NOT_AVAILABLE;
        }

        else {

            MediaRecording mediarec = (MediaRecording) data.get(recId);
            return mediarec.getTranscriptionStatus() != null ? mediarec.getTranscriptionStatus() : ZVPConstants.ZVPTranscriptionStatus.STATUS_NOT_AVAILABLE;

        }
    }


    /**
     * To get a list of storage types of the current recording.
     * 
     * @param recId - the recId of the current recording
     * @param format - the format of the current recording
     * 
     * @return ArrayList - a list of the storage type details of the current recording.
     */
    
    public ArrayList getStorageTypeList(String recId, MediaFormat format) {
        
        // Any missing argument, recording or file detail gives an empty list rather than null.
        if(recId == null || (!(data.containsKey(recId))) || format == null || ((MediaRecording) data.get(recId)).getFileDetail(format.getContainer()) == null) {
         
            return new ArrayList<String>();
        }

        else {

            MediaRecording mediarec = (MediaRecording) data.get(recId);
            // The keys are the storage types that getStorageDetails and getPostprocessingStatus
            // accept for this format.
            return Collections.list(mediarec.getFileDetail(format.getContainer()).keys());
        }
        
    }

    
    /**
     * To get the list of media types of the current recording.
     * 
     * @param recId - the recordingId of the current recording
     * @return a list of media formats of the current recording
     */

    public List<MediaFormat> getMediaFormatList(String recId) {
        
        if(recId != null && data.containsKey(recId)) {
            MediaRecording mediarec = (MediaRecording) data.get(recId);
            return mediarec.getMediaFormats();
        }

        // Returns null, not an empty list, for an unknown recording, so callers must check for
        // null.
        return null;
    }


    /**
     * To get the storage details of the current recording.
     * 
     * @param recId - the recording id of the current recording
     * @param format - the format of the current recording
     * @param storageType - the storage type of the current recording
     * @return the storage details of the current recording
     */

    public MediaFileMeta getStorageDetails(String recId, MediaFormat format, String storageType) {
        
        if(recId == null || (!(data.containsKey(recId))) || format == null || storageType == null) {
            return null;
        }
        
        MediaRecording mediarec = (MediaRecording) data.get(recId);
        if(mediarec.getFileDetail(format.getContainer()) != null) {
            return (MediaFileMeta) mediarec.getFileDetail(format.getContainer()).get(storageType);
        }

        return null;
    }

    
    /**
     * To get a list of recordings of the current user.
     * 
     * @return  - a list of media recordings of the current user
     */

    public ArrayList<MediaRecording> getMediaRecordingList() {

        return new ArrayList<MediaRecording>(data.values());
    }
    

    /**
     * To get the data as a hash.
     * 
     * @return the hash table
     */
    public Hashtable getHash() {
        
        // Returns the live table, so edits change this object.
        return this.data;
    }


    /**
     * To get the Data as a String
     * 
     * @return String
     */

    public String getDataAsString() {

        // Only the recordings table is serialized, so the call id and participant id are left out.
        return HttpDataWraper.getString(data);
    }
    
}
