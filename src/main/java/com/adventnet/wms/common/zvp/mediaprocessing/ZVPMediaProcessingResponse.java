/*
 * Wraps a response delivered as a Hashtable and exposes typed reads of its top-level fields and of
 * each entry in its outputs table, keyed by constant values from ZVPMediaProcessingConstants.
 * Every getter reads the one table passed to the constructor, so the object is a view over that
 * table rather than a copy. Per-output getters first fetch the outputs table and then the entry
 * for the caller's key. An absent key yields null or -1, while an absent outputs table throws.
 * toString and convertToMediaProcessingResponse carry the table through HttpDataWraper as a string
 * and rebuild it.
 */
package com.adventnet.wms.common.zvp.mediaprocessing;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.zvp.ZVPException;

import java.util.Hashtable;
import java.util.Set;

public class ZVPMediaProcessingResponse {
    /**
     * The constructor replaces this initial table with the caller's table, keeping it by
     * reference, so later changes on either side show through.
     */
    Hashtable data = new Hashtable();

    /**
     * A null table is accepted here, and then every getter throws a NullPointerException.
     */
    public ZVPMediaProcessingResponse(Hashtable data) {
        this.data = data;
    }

    public String getEventName() throws ZVPException {
        return (String) data.get(ZVPMediaProcessingConstants.EVENT_NAME.getValue());
    }

    public String getOriginalOpr() throws ZVPException {
        return (String) data.get(ZVPMediaProcessingConstants.ORIGINAL_OPR.getValue());
    }

    public String getOriginalTransactionId() throws ZVPException {
        return (String) data.get(ZVPMediaProcessingConstants.ORIGINAL_TRANSACTION_ID.getValue());
    }

    public int getEventErrorCode() throws ZVPException {
        // The cast unboxes an Integer, so a missing error code throws a NullPointerException
        // instead of returning a default; a value of another type throws a ClassCastException.
        return (Integer) data.get(ZVPMediaProcessingConstants.ERROR_CODE.getValue());
    }

    public String getEventErrorMessage() throws ZVPException {
        return (String) data.get(ZVPMediaProcessingConstants.ERROR_MESSAGE.getValue());
    }

    public String getEventErrorInfo() throws ZVPException {
        return (String) data.get(ZVPMediaProcessingConstants.ERROR_INFO.getValue());
    }

    public String getMediaProcessingId() throws ZVPException {
        return (String) data.get(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue());
    }

    public String getRecordingProcessingId() throws ZVPException {
        return (String) data.get(ZVPMediaProcessingConstants.RECORDING_PROCESSING_ID.getValue());
    }

    public String getJobStatus() throws ZVPException {
        return (String) data.get(ZVPMediaProcessingConstants.JOB_STATUS.getValue());
    }

    public int getDuration() throws ZVPException {
        return (Integer) data.get(ZVPMediaProcessingConstants.DURATION.getValue());
    }

    public long getCreatedTime() throws ZVPException {
        // Both time getters require a Long; an Integer stored under the key fails the cast even
        // when the value fits.
        return (Long) data.get(ZVPMediaProcessingConstants.CREATED_TIME.getValue());
    }

    public long getCompletedTime() throws ZVPException {
        return (Long) data.get(ZVPMediaProcessingConstants.COMPLETED_TIME.getValue());
    }

    public int getProgress() throws ZVPException {
        return (Integer) data.get(ZVPMediaProcessingConstants.PROGRESS.getValue());
    }

    public Hashtable getInputAsHashtable() throws ZVPException {
        return (Hashtable) data.get(ZVPMediaProcessingConstants.INPUT.getValue());
    }

    public String getInputStatus() throws ZVPException {
        // No null check here, so a response without an input table throws a NullPointerException
        // rather than returning null.
        Hashtable inputHash = getInputAsHashtable();
        return (String) inputHash.get(ZVPMediaProcessingConstants.STATUS.getValue());
    }

    public Hashtable getMetaData() throws ZVPException {
        return (Hashtable) data.get(ZVPMediaProcessingConstants.METADATA.getValue());
    }

    public Hashtable getOutputsAsHashtable() throws ZVPException {
        return (Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue());
    }

    public Set getOutputKeySet() throws ZVPException {
        Hashtable outputHash = getOutputsAsHashtable();
        // Hashtable.keySet returns a live view, so removing a key from this set also removes that
        // output from the response data.
        return outputHash.keySet();
    }

    public String getOutputStatus(String outputKey) throws ZVPException {
        // Each per-output getter repeats this lookup; an unknown key gives null, but a missing
        // outputs table throws before the null check.
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            return (String) outputStatusHash.get(ZVPMediaProcessingConstants.STATUS.getValue());
        } else {
            return null;
        }
    }

    public int getOutputErrorCode(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            // A missing key returns -1, but a present entry without an error code still fails on
            // unboxing.
            return (Integer) outputStatusHash.get(ZVPMediaProcessingConstants.ERROR_CODE.getValue());
        } else {
            return -1;
        }
    }

    public String getOutputRecordingId(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            return (String) outputStatusHash.get(ZVPMediaProcessingConstants.RECORDING_ID.getValue());
        } else {
            return null;
        }
    }

    public String getOutputType(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            return (String) outputStatusHash.get(ZVPMediaProcessingConstants.OUTPUT_TYPE.getValue());
        } else {
            return null;
        }
    }

    public int getOutputDuration(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            return (Integer) outputStatusHash.get(ZVPMediaProcessingConstants.DURATION.getValue());
        } else {
            return -1;
        }
    }

    public long getOutputStorageSize(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            // Going through String.valueOf accepts both a number and a numeric string, so 2048 and
            // "2048" both give 2048L. An entry without a size becomes the text "null", and
            // Long.parseLong then throws a NumberFormatException.
            return Long.parseLong(String.valueOf(outputStatusHash.get(ZVPMediaProcessingConstants.STORAGE_SIZE.getValue())));
        } else {
            return -1;
        }
    }

    public String getOutputFileFormat(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            return (String) outputStatusHash.get(ZVPMediaProcessingConstants.FILE_FORMAT.getValue());
        } else {
            return null;
        }
    }

    public Hashtable getOutputMetaData(String outputKey) throws ZVPException {
        Hashtable outputStatusHash = (Hashtable) getOutputsAsHashtable().get(outputKey);
        if (outputStatusHash != null) {
            return (Hashtable) outputStatusHash.get(ZVPMediaProcessingConstants.METADATA.getValue());
        } else {
            return null;
        }
    }


    public Hashtable exportDataToHashtable() {
        // Returns the live table, not a copy, so changes made by the caller alter this response.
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
        // The decoded object must be a Hashtable, or the cast throws a ClassCastException before
        // any wrapping happens.
        Hashtable hashtable = (Hashtable) HttpDataWraper.getObject(httpWrappedDataString);
        return importDataFromHashtable(hashtable);
    }

    /**
     * To obtain a http string representation of the ZVPMediaProcessingResponse
     */
    @Override
    public String toString() {
        // Encodes the whole table, so the output can be passed to convertToMediaProcessingResponse
        // to rebuild an equivalent response.
        return HttpDataWraper.getString(data);
    }

}
