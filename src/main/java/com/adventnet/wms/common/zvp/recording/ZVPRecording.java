package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.util.ZVPConstants;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The ZVPRecording is a data wrapper for transferring the recording details between the ZVP Recording Server and other services.
 * This provides an interface to transfer recording details as an hash table. Each recording is associated with a unique index
 * which can be used as a key to access the details of the recording such as recording type, callID, user id etc
 * 
 */
public class ZVPRecording {

    /**
     * Hashtable rejects null keys and values, so every setter here throws NullPointerException
     * when given null.
     */
    private Hashtable data = new Hashtable();

	
    /**
     * To create a new recording. 
     * 
     * @param index - a unique id which is used as a key to access the details of the recording
     * @param callId - the id of the call which is being recorded
     * 
     * @exception NullPointerException will be thrown if the index or callID is null
     */    
    public ZVPRecording(String index, String callId) {
        // The input type defaults to "media_input" when none is given.
        this(index, callId, "media_input");
    }

    /**
     * To create a new recording. 
     * 
     * @param index - a unique id which is used as a key to access the details of the recording
     * @param callId - the id of the call which is being recorded
     * @param inputType - the type of input that needs to be recorded
     * 
     * @exception NullPointerException will be thrown if the index or callID is null
     */    
    public ZVPRecording(String index, String callId, String inputType) {
        data.put(ZVPConstants.ZVPRecordingConstants.TYPE.getValue(), 2);
        data.put(ZVPConstants.ZVPRecordingConstants.RECORDING_ID.getValue(), index);
        data.put(ZVPConstants.ZVPRecordingConstants.CALLID.getValue(), callId);
        data.put(ZVPConstants.ZVPMediaApiConstants.VERSION.getValue(), ZVPConstants.ZVPMediaApiVersion.VERSION_1_1.getValue());
        data.put(ZVPConstants.ZVPRecordingConstants.INPUT_TYPE.getValue(), inputType);
    }


    /**
     * To create a new recording. 
     * 
     * @param index - a unique id which is used as a key to access the details of the recording
     * 
     * @exception NullPointerException will be thrown if the index is null   
     */
    public ZVPRecording(String index) {
        // CALLID and INPUT_TYPE are not set here, so getCallid and getInputType return null until
        // they are set.
        data.put(ZVPConstants.ZVPRecordingConstants.TYPE.getValue(), 2);
        data.put(ZVPConstants.ZVPRecordingConstants.RECORDING_ID.getValue(), index);
        data.put(ZVPConstants.ZVPMediaApiConstants.VERSION.getValue(), ZVPConstants.ZVPMediaApiVersion.VERSION_1_1.getValue());
    }
	
    /**
     * To create an object with an existing hashtable
     * 
     * @param data - a hashtable
     */    
    public ZVPRecording(Hashtable data) {
        // The given table is kept by reference, so later changes through this object and through
        // the caller's table affect each other. A null table makes every later accessor throw
        // NullPointerException.
        this.data = data;
    }

    /**
     * To create an object with an empty hashtable
     */    
    public ZVPRecording() {
    }

    /**
     * To set the service name of the recording
     * 
     * @param serviceName - the name of the service
     * 
     * @exception NullPointerException if the serviceName is null
     */    
    public void setServiceName(String serviceName) throws NullPointerException {
        data.put(ZVPConstants.ZVPRecordingConstants.IAM_SERVICE_NAME.getValue(), serviceName);
    }
    
    
    /**
     * To store the given service name, returning the previously stored one
     * 
     * @param serviceName - the name of the service
     * 
     * @exception NullPointerException if the serviceName is null
     */    
    public String getServiceName(String serviceName) throws NullPointerException {
        return (String) data.put(ZVPConstants.ZVPRecordingConstants.IAM_SERVICE_NAME.getValue(), serviceName);
    }

    /**
     * To set the id of the call which is being recorded
     * 
     * @param callId - the id of the call which is being recordred
     * 
     * @exception NullPointerException if the callId is null
     */    
    public void setCallid(String callId) throws NullPointerException {
        data.put(ZVPConstants.ZVPRecordingConstants.CALLID.getValue(), callId);    
    }


    /**
     * To get the id of the call which is being recorded
     * 
     * @return the callid of the call which is being recorded
     */    
    public String getCallid() {
        return (String) data.get(ZVPConstants.ZVPRecordingConstants.CALLID.getValue());
    }

    /**
     * To set the userid of the recording
     * 
     * @param userId - the userid
     * 
     * @exception NullPointerException if the userId is null
     */
    public void setUserId(String userId) throws NullPointerException {
        data.put(ZVPConstants.ZVPRecordingConstants.USERID.getValue(), userId );
    }


    /**
     * To get the userid of the recording
     * 
     * @return - the userid
     */	
    public String getUserId() {
        return (String) data.get(ZVPConstants.ZVPRecordingConstants.USERID.getValue() );
    }


    /**
     * To set the protocol-realm-domain information
     * 
     * @param prd - the protocol-realm-domain information
     * 
     * @exception NullPointerException if the prd is null
     */
    public void setPrd(String prd) throws NullPointerException {
        data.put(ZVPConstants.ZVPRecordingConstants.PRD.getValue(), prd);
    }


    /**
     * To get the prd
     * 
     * @return - the protocol-realm-domain information
     */	
    public String getPrd() {
        return (String) data.get(ZVPConstants.ZVPRecordingConstants.PRD.getValue());
    }


    /**
     * To set the organization id
     * 
     * @param orgid - the organization id of the recording
     * 
     */
    public void setOrgid(String orgid) {
        data.put(ZVPConstants.ZVPRecordingConstants.ORGID.getValue(), orgid);
    }


    /**
     * To get the organization ID
     * 
     * @return - the organization id of the recording
     */    
    public String getOrgid() {
        return (String) data.get(ZVPConstants.ZVPRecordingConstants.ORGID.getValue());
    }

    /**
     * To remove the organization ID
     */    
    public void removeOrgid() {
        data.remove(ZVPConstants.ZVPRecordingConstants.ORGID.getValue());
    }

    /**
     * To set the EAR token
     * 
     * @param eartoken -the EAR token for authorization
     * 
     */
    public void setEarToken(String eartoken) {
        data.put(ZVPConstants.ZVPRecordingConstants.EAR_TOKEN.getValue(), eartoken);
    }


    /**
     * To get the EAR token
     * 
     * @return - the EAR token
     */    
    public String getEarToken() {
        return (String) data.get(ZVPConstants.ZVPRecordingConstants.EAR_TOKEN.getValue());
    }

    /**
     * To remove the EAR token
     */    
     public void removeEarToken() {
        data.remove(ZVPConstants.ZVPRecordingConstants.EAR_TOKEN.getValue());
     }

    /**
     * To set the primary and secondary storage information
     * 
     * @param storage
     * 
     */
     public void setStorage(String storage) {
        data.put(ZVPConstants.ZVPRecordingConstants.STORAGE.getValue(), storage);
     }


    /**
     * To get the primary and secondary storage information
     * 
     * @return - the storage information
     */
    public String getStorage() {
        return (String) data.get(ZVPConstants.ZVPRecordingConstants.STORAGE.getValue());
    }


    /**
     * To remove the storage information
     */    
    public void removeStorage() {
        data.remove(ZVPConstants.ZVPRecordingConstants.STORAGE.getValue());
     }


    /**
     * To set the encryption key bundle for the recording which is used to encrypt the media that is recorded
     * 
     * @param ele_bundle - the ele bundle
     * 
     */
    public void setELEKeyBundle(Hashtable ele_bundle) {
        data.put(ZVPConstants.ZVPRecordingConstants.ELE_BUNDLE.getValue(), ele_bundle);
    }

    /**
     * To get the ELE key bundle 
     * 
     * @return - the eletable
     */    
    public Hashtable getELEKeyBundle() {
        return (Hashtable) data.get(ZVPConstants.ZVPRecordingConstants.ELE_BUNDLE.getValue());
    }

    /**
     * To get the string which uniquely identifies a recording   
     * 
     * @return - a string will the index information
     */    
    public String getIndex() {
        return (String) data.get(ZVPConstants.ZVPRecordingConstants.RECORDING_ID.getValue());
    }

    /**
     * To enabled the VOD 
     * 
     */    
    public void enableVOD() {
        data.put(ZVPConstants.ZVPRecordingConstants.VOD_ENABLED.getValue(), true);
    }


    /**
     * To get the input type of the call.
     * 
     * @return - the input type such as media_in, media_in_out etc
     */    
    public String getInputType() {
        return (String) data.get(ZVPConstants.ZVPRecordingConstants.INPUT_TYPE.getValue());
    }

    
    /**
     * To identify whether the vod is enabled 
     * 
     * @return a boolean with the vod information of the current recording  
     */    
    public boolean isVODEnabled() {
        // An absent key reads as false, because only a stored Boolean.TRUE counts as enabled.
        return Boolean.TRUE.equals(data.get(ZVPConstants.ZVPRecordingConstants.VOD_ENABLED.getValue()));
    }

    /**
     * To set the layout referencing the real and displayed information of the incoming data 
     * 
     * @param details  - the Hashtable consisting of the layout details
     *  
     * @exception NullPointerException if the details is null     
     */    
    public void setLayoutDetails(Hashtable details) throws NullPointerException {
        // Layout details are kept as a serialized string. getLayoutDetails builds a table from
        // that string rather than returning the one passed here.
        data.put(ZVPConstants.ZVPRecordingConstants.LAYOUT_DETAILS.getValue(), HttpDataWraper.getString(details));
    }


    /**
     * To get the layout details
     * 
     * @return - the layout details information of the recording
     */    
    public Hashtable getLayoutDetails() {
        return (Hashtable) HttpDataWraper.getObject((String) data.get(ZVPConstants.ZVPRecordingConstants.LAYOUT_DETAILS.getValue()));
    }

    
    /**
     * To set the status of the user's input request from the RC 
     * 
     * @param status  - the start recording status
     *  
     * @exception NullPointerException if the status is null     
     */    
    public void setStartRecordingStatus(ZVPConstants.StartRecordingStatus status) throws NullPointerException {
        // All the status setters, including the transfer media one, write the same STATUS key, so
        // the last call wins. Each getter parses the stored string with its own enum's valueOf,
        // which needs that string to be a constant name of that enum. A mismatched name throws
        // IllegalArgumentException, and an absent status throws NullPointerException.
        data.put(ZVPConstants.ZVPRecordingConstants.STATUS.getValue(), status.toString());
    }

    
    /**
     * To set the status of the user's input request from the RC 
     * 
     * @param status  - the stop recording status
     *  
     * @exception NullPointerException if the status is null     
     */    
    public void setStopRecordingStatus(ZVPConstants.StopRecordingStatus status) throws NullPointerException {
        data.put(ZVPConstants.ZVPRecordingConstants.STATUS.getValue(), status.toString());
    }


    /**
     * To set the status of the user's input request from the RC 
     * 
     * @param status  - the pause recording status
     *  
     * @exception NullPointerException if the status is null     
     */    
    public void setPauseRecordingStatus(ZVPConstants.PauseRecordingStatus status) throws NullPointerException {
        data.put(ZVPConstants.ZVPRecordingConstants.STATUS.getValue(), status.toString());
    }


    /**
     * To set the status of the user's input request from the RC 
     * 
     * @param status  - the resume recording status
     *  
     * @exception NullPointerException if the status is null     
     */    
    public void setResumeRecordingStatus(ZVPConstants.ResumeRecordingStatus status) throws NullPointerException {
        data.put(ZVPConstants.ZVPRecordingConstants.STATUS.getValue(), status.toString());
    }


    /**
     * To get the status of the user's input request from the RC 
     * 
     * @return the start recording status
     */    
    public ZVPConstants.StartRecordingStatus getStartRecordingStatus() {
        // Throws unless the stored STATUS was written from a StartRecordingStatus constant with
        // the same name.
        return ZVPConstants.StartRecordingStatus.valueOf((String) data.get(ZVPConstants.ZVPRecordingConstants.STATUS.getValue()));
    }


    /**
     * To get the status of the user's input request from the RC 
     * 
     * @return the stop recording status
     */    
    public ZVPConstants.StopRecordingStatus getStopRecordingStatus() {
        return ZVPConstants.StopRecordingStatus.valueOf((String) data.get(ZVPConstants.ZVPRecordingConstants.STATUS.getValue()));
    }


    /**
     * To get the status of the user's input request from the RC 
     * 
     * @return the pause recording status
     */    
    public ZVPConstants.PauseRecordingStatus getPauseRecordingStatus() {
        return ZVPConstants.PauseRecordingStatus.valueOf((String) data.get(ZVPConstants.ZVPRecordingConstants.STATUS.getValue()));
    }


    /**
     * To get the status of the user's input request from the RC 
     * 
     * @return the resume recording status
     */    
    public ZVPConstants.ResumeRecordingStatus getResumeRecordingStatus() {
        return ZVPConstants.ResumeRecordingStatus.valueOf((String) data.get(ZVPConstants.ZVPRecordingConstants.STATUS.getValue()));
    }
    
    
    /**
     * To set the recording error messages
     * 
     * @param message
     * 
     */
    public void setRecordingMessage(String message) throws NullPointerException {
        data.put(ZVPConstants.ZVPRecordingConstants.MESSAGE.getValue(), message);
    }

    
    /**
     *  To get the recording error messages
     *  @return - the message
     */
    public String getRecordingMessage() {
        return (String) data.get(ZVPConstants.ZVPRecordingConstants.MESSAGE.getValue());
    }


    /**
     * To set the user information of the RC 
     * 
     * @param details  - the Hashtable consisting of the user details
     *  
     * @exception NullPointerException if the details is null     
     */    
    public void setUserDetails(Hashtable details) throws NullPointerException {
        // Stored serialized, like the layout details. getUserDetails reads the string back into a
        // table.
        data.put(ZVPConstants.ZVPRecordingConstants.USER_DETAILS.getValue(), HttpDataWraper.getString(details));
    }


    /**
     * To get the userDetails of the user's input request from the RC 
     * 
     * @return Hashtable consisting of the user details
     */    
    public Hashtable getUserDetails() {
        return (Hashtable) HttpDataWraper.getObject((String) data.get(ZVPConstants.ZVPRecordingConstants.USER_DETAILS.getValue()));
    }

    
    /**
     * To set the status of the Media Manager's response for a transfer media start request to the recording server 
     * 
     * @param status  - the status of the current transfer media start request
     *  
     * @exception NullPointerException if the status is null     
     */    
    public void setTransfermediaStartStatus(ZVPConstants.TransferMediaApiStatus status) throws NullPointerException {
        data.put(ZVPConstants.ZVPRecordingConstants.STATUS.getValue(), status.toString());
    }


    /**
     * To get the status of the transfer media start request from the RC
     * 
     * @return the transfer media start status
     */    
    public ZVPConstants.TransferMediaApiStatus getTransfermediaStartStatus() {
        return ZVPConstants.TransferMediaApiStatus.valueOf((String) data.get(ZVPConstants.ZVPRecordingConstants.STATUS.getValue()));
    }


    /**
     * To set the recording id list for which the user wants to transfer the media
     * 
     * @param recordingList - the list of recordings for which the transfer is requested
     * 
     * @exception NullPointerException if the recordingList is null     
     */
    public void setRecordingIdList(ArrayList<String> recordingList) throws NullPointerException {
      
        // The list is stored as given, not converted. getRecordingIdList returns that same object.
        data.put(ZVPConstants.ZVPRecordingConstants.RECORDING_ID_LIST.getValue() , recordingList);
    }

    
    /**
     * To get the recording list of a particular user
     * 
     * @return - the recording id list
     */
    public ArrayList<String> getRecordingIdList() {
      
        return (ArrayList) data.get(ZVPConstants.ZVPRecordingConstants.RECORDING_ID_LIST.getValue());
    }


    /**
     * To set the list of recording for which the transfer media request is requested 
     * 
     * @param recordingList - the recording list 
     * 
     * @exception NullPointerException if the recordingList is null     
     */
    public void setRecordingList(ArrayList recordingList) throws NullPointerException {
      
        data.put(ZVPConstants.ZVPRecordingConstants.RECORDING_LIST.getValue() , recordingList);
    }

    
    public ArrayList<MediaRecording> getRecordingList() {
            
        // The list must hold strings, because each entry goes through
        // MediaUtil.parseMediaRecording. An absent RECORDING_LIST makes the loop throw
        // NullPointerException. An empty list gives an empty result, and every call builds a new
        // result list.
        ArrayList<String> mediaRecStr = (ArrayList) data.get(ZVPConstants.ZVPRecordingConstants.RECORDING_LIST.getValue());
        ArrayList<MediaRecording> mediaRecordings = new ArrayList<MediaRecording>();
        for(String str: mediaRecStr) {
            mediaRecordings.add(MediaUtil.parseMediaRecording(str));
        }
        return mediaRecordings;
    }

    
    /**
     * To set the additional info of the recording
     * 
     * @param details - the additional info
     * 
     * @exception NullPointerException if the details is null     
     */
    public void setAddInfo(Hashtable details) throws NullPointerException {
      
        data.put(ZVPConstants.ZVPRecordingConstants.ADDINFO.getValue() , HttpDataWraper.getString(details));
    }


    /**
     * To get the additional info of the recording
     * 
     * @return -  the additional info
     */
    public Hashtable getAddInfo() {

        Object addInfo = data.get(ZVPConstants.ZVPRecordingConstants.ADDINFO.getValue() );
        // setAddInfo stores the info in its serialized form
        if(addInfo instanceof String) {
            // setAddInfo stores a string. A table supplied through the Hashtable constructor or
            // setHashData may instead hold the raw Hashtable, which falls through to the return
            // below.
            return (Hashtable) HttpDataWraper.getObject((String) addInfo);
        }
        // Returns null when no add info is present.
        return (Hashtable) addInfo;
    }


    /**
     * To set the timestamp details 
     * 
     * @param time - the time of the call
     * 
     * @exception NullPointerException if the time is null     
     */    

    public void setTime(String time) throws NullPointerException {
        
        data.put(ZVPConstants.ZVPRecordingConstants.TIME.getValue() , time);
    }


    /**
     * Start and stop time both read the single TIME key, so they always return the same value.
     * TIME must hold a decimal string: "12345" gives 12345L. An absent or non-numeric value throws
     * NumberFormatException.
     */
    public long getStartTime() {
        return Long.parseLong((String) data.get(ZVPConstants.ZVPRecordingConstants.TIME.getValue()));
    }


    /**
     * Reads the same TIME key as getStartTime.
     */
    public long getStopTime() {
        return Long.parseLong((String) data.get(ZVPConstants.ZVPRecordingConstants.TIME.getValue()));
    }
	
    public void setCustomLayoutInfo(CustomLayoutInfo layoutInfo) throws NullPointerException {
        // Stored under a literal key as the layout's hash form. getCustomLayoutInfo wraps whatever
        // table is under that key in a new CustomLayoutInfo.
        data.put("customLayoutInfo",layoutInfo.getAsHashData());
    }
    public CustomLayoutInfo getCustomLayoutInfo() {
        return new CustomLayoutInfo((Hashtable)data.get("customLayoutInfo"));
    } 
		/**
		 * The flag is stored as the string "true" or "false". isZohoCorpClient parses it back, and
		 * an absent key reads as false.
		 */
		public void setClientDetails(String clientPrd,boolean isZohoCorp){
			data.put("clientPrd",clientPrd);
			data.put("isZohoCorpUser",String.valueOf(isZohoCorp));
		}
		public String getClientPRD(){
			return (String)data.get("clientPrd");
		}
		public boolean isZohoCorpClient(){
			return Boolean.parseBoolean((String)data.get("isZohoCorpUser"));
		}

    /**
     * To set the timezone offset
     * 
     * @param offset - the timezone offset
     * 
     */	
    public void setTimeZoneOffset(long offset) {
        // The offset is stored as a decimal string, so -330 becomes "-330", and getTimeZoneOffset
        // returns that string rather than a long.
        data.put("timezone_offset",String.valueOf(offset));
    }

    /**
     * To get the timezone offset
     * 
     * @return - the timezone offset
     * 
     */	
    public String getTimeZoneOffset() {
        return (String)data.get("timezone_offset");
    }
		
		public void setRetryAPI() {
				data.put("retryStatus",true);
		}
		public boolean isRetryAPI() {
				// Only the key's presence is checked, so any stored value counts as a retry.
				return data.containsKey("retryStatus");
		}
	
		public void setReason(String reason){
				data.put("reason",reason);
		}

		public String getReason(){
				return (String)data.get("reason");
		}


    /**
     * Replaces the whole table, so every field set earlier on this object is dropped.
     */
    public void setHashData(Hashtable data) {
        this.data = data;
    }


    public Hashtable getHashData() {

        // Returns the live table. Edits made through it bypass the setters, including the string
        // form that layout, user details and add info are kept in.
        return data;
    }

    
    public Object getData(String key) {
        // Returns the raw stored value, which for layout, user details and add info is the
        // serialized string.
        return data.get(key);
    }


    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    
  
}
