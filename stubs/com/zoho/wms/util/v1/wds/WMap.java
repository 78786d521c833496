/*
 * Stand-in for WMap of the com.zoho.wms util library, which can't be had: a WDS (V2) map of names to
 * values, written in the library's wire form (HttpDataWraper) of a Hashtable.
 */
package com.zoho.wms.util.v1.wds;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.util.v1.bbpool.MemPoolAllocator;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class WMap extends BBDataStructure {

    private final Hashtable<String, Object> map;

    public WMap() {
        this(new Hashtable<>());
    }

    public WMap(Hashtable<String, Object> map) {
        this.map = map;
    }

    /** Reads a map written by getByteBuff. */
    public static WMap parse(WByteBuffer data) {
        Object table = HttpDataWraper.getObject(data.toString());
        return new WMap(table instanceof Hashtable ? (Hashtable<String, Object>) table : new Hashtable<>());
    }

    public void put(String key, Object value) {
        map.put(key, value instanceof WString ? ((WString) value).getString() : value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public Hashtable<String, Object> getTable() {
        return map;
    }

    public WByteBuffer getByteBuff(MemPoolAllocator pool) {
        return pool.allocate(HttpDataWraper.getString(map).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
