package com.adventnet.wms.common.zvp.mediaprocessing;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.zvp.ZVPException;

import java.util.Hashtable;
import java.util.Set;

public class ZVPMediaProcessingResponse {
    Hashtable data = new Hashtable();

    public ZVPMediaProcessingResponse(Hashtable data) {
        this.data = data;
    }

    public String getEventName() throws ZVPException {
        String event = (String) data.get(ZVPMediaProcessingConstants.EVENT_NAME.getValue());
        return event;
    }

    public String getOriginalOpr() throws ZVPException {
        String opr = (String) data.get(ZVPMediaProcessingConstants.ORIGINAL_OPR.getValue());
        return opr;
    }

    public String getOriginalTransactionId() throws ZVPException {
        String transactionid = (String) data.get(ZVPMediaProcessingConstants.ORIGINAL_TRANSACTION_ID.getValue());
        return transactionid;
    }

    public int getEventErrorCode() throws ZVPException {
        int event = (Integer) data.get(ZVPMediaProcessingConstants.ERROR_CODE.getValue());
        return event;
    }

    public String getEventErrorMessage() throws ZVPException {
        String event = (String) data.get(ZVPMediaProcessingConstants.ERROR_MESSAGE.getValue());
        return event;
    }

    public String getEventErrorInfo() throws ZVPException {
        String event = (String) data.get(ZVPMediaProcessingConstants.ERROR_INFO.getValue());
        return event;
    }

    public String getMediaProcessingId() throws ZVPException {
        String mpId = (String) data.get(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue());
        return mpId;
    }

    public String getRecordingProcessingId() throws ZVPException {
        String rpId = (String) data.get(ZVPMediaProcessingConstants.RECORDING_PROCESSING_ID.getValue());
        return rpId;
    }

    public String getJobStatus() throws ZVPException {
        String jobStatus = (String) data.get(ZVPMediaProcessingConstants.JOB_STATUS.getValue());
        return jobStatus;
    }

    public int getDuration() throws ZVPException {
        int duration = (Integer) data.get(ZVPMediaProcessingConstants.DURATION.getValue());
        return duration;
    }

    public long getCreatedTime() throws ZVPException {
        long time = (Long) data.get(ZVPMediaProcessingConstants.CREATED_TIME.getValue());
        return time;
    }

    public long getCompletedTime() throws ZVPException {
        long time = (Long) data.get(ZVPMediaProcessingConstants.COMPLETED_TIME.getValue());
        return time;
    }

    public int getProgress() throws ZVPException {
        int progress = (Integer) data.get(ZVPMediaProcessingConstants.PROGRESS.getValue());
        return progress;
    }

    public Hashtable getInputAsHashtable() throws ZVPException {
        Hashtable inputHash = (Hashtable) data.get(ZVPMediaProcessingConstants.INPUT.getValue());
        return inputHash;
    }

    public String getInputStatus() throws ZVPException {
        Hashtable inputHash = getInputAsHashtable();
        return (String) inputHash.get(ZVPMediaProcessingConstants.STATUS.getValue());
    }

    public Hashtable getMetaData() throws ZVPException {
        Hashtable outputHash = (Hashtable) data.get(ZVPMediaProcessingConstants.METADATA.getValue());
        return outputHash;
    }

    public Hashtable getOutputsAsHashtable() throws ZVPException {
        Hashtable outputHash = (Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue());
        return outputHash;
    }

    public Set getOutputKeySet() throws ZVPException {
        Hashtable outputHash = getOutputsAsHashtable();
        return outputHash.keySet();
    }

    public String getOutputStatus(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            String status = (String) outputStatusHash.get(ZVPMediaProcessingConstants.STATUS.getValue());
            return status;
        } else {
            return null;
        }
    }

    public int getOutputErrorCode(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            int errorCode = (Integer) outputStatusHash.get(ZVPMediaProcessingConstants.ERROR_CODE.getValue());
            return errorCode;
        } else {
            return -1;
        }
    }

    public String getOutputRecordingId(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            String recordingId = (String) outputStatusHash.get(ZVPMediaProcessingConstants.RECORDING_ID.getValue());
            return recordingId;
        } else {
            return null;
        }
    }

    public String getOutputType(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            String outputType = (String) outputStatusHash.get(ZVPMediaProcessingConstants.OUTPUT_TYPE.getValue());
            return outputType;
        } else {
            return null;
        }
    }

    public int getOutputDuration(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            int duration = (Integer) outputStatusHash.get(ZVPMediaProcessingConstants.DURATION.getValue());
            return duration;
        } else {
            return -1;
        }
    }

    public long getOutputStorageSize(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            long storageSize = Long.parseLong(String.valueOf(outputStatusHash.get(ZVPMediaProcessingConstants.STORAGE_SIZE.getValue())));
            return storageSize;
        } else {
            return -1;
        }
    }

    public String getOutputFileFormat(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            String fileFormat = (String) outputStatusHash.get(ZVPMediaProcessingConstants.FILE_FORMAT.getValue());
            return fileFormat;
        } else {
            return null;
        }
    }

    public Hashtable getOutputMetaData(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            Hashtable metadata = (Hashtable) outputStatusHash.get(ZVPMediaProcessingConstants.METADATA.getValue());
            return metadata;
        } else {
            return null;
        }
    }


    public Hashtable exportDataToHashtable() {
        return data;
    }

    public static ZVPMediaProcessingResponse importDataFromHashtable(Hashtable data) {
        return new ZVPMediaProcessingResponse(data);
    }

    /**
     * To get an instance of ZVPMediaProcessingResponse from its http encoded string representation.
     *
     * @param httpWrappedDataString as obtained from toString method of ZVPMediaProcessingResponse
     * @return a memory object of ZVPMediaProcessingResponse
     */
    static public ZVPMediaProcessingResponse convertToMediaProcessingResponse(String httpWrappedDataString) throws ZVPException {
        Hashtable hashtable = (Hashtable) HttpDataWraper.getObject(httpWrappedDataString);
        return importDataFromHashtable(hashtable);
    }

    /**
     * To obtain a http string representation of the ZVPMediaProcessingResponse
     */
    @Override
    public String toString() {
        return HttpDataWraper.getString(data);
    }

}
