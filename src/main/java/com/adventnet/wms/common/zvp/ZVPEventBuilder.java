/*
 * Collects the fields of a success or failure event for a module into one Hashtable, which callers
 * read through getHashData once the relevant setters have run. The constructor sets module and
 * eventType, and each setter writes one or two keys. The conference, recording, streaming and
 * error-event setters all write the "event" key, so the last one called wins. Hashtable rejects
 * null, so passing null to any setter that stores its argument throws NullPointerException.
 */
package com.adventnet.wms.common.zvp;

import com.adventnet.wms.common.util.ZVPConstants;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingConstants;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingResponse;
import com.adventnet.wms.common.zvp.util.ZVPErrorConstants;

import java.util.Hashtable;

public class ZVPEventBuilder
{
    /**
     * This raw Hashtable holds mixed value types: enums, strings, boxed ints and nested
     * Hashtables.
     */
    private Hashtable eventData = new Hashtable();

    public ZVPEventBuilder(ZVPConstants.ZVPModules module, boolean status){
        eventData.put("module",module);
        // The boolean is stored as the text success or failure; this key never holds any other
        // value.
        eventData.put("eventType",status?"success":"failure");
    }

    public void setCallId(String callId)
    {
        eventData.put("callid",callId);
    }

    public void setRecordingId(String recId)
    {
        eventData.put("recordingId",recId);
    }

    public void setStreamingId(String streamId)
    {
        eventData.put("streamingId",streamId);
    }

    public void setUserId(String userId){
        eventData.put("userid", userId);
    }

    /**
     * The given table itself is stored, so later changes to it show up in the event data.
     */
    public void setEventInfo(Hashtable info)
    {
        eventData.put("eventInfo",info);
    }
    public void setRecordingDetails(Hashtable recDetails)
    {
        eventData.put("recordingDetails",recDetails);
    }

    public void setConferenceEvent(ZVPConstants.ConferenceEvent event){
        eventData.put("event",event);
    }

    public void setRecordingEvent(ZVPConstants.RecordingEvent event){
        eventData.put("event",event);
    }

    public void setStreamingEvent(ZVPConstants.StreamingEvent event){
        eventData.put("event",event);
    }

    public void setDataMode(int dataMode) {
        eventData.put("datamode",dataMode);
    }

    public void setStream(String stream) {
        eventData.put("mediastream",stream);
    }

    public void setActionId(String actionId){
        eventData.put("actionid",actionId);
    }

    public void setRequestId(String requestId){
        eventData.put("requestid",requestId);
    }

    public void setApiName(String apiName){
        eventData.put("apiName", apiName);
    }

    public void setConferenceErrorEvent(ZVPErrorConstants.ConferenceErrorEvent event)
    {
        eventData.put("event",event);
    }

    public void setRecordingErrorEvent(ZVPErrorConstants.RecordingError event)
    {
        eventData.put("event",event);
    }

    public void setStreamingErrorEvent(ZVPErrorConstants.StreamingError event)
    {
        eventData.put("event",event);
    }
    public void setErrorMessage(String msg)
    {
        eventData.put("errorMessage",msg);
    }

    public void setErrorType(String type)
    {
        eventData.put("errorType",type);
    }

    public void setErrorCode(int code)
    {
        eventData.put("errorCode",code);
    }

    /**
     * Writes two entries whose keys come from the enum's getValue. The module is stored as its
     * getValue result, not as the enum constant.
     */
    public void setMediaProcessingEvent(String mediaProcessingId, ZVPMediaProcessingConstants module) {
        eventData.put(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue(),mediaProcessingId);
        eventData.put(ZVPMediaProcessingConstants.EVENT_MODULE.getValue(), module.getValue());
    }

    public void setJobStatus(ZVPMediaProcessingConstants status)
    {
        eventData.put(ZVPMediaProcessingConstants.STATUS.getValue(),status.getValue());
    }
    public void setMediaProcessingResponse(ZVPMediaProcessingResponse response)
    {
        // A null response throws NullPointerException before anything is stored.
        eventData.put(ZVPMediaProcessingConstants.EVENT_DATA.getValue(), response.exportDataToHashtable());
    }
    public void setMediaProcessingError(ZVPErrorConstants.MediaProcessingError event)
    {
        // The numeric code is stored as a String here, while setErrorCode stores its code as an
        // Integer.
        eventData.put(ZVPMediaProcessingConstants.ERROR_CODE.getValue(),String.valueOf(event.getValue()));
        eventData.put(ZVPMediaProcessingConstants.ERROR_MESSAGE.getValue(),event.getStringValue());
    }

    /**
     * Returns the live table, not a copy, so edits by callers and later setter calls are visible
     * through it.
     */
    public Hashtable getHashData()
    {
        return eventData;
    }
}
