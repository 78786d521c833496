/*
 * Checks RangeCounter's count, min, max, total and percentiles, its Hashtable wire form, the
 * form's round trip through HttpDataWraper's string encoding, and merging. The second test feeds
 * two counters and a third counter that gets both inputs. Merge and parse must then give the same
 * percentiles as the counter that was fed directly.
 */
package com.adventnet.wms.common.counters;

import com.adventnet.wms.common.HttpDataWraper;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import static org.junit.jupiter.api.Assertions.*;

class RangeCounterTest {

    @Test
    void countsPercentilesWireFormAndMerge() {
        // Range 10 to 1000 with the high-precision flag set; the two-argument form must produce
        // the same percentiles.
        RangeCounter counter = new RangeCounter(10, 1000, true);
        RangeCounter byDefault = new RangeCounter(10, 1000);
        // Adds 10, 20, ..., 1000: 100 values whose sum is 10 × 5050 = 50500.
        for (long v = 1; v <= 100; v++) {
            counter.add(v * 10);
            byDefault.add(v * 10);
        }
        // high precision is on by default, over the same range
        assertEquals(counter.getPercentageRange(), byDefault.getPercentageRange());
        assertEquals(100, counter.count());
        assertEquals(1000, counter.maxValue());
        assertEquals(10, counter.minValue());
        assertEquals(50500, counter.totalValue());

        LinkedHashMap<Double, Long> percent = counter.getPercentageRange();
        // Of the sorted values, 500 is the 50th and 510 the 51st; the counter must report 510 for
        // the 50% point.
        assertEquals(510L, percent.get(50d));
        assertEquals(910L, percent.get(90d));
        assertEquals(1000L, percent.get(100d));

        // The hash goes to HttpDataWraper's string form and back before parsing.
        Hashtable wire = (Hashtable) HttpDataWraper.getObject(HttpDataWraper.getString(counter.getHash()));
        RangeCounter parsed = RangeCounter.parse(wire);
        assertNotNull(parsed);
        assertEquals(100, parsed.count());
        assertEquals(counter.getSpread(), parsed.getSpread());

        // Merging the same wire form again doubles the count to 200, and the spread's per-range
        // counts must add up to the same 200.
        assertTrue(parsed.merge(wire));
        assertEquals(200, parsed.count());
        long total = 0;
        for (Object range : parsed.getSpread()) {
            total += (Long) ((Hashtable) range).get("count");
        }
        assertEquals(200, total);

        // These arguments must collapse the whole spread into a single range carrying all 200
        // counts.
        ArrayList grouped = parsed.getSpread(1, 1000, 1000);
        assertEquals(1, grouped.size());
        assertEquals(200L, ((Hashtable) grouped.get(0)).get("count"));
        // An empty table is not a counter: parse gives null and merge reports false.
        assertNull(RangeCounter.parse(new Hashtable()));
        assertFalse(parsed.merge(new Hashtable()));
    }

    @Test
    void mergeAndParseCarryTheHighPrecisionBuckets() {
        RangeCounter a = new RangeCounter(1, 5000, true);
        RangeCounter b = new RangeCounter(1, 5000, true);
        RangeCounter all = new RangeCounter(1, 5000, true);
        // The inputs step unevenly and overlap in range (3, 10, 17, ... up to 2345 and 8, 19, 30,
        // ... up to 3210), so both fall into many of the same buckets.
        for (long v = 3; v <= 2345; v += 7) {
            a.add(v);
            all.add(v);
        }
        for (long v = 8; v <= 3210; v += 11) {
            b.add(v);
            all.add(v);
        }
        assertTrue(a.merge(b.getHash()));
        assertEquals(all.getPercentageRange(), a.getPercentageRange());
        // Parsing a counter's own hash must keep its percentiles unchanged.
        assertEquals(all.getPercentageRange(), RangeCounter.parse(all.getHash()).getPercentageRange());
    }
}
