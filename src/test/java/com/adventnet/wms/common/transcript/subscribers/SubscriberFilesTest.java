/*
 * Writes subscriber records to a file, reads them back, changes their mute, archive and active
 * state, and counts them again after reopening. Each record pairs a SubscriberHeader built from a
 * detail table with the table's serialized bytes. The writer is closed before any reader opens the
 * file. SubscriberFileApi works on the same path, and a later writer goes on from the counts
 * already in the file. A second test checks that BloomFilter survives a round trip through its
 * text form.
 */
package com.adventnet.wms.common.transcript.subscribers;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.transcript.subscribers.internal.BloomFilter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class SubscriberFilesTest {

    /**
     * The header is built from the table first and the table is serialized afterwards, so the body
     * holds whatever that call left in it.
     */
    static Subscriber subscriber(String wmsid, String extra) {
        Hashtable details = new Hashtable();
        details.put(SubscriberConstant.WMSID, wmsid);
        details.put("isguest", "true");
        details.put("mutedtilltime", -1L);
        details.put("note", extra);
        SubscriberHeader header = SubscriberHeader.createHeaderAndRemoveFromTable(details);
        return new Subscriber(header, ByteBuffer.wrap(HttpDataWraper.getString(details).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void writeFindMuteArchiveAndDeactivate(@TempDir File dir) throws Exception {
        String path = new File(dir, "subscribers").getPath();
        SubscriberFileWriter writer = new SubscriberFileWriter(path, 1024, 2);
        String big = String.join("", Collections.nCopies(2000, "x"));
        // The 2000-character note makes u2's record larger than 1024, the size passed to the
        // writer.
        writer.writeSubscriber(Arrays.asList(subscriber("u1", "a"), subscriber("u2", big), subscriber("u3", "c")), 0);
        writer.close();

        SubscriberFileReader reader = new SubscriberFileReader(path);
        assertEquals(3, reader.getActiveSubscriberCount());
        Subscriber found = reader.getLatestSubscriber("u2");
        assertEquals("u2", found.getWmsid());
        assertTrue(found.getHeader().isGuest());
        // u2's stored data length exceeds 1024, so the lookup above had to return a record longer
        // than that size.
        assertTrue(found.getHeader().getDataLength() > 1024);
        // An id never written gives null, not an exception.
        assertNull(reader.getLatestSubscriber("nobody"));
        reader.close();

        SubscriberFileApi api = new SubscriberFileApi();
        api.initialize(Collections.singletonList(path));
        long now = System.currentTimeMillis();
        api.muteSubscriber("u1", now + 60000);
        api.archiveSubscriber("u3", now + 60000);
        assertTrue(api.getLatestSubscriberEntry("u1").isMuted());
        assertTrue(api.getLatestSubscriberEntry("u3").isArchived());
        assertFalse(api.getLatestSubscriberEntry("u2").isMuted());
        api.unmuteSubscriber("u1");
        api.unarchiveSubscriber("u3");
        assertFalse(api.getLatestSubscriberEntry("u1").isMuted());
        assertFalse(api.getLatestSubscriberEntry("u3").isArchived());
        // A mute time of 0 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> api.muteSubscriber("u1", 0));

        Thread.sleep(5);
        // The first call marks one record inactive. A second call for the same id finds nothing
        // active and returns 0.
        assertEquals(1, api.markSubscriberAsInactive(new Unsubscriber("u2")));
        assertEquals(0, api.markSubscriberAsInactive(new Unsubscriber("u2")));
        assertFalse(api.getLatestSubscriberEntry("u2").isActive());
        api.close();

        SubscriberFileReader after = new SubscriberFileReader(path);
        // Reopened from disk, u1 and u3 count as active and u2 as inactive.
        assertEquals(2, after.getActiveSubscriberCount());
        assertEquals(1, after.getInActiveSubscriberCount());
        after.close();

        // a writer on the existing file goes on from its counts
        SubscriberFileWriter again = new SubscriberFileWriter(path);
        again.writeSubscriber(new Subscriber("u4"));
        // The new writer's filter knows u4 right after the write.
        assertTrue(again.mightContain("u4"));
        again.close();
        // The active count goes from 2 to 3, so the reopened writer added to the stored counts.
        assertEquals(3, new SubscriberFileReader(path).getActiveSubscriberCount());
    }

    @Test
    void bloomFilterKeepsItsMembersThroughItsText() throws Exception {
        BloomFilter filter = new BloomFilter(512, 3);
        filter.add("alpha");
        // The copy is rebuilt from toString with the same 3 passed again.
        BloomFilter copy = new BloomFilter(filter.toString(), 3);
        assertTrue(copy.mightContain("alpha"));
        // This relies on "beta" not being a false positive for this 512-sized filter.
        assertFalse(copy.mightContain("beta"));
        // A second argument larger than the first, 11 over 10, is rejected.
        assertThrows(IllegalArgumentException.class, () -> new BloomFilter(10, 11));
        BloomFilter tiny = new BloomFilter(2, 1);
        tiny.add("a");
        tiny.add("b");
        // A filter built with 2 and 1 takes two adds and throws on the third.
        assertThrows(Exception.class, () -> tiny.add("c"));
    }
}
