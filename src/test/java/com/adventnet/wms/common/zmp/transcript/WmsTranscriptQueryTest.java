/*
 * Builds transcript queries, prints them and parses them back for a given chat id, and checks
 * which queries are rejected.
 */
package com.adventnet.wms.common.zmp.transcript;

import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

class WmsTranscriptQueryTest {

    @Test
    void buildPrintAndRebuild() {
        WmsTranscriptQuery query = new WmsTranscriptQuery.Builder("CT_1")
                .setOperationUser("42")
                .setMsguids(Collections.singleton("m1"))
                .setFromTime(100L)
                .setLinesLimit(-1)
                .setPartial(true)
                .build();
        // The id is given in lower case but still matches "CT_1", and getChid returns it as
        // passed.
        WmsTranscriptQuery back = new WmsTranscriptQuery("ct_1", query.toString());
        assertEquals("42", back.getOperationalUser());
        // A one-element set of message ids prints back as the bare "m1".
        assertEquals("m1", back.getMsguids());
        assertEquals("100", back.getFromTime());
        assertEquals("-1", back.getLinesLimit());
        assertEquals("true", back.getPartial());
        // A time that was never set reads back as null.
        assertNull(back.getToTime());
        assertEquals("ct_1", back.getChid());
    }

    @Test
    void rejectsOtherChatsAndBadQueries() {
        String text = new WmsTranscriptQuery.Builder("CT_1").setToTime(5L).build().toString();
        assertThrows(IllegalArgumentException.class, () -> new WmsTranscriptQuery("CT_2", text));
        assertThrows(IllegalArgumentException.class, () -> new WmsTranscriptQuery("CT_1", "not a query"));
        // A builder with nothing set fails with IllegalStateException at build.
        assertThrows(IllegalStateException.class, () -> new WmsTranscriptQuery.Builder("CT_1").build());
        // A -1 lines limit with no time set is rejected, though it is accepted alongside a
        // from-time in the query above.
        assertThrows(IllegalArgumentException.class, () -> new WmsTranscriptQuery.Builder("CT_1").setLinesLimit(-1).build());
    }
}
