/*
 * Builds a conference layout with default and spotlight-specific settings. It prints the layout as
 * JSON, parses it back and prints it again. The checks cover values that must come through
 * unchanged and container and JSON input that must be rejected.
 */
package com.adventnet.wms.common.zvp;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConferenceLayoutTest {

    @Test
    void buildPrintParseAndPrintAgain() throws Exception {
        Layout two = new Layout();
        // The four numbers come back in the same order from getVideoContainerOptions.
        two.setVideoContainerOptions("1", 480, 540, 0, 0);
        two.setVideoContainerOptions("2", 480, 540, 480, 0);
        two.setScreenShareContainerOptions(960, 540, 0, 0);
        // The path without a mode sets the default; the one with SPOTLIGHT sets that mode's value.
        // The spotlight layout is stored for key 2.
        ConferenceLayoutInfo info = new ConferenceLayoutInfoBuilder()
                .setOutputWidth(960).setOutputHeight(540)
                .setNameTagFontSize(12).setNameTagPaddingSize(4)
                .setVideoMuteIconSize(20, 21).setAudioMuteIconSize(22, 23)
                .setFontFamily("Lato").setBackGroundImagePath("bg.png")
                .setBackGroundImagePath(ZVPConferenceMode.SPOTLIGHT, "spot.png")
                .setOutputWidth(ZVPConferenceMode.SPOTLIGHT, 1280)
                .setLayout(ZVPConferenceMode.SPOTLIGHT, 2, two)
                .build();

        String json = info.toJSONString();
        ConferenceLayoutInfo parsed = ConferenceLayoutInfo.parse(json);
        // similar compares JSON by content, so key order in the two prints does not matter.
        assertTrue(new JSONObject(json).similar(new JSONObject(parsed.toJSONString())));
        assertEquals(22, parsed.getAudioMuteIconWidth());
        assertEquals(1280, parsed.getOutputWidth(ZVPConferenceMode.SPOTLIGHT));
        // the mode sets only its width: its height is the default one
        assertEquals(540, parsed.getOutputHeight(ZVPConferenceMode.SPOTLIGHT));
        assertEquals("spot.png", parsed.getBackGroundImagePath(ZVPConferenceMode.SPOTLIGHT));
        assertArrayEquals(new int[]{480, 540, 480, 0}, parsed.getLayout(ZVPConferenceMode.SPOTLIGHT, 2).getVideoContainerOptions(2));
        assertArrayEquals(new int[]{960, 540, 0, 0}, parsed.getLayout(ZVPConferenceMode.SPOTLIGHT, 2).getScreenShareContainerOptions());
    }

    @Test
    void rejectsBadContainersAndBadJson() {
        // A zero width is rejected.
        assertThrows(ZVPException.class, () -> new Layout().setVideoContainerOptions("1", 0, 10, 0, 0));
        // A negative value is rejected as well.
        assertThrows(ZVPException.class, () -> new Layout().setContentContainerOptions(10, 10, -1, 0));
        // An empty layouts object is not accepted by parse.
        assertThrows(ZVPException.class, () -> ConferenceLayoutInfo.parse("{\"layouts\":{}}"));
    }
}
