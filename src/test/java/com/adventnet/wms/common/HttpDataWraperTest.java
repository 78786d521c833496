package com.adventnet.wms.common;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class HttpDataWraperTest {

    @Test
    void nestedValuesComeBackWithTheirTypes() {
        Hashtable inner = new Hashtable();
        inner.put("n", 7);
        inner.put("big", 1L << 40);
        inner.put("flag", Boolean.TRUE);
        Hashtable key = new Hashtable();
        key.put("k", "v");
        Hashtable ht = new Hashtable();
        ht.put("text", "a \"quoted\", {odd} [text]:\\ with\r\nlines\tand \u0001");
        ht.put("list", new ArrayList(Arrays.asList("x", 1, 2L, false, new ArrayList(), null)));
        ht.put("inner", inner);
        ht.put(key, "hashtable key");
        ht.put(5, "int key");
        ht.put("empty", new Hashtable());

        String wire = HttpDataWraper.getString(ht);
        assertFalse(wire.contains("\n") || wire.contains("\r"));
        Hashtable back = (Hashtable) HttpDataWraper.getObject(wire);
        assertEquals(ht, back);
        assertEquals(Long.class, ((Hashtable) back.get("inner")).get("big").getClass());
        assertEquals(Integer.class, ((Hashtable) back.get("inner")).get("n").getClass());
        assertEquals(Long.class, ((ArrayList) back.get("list")).get(2).getClass());
        assertEquals(ht.hashCode(), back.hashCode());
    }

    @Test
    void stringsAndOtherObjectsAndBadText() {
        assertEquals("as is", HttpDataWraper.getString("as is"));
        // another class: its toString() at the top level, a String inside
        assertEquals("1.5", HttpDataWraper.getString(1.5d));
        assertEquals(Arrays.asList("1.5"), HttpDataWraper.getObject(HttpDataWraper.getString(new ArrayList(Arrays.asList(1.5d)))));
        assertEquals(42L, HttpDataWraper.getObject(HttpDataWraper.getString(42L)));
        for (String bad : new String[]{"plain text", "{\"a\":1", "[1,2]x", "{\"a\"1}", "\"\\q\"", "", "-"}) {
            assertNull(HttpDataWraper.getObject(bad), bad);
        }
        assertNull(HttpDataWraper.getObject(null));
    }
}
