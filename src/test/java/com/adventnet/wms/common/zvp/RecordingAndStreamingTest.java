/*
 * Round-trips recording, streaming, media-recording and converter payloads through their wire
 * forms, and checks that what was set on the way in reads back on the way out. Hashtable payloads
 * go through HttpDataWraper's string form. MediaRecording and MediaConverter go through toString
 * and the matching MediaUtil parse method. ZVPRecordingDetails is built from serialised text of a
 * map from recording id to recording text, and is then queried for formats, storage types and
 * statuses, including ids, formats and storage types that were never stored.
 */
package com.adventnet.wms.common.zvp;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.util.ZVPConstants;
import com.adventnet.wms.common.zvp.recording.CustomLayoutInfo;
import com.adventnet.wms.common.zvp.recording.MediaConverter;
import com.adventnet.wms.common.zvp.recording.MediaFileMeta;
import com.adventnet.wms.common.zvp.recording.MediaFormat;
import com.adventnet.wms.common.zvp.recording.MediaRecording;
import com.adventnet.wms.common.zvp.recording.MediaUtil;
import com.adventnet.wms.common.zvp.recording.ZVPRecording;
import com.adventnet.wms.common.zvp.recording.ZVPRecordingDetails;
import com.adventnet.wms.common.zvp.streaming.ZVPStreaming;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class RecordingAndStreamingTest {

    /**
     * Turns the Hashtable into HttpDataWraper's string form and parses it back, so the assertions
     * check what survives serialisation rather than the object held in memory.
     */
    static Hashtable wire(Hashtable data) {
        return (Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(data));
    }

    @Test
    void recordingAndStreamingPayloadsReadBack() {
        ZVPRecording recording = new ZVPRecording("rec-1", "call-1");
        recording.setUserId("u1");
        recording.setPrd("CT");
        recording.enableVOD();
        recording.setLayoutDetails(new Hashtable(Collections.singletonMap("grid", "4")));
        recording.setAddInfo(new Hashtable(Collections.singletonMap("a", "b")));
        recording.setStartRecordingStatus(ZVPConstants.StartRecordingStatus.START_RECORDING_SUCCESSFUL);
        recording.setRecordingIdList(new ArrayList<>(Arrays.asList("r1", "r2")));
        // The start time goes in as the string "1000" and is read back by getStartTime as the long
        // 1000, which covers the text-to-number step.
        recording.setTime("1000");
        // The offset goes in as the int 330 and comes back as the string "330".
        recording.setTimeZoneOffset(330);

        // This copy starts empty and is filled through setHashData, a different way in from the
        // Hashtable constructor used for the streaming copy below.
        ZVPRecording back = new ZVPRecording();
        back.setHashData(wire(recording.getHashData()));
        assertEquals("rec-1", back.getIndex());
        assertEquals("call-1", back.getCallid());
        assertEquals("u1", back.getUserId());
        // No setter for the input type is called, so the expected "media_input" comes from
        // ZVPRecording itself, as does the version "1.1" read by its raw key further down.
        assertEquals("media_input", back.getInputType());
        assertTrue(back.isVODEnabled());
        assertEquals("4", back.getLayoutDetails().get("grid"));
        assertEquals("b", back.getAddInfo().get("a"));
        assertEquals(ZVPConstants.StartRecordingStatus.START_RECORDING_SUCCESSFUL, back.getStartRecordingStatus());
        assertEquals(Arrays.asList("r1", "r2"), back.getRecordingIdList());
        assertEquals(1000L, back.getStartTime());
        assertEquals("330", back.getTimeZoneOffset());
        assertEquals("1.1", back.getData(ZVPConstants.ZVPMediaApiConstants.VERSION.getValue()));

        ZVPStreaming streaming = new ZVPStreaming("call-2", "u2");
        // The type goes in as the string "3" and reads back as the int 3; the chunk count and end
        // time cover the other numeric fields.
        streaming.setType("3");
        streaming.setStreamingStatus(true);
        streaming.setAudioChunkCount(7);
        streaming.setEndTime(99L);
        streaming.setRestreamingInfo(new Hashtable(Collections.singletonMap("url", "rtmp://x")));
        ZVPStreaming streamBack = new ZVPStreaming(wire(streaming.getHashData()));
        assertEquals(3, streamBack.getType());
        assertTrue(streamBack.getStreamingStatus());
        assertEquals(7, streamBack.getAudioChunkCount());
        assertEquals(99L, streamBack.getEndTime());
        assertEquals("call-2", streamBack.getCallid());
        assertEquals("rtmp://x", streamBack.getRestreamingInfo().get("url"));
    }

    @Test
    void mediaRecordingRoundTripThroughMediaUtil() {
        // Width 1280 and audio bit rate 64000 are the two numeric fields read back after parsing.
        MediaFormat mp4 = new MediaFormat(MediaFormat.Container.Video.MP4, "H264", "AAC", 1280, 720, 500000, 64000);
        // Storage scope 1, file path, block id and the DFS compression flag (true) are each
        // asserted on the parsed copy below.
        MediaFileMeta dfs = new MediaFileMeta(1, "rec.mp4", "blk", true, false);
        dfs.setFileSize(4096);
        dfs.setPostProcessingStatus(ZVPConstants.ZVPPostprocessingStatus.PROCESSING_DONE);
        dfs.setVODString("vod");
        MediaRecording recording = new MediaRecording("rec-9", mp4, Collections.singletonList(dfs));
        // The same format is added a second time; the checks below read only the first entry of
        // getMediaFormats.
        recording.addMediaFormat(mp4);
        recording.setStartTime(10);
        recording.setOrgId("org");
        recording.enableRetryStatus();
        recording.setPreprocessingStatus(ZVPConstants.ZVPPreprocessingStatus.PROCESSING_IN_PROGRESS);
        // The transcription file data survives parsing (bucket "bucket"), but the parsed
        // transcription status is still STATUS_NOT_AVAILABLE, so enabling transcription does not
        // set that status in the wire form.
        recording.enableTranscription(MediaFileMeta.createStratusMediaFileMeta("bucket", "t.txt"));

        // The recording travels as its toString text and is rebuilt by
        // MediaUtil.parseMediaRecording.
        MediaRecording parsed = MediaUtil.parseMediaRecording(recording.toString());
        assertEquals("rec-9", parsed.getRecordingId());
        assertEquals(10, parsed.getStartTime());
        assertEquals("org", parsed.getOrgId());
        assertTrue(parsed.isRetryStatus());
        assertEquals(ZVPConstants.ZVPPreprocessingStatus.PROCESSING_IN_PROGRESS, parsed.getPreprocessingStatus());
        assertEquals(ZVPConstants.ZVPTranscriptionStatus.STATUS_NOT_AVAILABLE, parsed.getTranscriptionStatus());
        assertEquals("bucket", parsed.getTranscriptMediaFileData().getBucketName());
        MediaFormat format = parsed.getMediaFormats().get(0);
        assertEquals(1280, format.getWidth());
        assertEquals(64000, format.getAudioBitRate());
        // File details are looked up first by container ("mp4") and then by storage type ("DFS").
        MediaFileMeta file = (MediaFileMeta) parsed.getFileDetail("mp4").get("DFS");
        assertEquals("rec.mp4", file.getFilePath());
        assertEquals(4096, file.getFileSize());
        assertEquals("blk", file.getDFSBlockId());
        assertEquals(1, file.getStorageScope());
        assertTrue(file.isDFSCompression());
        assertEquals(ZVPConstants.ZVPPostprocessingStatus.PROCESSING_DONE, file.getPostProcessingStatus());
        assertEquals("vod", file.getVODString());

        // The details object takes HttpDataWraper text of a Hashtable that maps the recording id
        // to that recording's own toString text.
        ZVPRecordingDetails details = new ZVPRecordingDetails(HttpDataWraper.getString(new Hashtable(Collections.singletonMap("rec-9", recording.toString()))));
        // Only one file meta was given, so the mp4 format lists the single storage type "DFS".
        assertEquals(Collections.singletonList("DFS"), details.getStorageTypeList("rec-9", details.getMediaRecording("rec-9").getMediaFormat("mp4")));
        assertEquals(ZVPConstants.ZVPPreprocessingStatus.PROCESSING_IN_PROGRESS, details.getPreprocessingStatus("rec-9"));
        // An unknown recording id reads as STATUS_NOT_AVAILABLE instead of failing.
        assertEquals(ZVPConstants.ZVPPreprocessingStatus.STATUS_NOT_AVAILABLE, details.getPreprocessingStatus("other"));
        MediaFormat listed = details.getMediaRecording("rec-9").getMediaFormats().get(0);
        assertEquals("rec.mp4", details.getStorageDetails("rec-9", listed, "DFS").getFilePath());
        // The call returns true, and the new status is read back through a separate
        // MediaFormat("mp4") that carries only the container. This shows a lookup finds the stored
        // full format by container.
        assertTrue(details.setPostprocessingStatus("rec-9", new MediaFormat("mp4"), "DFS", ZVPConstants.ZVPPostprocessingStatus.STORAGE_DONE));
        assertEquals(ZVPConstants.ZVPPostprocessingStatus.STORAGE_DONE, details.getStorageDetails("rec-9", new MediaFormat("mp4"), "DFS").getPostProcessingStatus());
        // what the recording lacks reads as not available, and the participant is no recording
        assertEquals(ZVPConstants.ZVPPostprocessingStatus.STATUS_NOT_AVAILABLE, details.getPostprocessingStatus("rec-9", new MediaFormat("webm"), "DFS"));
        assertEquals(ZVPConstants.ZVPPostprocessingStatus.STATUS_NOT_AVAILABLE, details.getPostprocessingStatus("rec-9", new MediaFormat("mp4"), "WFS"));
        // A format the recording lacks gives an empty storage-type list, not null.
        assertEquals(Collections.emptyList(), details.getStorageTypeList("rec-9", new MediaFormat("webm")));
        details.setParticipantId("p-1");
        assertEquals("p-1", details.getParticipantId());
        assertEquals(Collections.singletonList("rec-9"), details.getRecordingIdList());
        assertEquals(1, details.getMediaRecordingList().size());

        // A Stratus transcription meta converted to a Hashtable and back keeps its bucket, folder
        // and file name.
        MediaFileMeta stratus = MediaUtil.convertToMediaFileMeta(MediaUtil.convertToHashtable(MediaFileMeta.createStratusMediaFileMetaForTranscription("bucket", "folder", "t.txt")));
        assertEquals("bucket", stratus.getBucketName());
        assertEquals("t.txt", stratus.getFileName());
        assertEquals("folder", stratus.getFolderPath());

        CustomLayoutInfo layout = new CustomLayoutInfo(new Hashtable<>());
        layout.setStorageInfo(dfs);
        assertEquals("rec.mp4", layout.getStorageInfo().getFilePath());

        Hashtable<MediaFormat, MediaFileMeta> outputs = new Hashtable<>();
        // The output map is keyed by a format that carries only the MP3 container; its WFS meta's
        // folder "folder" is read back after parsing.
        outputs.put(new MediaFormat(MediaFormat.Container.Audio.MP3), MediaFileMeta.createWFSMediaFileMeta("st", "folder", "ent", "a.mp3"));
        MediaConverter converter = new MediaConverter("conv", "org", "svc", "ear", mp4, dfs, outputs);
        converter.setRetry(true);
        MediaConverter convBack = MediaUtil.parseMediaConverter(converter.toString());
        assertEquals("conv", convBack.getConversionId());
        assertTrue(convBack.isRetry());
        // Every constructor argument was supplied, so the parsed converter reports no missing
        // mandatory parameter.
        assertFalse(convBack.isMandatoryParamMissing());
        assertEquals("H264", convBack.getInputFormat().getVideoCodec());
        // There is a single output entry, so the first key of the output map is the MP3 format.
        MediaFormat outFormat = convBack.getOutputDetails().keySet().iterator().next();
        assertEquals("mp3", outFormat.getContainer());
        assertEquals("folder", convBack.getOutputDetails().get(outFormat).getFolderName());
        assertEquals("rec.mp4", convBack.getInputFile().getFilePath());

        // An input format with no files is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new MediaRecording("r", new MediaFormat("webm"), Collections.emptyList()));
        // Text that is not in wire form parses to null rather than throwing.
        assertNull(MediaUtil.parseMediaRecording("not wire text"));
    }
}
