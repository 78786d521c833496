/*
 * Holds streaming call data in a single Hashtable. Each setter writes one entry under a key from
 * ZVPStreamingConstants, and each getter reads it back with a cast. The no-arg and call/user
 * constructors seed type 1 and the VERSION_1_1 media API version, while the Hashtable constructor
 * adopts an existing table unchanged. Layout details, restreaming info and additional info are
 * stored in the form HttpDataWraper.getString returns and read back through
 * HttpDataWraper.getObject.
 */
package com.adventnet.wms.common.zvp.streaming;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.util.ZVPConstants;
import com.adventnet.wms.common.util.ZVPConstants.ZVPMediaApiConstants;
import com.adventnet.wms.common.util.ZVPConstants.ZVPStreamingConstants;

import java.util.Hashtable;

public class ZVPStreaming {

    /**
     * Because this is a Hashtable, putting a null value throws NullPointerException, so the String
     * setters and the call/user constructor fail on a null argument.
     */
    private Hashtable data = new Hashtable();

    /**
     * Keeps the caller's table itself, not a copy. Nothing is seeded, so getType and the other
     * primitive getters throw NullPointerException on unboxing when the table lacks their key.
     */
    public ZVPStreaming(Hashtable streamingdata) {
        this.data = streamingdata;
    }

    public ZVPStreaming(String callid, String userId)
    {
        this.data.put(ZVPStreamingConstants.TYPE.getValue(), 1);
        this.data.put(ZVPStreamingConstants.USERID.getValue(), userId);
        this.data.put(ZVPStreamingConstants.CALLID.getValue(), callid);
        this.data.put(ZVPMediaApiConstants.VERSION.getValue(), ZVPConstants.ZVPMediaApiVersion.VERSION_1_1.getValue());
    }

    public ZVPStreaming()
    {
        this.data.put(ZVPStreamingConstants.TYPE.getValue(), 1);
        this.data.put(ZVPMediaApiConstants.VERSION.getValue(), ZVPConstants.ZVPMediaApiVersion.VERSION_1_1.getValue());
    }

    public void setCallId(String callId){
        this.data.put(ZVPStreamingConstants.CALLID.getValue(), callId);

    }

    public String getCallid() {
        return (String) this.data.get(ZVPStreamingConstants.CALLID.getValue());
    }

    public void setUserId(String userId){
        this.data.put(ZVPStreamingConstants.USERID.getValue(), userId);

    }

    public String getUserId() {
        return (String) this.data.get(ZVPStreamingConstants.USERID.getValue());
    }


    public void setPrd(String prd) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.PRD.getValue(), prd);

    }

    public String getPrd() {
        return (String) this.data.get(ZVPStreamingConstants.PRD.getValue());
    }


    public void setStreamingId(String streamingId) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.STREAMING_ID.getValue(), streamingId);

    }

    public String getStreamingId() {
        return (String) this.data.get(ZVPStreamingConstants.STREAMING_ID.getValue());
    }

    /**
     * Parses the text, so "2" stores Integer 2; non-numeric text or null throws
     * NumberFormatException.
     */
    public void setType(String type) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.TYPE.getValue(), Integer.parseInt(type));

    }

    /**
     * Unboxes the stored Integer, so a missing entry throws NullPointerException.
     */
    public int getType() {
        return (int) this.data.get(ZVPStreamingConstants.TYPE.getValue());
    }


    /**
     * The table is stored in the form HttpDataWraper.getString returns, and getLayoutDetails reads
     * it back through HttpDataWraper.getObject.
     */
    public void setLayoutDetails(Hashtable details) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.LAYOUT_DETAILS.getValue(), HttpDataWraper.getString(details));

    }

    public Hashtable getLayoutDetails() throws NullPointerException {
        return (Hashtable) HttpDataWraper.getObject((String) this.data.get(ZVPStreamingConstants.LAYOUT_DETAILS.getValue()));
    }

    public void setRestreamingInfo(Hashtable details) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.RESTREAMING_INFO.getValue(), HttpDataWraper.getString(details));

    }

    public Hashtable getRestreamingInfo() throws NullPointerException {
        return (Hashtable) HttpDataWraper.getObject((String) this.data.get(ZVPStreamingConstants.RESTREAMING_INFO.getValue()));
    }

    public void setOrgId(String orgId) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.ORGID.getValue(), orgId);

    }

    public String getOrgId() {
        return (String) this.data.get(ZVPStreamingConstants.ORGID.getValue());
    }

    public void setStreamingStatus(boolean status) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.STATUS.getValue(), status);

    }

    /**
     * A status that was never set unboxes null and throws NullPointerException.
     */
    public boolean getStreamingStatus() {
        return (boolean) this.data.get(ZVPStreamingConstants.STATUS.getValue());
    }


    public void setStreamingMessage(String message) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.MESSAGE.getValue(), message);

    }

    public String getStreamingMessage() {
        return (String) this.data.get(ZVPStreamingConstants.MESSAGE.getValue());
    }

    public void setAddInfo(Hashtable details) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.ADDINFO.getValue(), HttpDataWraper.getString(details));

    }

    public void setAudioChunkCount(int count) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.AUDIO_CHUNK_COUNT.getValue(), count);

    }

    public int getAudioChunkCount() throws NullPointerException {
        return (int) this.data.get(ZVPStreamingConstants.AUDIO_CHUNK_COUNT.getValue());
    }


    public void setVideoChunkCount(int count) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.VIDEO_CHUNK_COUNT.getValue(), count);

    }

    public int getVideoChunkCount() throws NullPointerException {
        return (int) this.data.get(ZVPStreamingConstants.VIDEO_CHUNK_COUNT.getValue());
    }

    /**
     * The long is boxed as Long. getEndTime casts to long, so an entry stored as another numeric
     * type, such as one from a table passed to the constructor, throws ClassCastException.
     */
    public void setEndTime(long count) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.END_TIME.getValue(), count);

    }

    public long getEndTime() throws NullPointerException {
        return (long) this.data.get(ZVPStreamingConstants.END_TIME.getValue());
    }


    public void setTitle(String value) throws NullPointerException{
        this.data.put(ZVPStreamingConstants.TITLE.getValue(), value);

    }

    public String getTitle() throws NullPointerException {
        return (String) this.data.get(ZVPStreamingConstants.TITLE.getValue());
    }

    public Hashtable getAddInfo() {
        return (Hashtable) HttpDataWraper.getObject((String) this.data.get(ZVPStreamingConstants.ADDINFO.getValue()));
    }

    /**
     * Returns the live table, so callers that modify it change this object's state.
     */
    public Hashtable getHashData() {
        return this.data;
    }

    /**
     * Raw lookup for keys without a typed accessor; returns null when the key is absent.
     */
    public Object getData(String key) {
        return this.data.get(key);
    }

    public boolean containsKey(String key){
        return this.data.containsKey(key);
    }

}
