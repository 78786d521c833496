package com.adventnet.wms.common.zvp.mediaprocessing;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to manipulate the File Metadata.
 */
public class ZVPMediaProcessingFileMeta {
    private static Logger logger = Logger.getLogger(ZVPMediaProcessingFileMeta.class.getName());
    /**
     * Hashtable rejects null keys and values with a NullPointerException, so callers skip null
     * arguments instead of storing them.
     */
    Hashtable data = new Hashtable();


    /**
     * Wraps the given table without copying it, so setters on this object also change the caller's
     * table.
     */
    public ZVPMediaProcessingFileMeta(Hashtable data) {
        this.data = data;
    }

    public ZVPMediaProcessingFileMeta() {
        data = new Hashtable();
    }

    /**
     * Only this constructor creates the media settings table. The audio codec, video codec and
     * resolution setters read that table, so on an instance built any other way they throw
     * NullPointerException.
     */
    public ZVPMediaProcessingFileMeta(String mediaFormatString) {
        data = new Hashtable();
        data.put(ZVPMediaProcessingConstants.FILE_FORMAT.getValue(), mediaFormatString);
        data.put(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue(), new Hashtable());
    }


    /**
     * Set the File Format of the input file
     *
     * @param fileFormat
     */
    public void setFileFormat(String fileFormat) throws NullPointerException {
        data.put(ZVPMediaProcessingConstants.FILE_FORMAT.getValue(), fileFormat);
    }

    /**
     * Set the File Size of the input file
     *
     * @param fileSize
     */
    public void setFileSize(String fileSize) throws NullPointerException {
        data.put(ZVPMediaProcessingConstants.FILE_SIZE.getValue(), fileSize);
    }

    /**
     * Set the first chunk index of the input file
     *
     * @param firstChunkIndex
     */
    public void setFirstChunkIndex(int firstChunkIndex) {
        data.put(ZVPMediaProcessingConstants.FIRST_CHUNK_INDEX.getValue(), firstChunkIndex);
    }

    /**
     * Set the last chunk index of the input file
     *
     * @param lastChunkIndex
     */
    public void setLastChunkIndex(int lastChunkIndex) {
        data.put(ZVPMediaProcessingConstants.LAST_CHUNK_INDEX.getValue(), lastChunkIndex);
    }

    /**
     * To configure the input or output storage name
     *
     * @param storageName
     */
    public void setStorageName(String storageName) {
        // The storage details table is created on first use and then shared by the storage name,
        // storage type and content id setters, so they can be called in any order.
        if (!data.containsKey(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue())) {
            data.put(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue(), new Hashtable());
        }
        ((Hashtable) data.get(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue())).put(ZVPMediaProcessingConstants.STORAGE_NAME.getValue(), storageName);
    }

    /**
     * To configure the input storage type
     *
     * @param storageType
     */
    public void setStorageType(String storageType) {
        if (!data.containsKey(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue())) {
            data.put(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue(), new Hashtable());
        }
        ((Hashtable) data.get(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue())).put(ZVPMediaProcessingConstants.STORAGE_TYPE.getValue(), storageType);
    }

    /**
     * To configure the content id of the input storage
     *
     * @param contentId
     */
    public void setContentId(String contentId) {
        if (!data.containsKey(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue())) {
            data.put(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue(), new Hashtable());
        }
        ((Hashtable) data.get(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue())).put(ZVPMediaProcessingConstants.CONTENT_ID.getValue(), contentId);
    }

    /**
     * To set the Audio Codec of the output file
     *
     * @param codec
     */
    public void setAudioCodec(String codec) throws NullPointerException {
        ((Hashtable) data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue())).put(ZVPMediaProcessingConstants.AUDIO_CODEC.getValue(), codec);
    }

    /**
     * To set the Video Codec of the output file
     *
     * @param codec
     */
    public void setVideoCodec(String codec) throws NullPointerException {
        ((Hashtable) data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue())).put(ZVPMediaProcessingConstants.VIDEO_CODEC.getValue(), codec);
    }

    /**
     * To set the Resolution of the output file
     *
     * @param resolution
     */
    public void setResolution(String resolution) throws NullPointerException {
        ((Hashtable) data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue())).put(ZVPMediaProcessingConstants.RESOLUTION.getValue(), resolution);
    }

    /**
     * To configure a new/existing recordingid in the output storage
     *
     * @param recordingId
     */
    public void setRecordingId(String recordingId) {
        data.put(ZVPMediaProcessingConstants.RECORDING_ID.getValue(), recordingId);
    }

    /**
     * To set the type of the media file
     *
     * @param outputType
     */
    public void setOutputType(String outputType) {
        data.put(ZVPMediaProcessingConstants.OUTPUT_TYPE.getValue(), outputType);
    }

    /**
     * To get an instance of ZVPMediaProcessingFileMeta containing the source media details.
     * Arguments passed as <code>null</code> (or -1 for the chunk indexes) are left unset.
     *
     * @param fileFormat
     * @param fileSize
     * @param firstChunkIndex
     * @param lastChunkIndex
     * @param storageId       the id of the registered storage, stored as the storage name
     */
    static public ZVPMediaProcessingFileMeta getMediaProcessingInputFileMeta(String fileFormat, String fileSize, int firstChunkIndex, int lastChunkIndex, String storageId) {
        // Each null argument is left out, because putting a null value into a Hashtable would
        // throw NullPointerException.
        ZVPMediaProcessingFileMeta fileMeta = new ZVPMediaProcessingFileMeta();
        if (fileFormat != null) {
            fileMeta.setFileFormat(fileFormat);
        }
        if (fileSize != null) {
            fileMeta.setFileSize(fileSize);
        }
        // -1 means "not given". Index 0 is still stored.
        if (firstChunkIndex != -1) {
            fileMeta.setFirstChunkIndex(firstChunkIndex);
        }
        if (lastChunkIndex != -1) {
            fileMeta.setLastChunkIndex(lastChunkIndex);
        }
        if (storageId != null) {
            fileMeta.setStorageName(storageId);
        }
        return fileMeta;
    }

    /**
     * To get an instance of ZVPMediaProcessingFileMeta containing the source recording storage details.
     *
     * @param storageType
     * @param contentId
     * @param storageName
     */
    static public ZVPMediaProcessingFileMeta getRecordingProcessingInputFileMeta(String storageType, String contentId, String storageName) {
        ZVPMediaProcessingFileMeta fileMeta = new ZVPMediaProcessingFileMeta();
        if (storageType != null) {
            fileMeta.setStorageType(storageType);
        }
        if (contentId != null) {
            fileMeta.setContentId(contentId);
        }
        if (storageName != null) {
            fileMeta.setStorageName(storageName);
        }
        return fileMeta;
    }

    /**
     * To get an instance of ZVPMediaProcessingFileMeta containing the source storage details for HLS recovery.
     *
     * @param storageName
     */
    static public ZVPMediaProcessingFileMeta getHLSRecoveryInputFileMeta(String storageName) {
        ZVPMediaProcessingFileMeta fileMeta = new ZVPMediaProcessingFileMeta();
        if (storageName != null) {
            fileMeta.setStorageName(storageName);
        }
        return fileMeta;
    }

    /**
     * TO get the output meta data for the fileFormat string
     * If the user required duplicate entry for the same file format, a unique identifier of the entry is required to be passed
     *
     * @param container      the file format in which the media is to be converted
     * @param audioCodec     to configure the audio codec for the output file, a <code>null</code> indicates default configuration should be used
     * @param videoCodec     to configure the video codec for the output file, a <code>null</code> indicates default configuration should be used
     * @param resolution     to configure the resolution for the output file in the format <code>widthxheight</code> e.g., 1280x720
     * @param uniqueId       key of the new entry; if <code>null</code>, the container and codec/resolution values joined by ':' are used
     * @param outputType     to set the type of ouput media such as multi-variant and main stream for HLS output media file
     * @param outputHash     the hashtable the new entry is added to; must not be <code>null</code>
     * @return the output media files Meta Data
     */
    static public Hashtable getMediaProcessingOutputFileMeta(String container, String audioCodec, String videoCodec, String resolution, String uniqueId, String outputType, Hashtable outputHash) {
        // A null container throws NullPointerException from the constructor, and nothing here
        // catches it.
        ZVPMediaProcessingFileMeta processingOutput = new ZVPMediaProcessingFileMeta(container);
        // The default key joins the container and the given settings with ':', in a fixed order.
        // For example "mp4", "aac", "h264", "1280x720" gives "mp4:aac:h264:1280x720", and with no
        // codecs or resolution the key is just "mp4".
        String mediaFormatString = container;
        if (audioCodec != null) {
            processingOutput.setAudioCodec(audioCodec);
            mediaFormatString += ":"+audioCodec;
        }
        if (videoCodec != null) {
            processingOutput.setVideoCodec(videoCodec);
            mediaFormatString += ":"+videoCodec;
        }
        if (resolution != null) {
            processingOutput.setResolution(resolution);
            mediaFormatString += ":"+resolution;
        }
        if (outputType != null) {
            processingOutput.setOutputType(outputType);
        }
        // An existing entry with the same key is replaced. Two outputs with the same container and
        // settings therefore need different uniqueIds to both be kept. A null outputHash throws
        // NullPointerException.
        outputHash.put(uniqueId != null ? uniqueId : mediaFormatString, processingOutput.exportDataToHashtable());
        return outputHash;
    }

    /**
     * To get the output meta data for the fileFormat string
     *
     * @param container    the file format in which the media is to be uploaded
     * @param recordingId  a new or existing source recordingId
     * @param outputType   to set the type of ouput recording such as session_level, participant_level or shared files
     * @param storageType  to configure the storage type for the output file
     * @param contentId    to configure the content id of the storage mentioned
     * @param storageName  to configure the storage name/id for the output file
     * @param uniqueId     to identify each media file differently
     * @param outputHash   hashtable the output file data is added to
     * @return memory object representation of the ouputHash, or <code>null</code> if adding the data failed
     */
    static public Hashtable getRecordingProcessingOutputFileMeta(String container, String recordingId, String outputType, String storageType, String contentId, String storageName, String uniqueId, Hashtable outputHash) {
        // Unlike the media variant, this method catches failures and returns null. That includes a
        // null container, a null uniqueId or a null outputHash, each of which raises
        // NullPointerException.
        ZVPMediaProcessingFileMeta processingOutput = null;
        try {
            processingOutput = new ZVPMediaProcessingFileMeta(container);
            if (recordingId != null) {
                processingOutput.setRecordingId(recordingId);
            }
            if (outputType != null) {
                processingOutput.setOutputType(outputType);
            }
            if (storageType != null) {
                processingOutput.setStorageType(storageType);
            }
            if (contentId != null) {
                processingOutput.setContentId(contentId);
            }
            if (storageName != null) {
                processingOutput.setStorageName(storageName);
            }
            // uniqueId has no fallback key. A null uniqueId fails here and the method returns
            // null.
            outputHash.put(uniqueId, processingOutput.exportDataToHashtable());
            return outputHash;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding recording processing output data", e);
        }
        return null;
    }

    /**
     * To get the output meta data for the fileFormat string for HLS recovery
     *
     * @param container the file format in which the media is to be uploaded
     * @param outputType   to set the type of ouput recording such as session_level, participant_level or shared files
     * @param uniqueId   to identify each media file differently
     * @param outputHash hashtable the output file data is added to
     * @return memory object representation of the ouputHash, or <code>null</code> if adding the data failed
     */
    static public Hashtable getHLSRecoveryOutputFileMeta(String container, String outputType, String uniqueId, Hashtable outputHash) {
        ZVPMediaProcessingFileMeta processingOutput = null;
        try {
            // A null container, uniqueId or outputHash makes this method log the failure and
            // return null.
            processingOutput = new ZVPMediaProcessingFileMeta(container);
            if (outputType != null) {
                processingOutput.setOutputType(outputType);
            }
            outputHash.put(uniqueId, processingOutput.exportDataToHashtable());
            return outputHash;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding recording processing output data", e);
        }
        return null;
    }

    /**
     * Returns the live table, not a copy, and output entries store it directly. Changing this
     * object after adding it to an output table also changes that entry.
     */
    public Hashtable exportDataToHashtable() {
        return data;
    }

    public static ZVPMediaProcessingFileMeta importDataFromHashtable(Hashtable data) {
        return new ZVPMediaProcessingFileMeta(data);
    }

    /**
     * To get an instance of ZVPMediaProcessingFileMeta from its http encoded string representation.
     *
     * @param httpWrappedDataString as obtained from toString method of ZVPMediaProcessingFileMeta
     * @return a memory object of ZVPMediaProcessingFileMeta
     */
    static public ZVPMediaProcessingFileMeta convertToMediaProcessingFileMeta(String httpWrappedDataString) {
        // The decoded object must be a Hashtable, or the cast throws ClassCastException.
        Hashtable hashtable = (Hashtable) HttpDataWraper.getObject(httpWrappedDataString);
        return importDataFromHashtable(hashtable);
    }

    /**
     * To obtain a http string representation of the ZVPMediaProcessingFileMeta
     */
    @Override
    public String toString() {
        // The string can be turned back into an instance with convertToMediaProcessingFileMeta.
        return HttpDataWraper.getString(data);
    }
}
