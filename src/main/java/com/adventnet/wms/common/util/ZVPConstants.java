/*
 * Groups nested enums. The payload-key enums and the two media api enums pair each constant with a
 * lowercase string returned by getValue. The module, event and status enums are bare names whose
 * only text form is name().
 */
package com.adventnet.wms.common.util;

/**
 * Constants of the video platform (ZVP): the keys of the recording and streaming payloads,
 * the media api version, the modules, events and the statuses of recording and processing.
 */
public class ZVPConstants {

    /**
     * Keys of a recording payload. Use getValue for the key string, since name() gives
     * RECORDING_ID rather than recording_id.
     */
    public enum ZVPRecordingConstants {
        TYPE("type"),
        RECORDING_ID("recording_id"),
        RECORDING_ID_LIST("recording_id_list"),
        RECORDING_LIST("recording_list"),
        CALLID("callid"),
        USERID("userid"),
        PRD("prd"),
        ORGID("orgid"),
        IAM_SERVICE_NAME("iamservicename"),
        EAR_TOKEN("eartoken"),
        STORAGE("storage"),
        ELE_BUNDLE("ele_bundle"),
        INPUT_TYPE("input_type"),
        VOD_ENABLED("vod_enabled"),
        VODSTRING("vodstring"),
        LAYOUT_DETAILS("layout_details"),
        USER_DETAILS("user_details"),
        STATUS("status"),
        MESSAGE("message"),
        ADDINFO("addinfo"),
        TIME("time");

        private final String value;

        ZVPRecordingConstants(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Shares TYPE, CALLID, USERID, PRD, ORGID, LAYOUT_DETAILS, STATUS, MESSAGE and ADDINFO, with
     * the same strings, with the recording keys. Its streaming id, restreaming info, chunk counts,
     * end_time and title keys are its own.
     */
    public enum ZVPStreamingConstants {
        TYPE("type"),
        STREAMING_ID("streaming_id"),
        CALLID("callid"),
        USERID("userid"),
        PRD("prd"),
        ORGID("orgid"),
        LAYOUT_DETAILS("layout_details"),
        RESTREAMING_INFO("restreaming_info"),
        STATUS("status"),
        MESSAGE("message"),
        ADDINFO("addinfo"),
        AUDIO_CHUNK_COUNT("audio_chunk_count"),
        VIDEO_CHUNK_COUNT("video_chunk_count"),
        END_TIME("end_time"),
        TITLE("title");

        private final String value;

        ZVPStreamingConstants(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds a single key string, "version".
     */
    public enum ZVPMediaApiConstants {
        VERSION("version");

        private final String value;

        ZVPMediaApiConstants(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds a single version string, "1.1".
     */
    public enum ZVPMediaApiVersion {
        VERSION_1_1("1.1");

        private final String value;

        ZVPMediaApiVersion(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Bare names with no string values; any text form comes from name(), for example
     * "MEDIA_PROCESSING".
     */
    public enum ZVPModules {
        CONFERENCE, BROADCAST, ARCHIVING, RECORDING, STREAMING, POSTPROCESSING, MEDIA_PROCESSING
    }

    public enum ConferenceEvent {
        INITIATE_CONFERENCE, JOIN_CONFERENCE
    }

    public enum RecordingEvent {
        START_RECORDING, STOP_RECORDING, PAUSE_RECORDING, RESUME_RECORDING, REGENERATE_RECORDING
    }

    public enum StreamingEvent {
        START_STREAMING, STOP_STREAMING, STREAMING_STOPPED
    }

    /**
     * Start and stop each have an INPROGRESS constant besides success and failure; pause and
     * resume have only success and failure.
     */
    public enum StartRecordingStatus {
        START_RECORDING_SUCCESSFUL, START_RECORDING_FAILED, START_RECORDING_INPROGRESS
    }

    public enum StopRecordingStatus {
        STOP_RECORDING_SUCCESSFUL, STOP_RECORDING_FAILED, STOP_RECORDING_INPROGRESS
    }

    public enum PauseRecordingStatus {
        PAUSE_RECORDING_SUCCESSFUL, PAUSE_RECORDING_FAILED
    }

    public enum ResumeRecordingStatus {
        RESUME_RECORDING_SUCCESSFUL, RESUME_RECORDING_FAILED
    }

    public enum TransferMediaApiStatus {
        TRANSFER_MEDIA_STARTED, TRANSFER_MEDIA_FAILED
    }

    /**
     * Lists the same four constants as ZVPTranscriptionStatus, but as a distinct type. A value
     * moves between the two only by matching names, for example with valueOf(other.name()).
     */
    public enum ZVPPreprocessingStatus {
        STATUS_NOT_AVAILABLE, YET_TO_START, PROCESSING_IN_PROGRESS, PROCESSING_DONE
    }

    /**
     * Begins with the same four constants as the preprocessing status, then adds storage, service
     * callback and overall outcome constants. Ordinals follow this declaration order, so inserting
     * a constant shifts every later ordinal.
     */
    public enum ZVPPostprocessingStatus {
        STATUS_NOT_AVAILABLE, YET_TO_START, PROCESSING_IN_PROGRESS, PROCESSING_DONE, STORAGE_IN_PROGRESS, STORAGE_DONE,
        SERVICE_CALLBACK_COMPLETED, SERVICE_CALLBACK_FAILED, POSTPROCESSING_SUCCESSFULL, POSTPROCESSING_FAILED
    }

    public enum ZVPTranscriptionStatus {
        STATUS_NOT_AVAILABLE, YET_TO_START, PROCESSING_IN_PROGRESS, PROCESSING_DONE
    }
}
