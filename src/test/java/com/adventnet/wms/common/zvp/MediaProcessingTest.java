/*
 * Builds a media-processing request with one input and two outputs and checks what comes back. The
 * request's string form is read both as a request and as a response. Outputs are looked up by key,
 * and the last checks cover rejected outputs.
 */
package com.adventnet.wms.common.zvp;

import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessing;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingConstants;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingResponse;
import org.junit.jupiter.api.Test;

import java.util.Hashtable;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MediaProcessingTest {

    @Test
    void requestWithInputAndTwoOutputsReadBackAsResponse() throws Exception {
        ZVPMediaProcessing request = new ZVPMediaProcessing("mp-1", ZVPMediaProcessingConstants.MODULE_FILE_CONVERSION.getValue());
        request.setJobType(3);
        // The storage name "store-a" is read back as input storage data.
        request.addMediaProcessingInput("webm", "2048", 1, 9, "store-a");
        request.addMediaProcessingOutput(new ZVPMediaFormat("mp4", "AAC", "H264", "720p"), "main", "stream");
        // With null key and type, this output is listed under its format name "mp3".
        request.addMediaProcessingOutput(new ZVPMediaFormat("mp3"), null, null);
        // The key bundle set here is read back under the "main" output's storage data.
        request.setOutputELEKeyBundle(new Hashtable<>(java.util.Map.of("k", "v")));

        ZVPMediaProcessing copy = ZVPMediaProcessing.convertToMediaProcessing(request.toString());
        assertEquals("mp-1", copy.getMediaProcessingId());
        assertEquals(3, copy.getJobType());
        assertEquals("v", ((Hashtable) copy.getOutputStorageData("main").get(ZVPMediaProcessingConstants.ELE_BUNDLE.getValue())).get("k"));
        assertEquals("store-a", copy.getInputStorageData().get(ZVPMediaProcessingConstants.STORAGE_NAME.getValue()));

        // The same request text is parsed as a response, which exposes output keys, types and
        // formats.
        ZVPMediaProcessingResponse response = ZVPMediaProcessingResponse.convertToMediaProcessingResponse(request.toString());
        assertEquals("mp-1", response.getMediaProcessingId());
        Set keys = response.getOutputKeySet();
        assertEquals(Set.of("main", "mp3"), keys);
        assertEquals("stream", response.getOutputType("main"));
        assertEquals("mp4", response.getOutputFileFormat("main"));
        assertNull(response.getOutputStatus("none"));
        // An unknown output key gives a null status and error code -1.
        assertEquals(-1, response.getOutputErrorCode("none"));
        assertThrows(ZVPException.class, () -> request.addOutputRecordingQuality(30));
        // A format with a null name and zero sizes is rejected.
        assertThrows(ZVPException.class, () -> request.addMediaProcessingOutput(new ZVPMediaFormat(null, null, null, 0, 0, 0, 0), "bad", "stream"));
    }
}
