/*
 * Stand-in for WString of the com.zoho.wms util library, which can't be had: a WDS (V2) string, written
 * as its UTF-8 bytes.
 */
package com.zoho.wms.util.v1.wds;

import com.zoho.wms.util.v1.bbpool.MemPoolAllocator;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;

import java.nio.charset.StandardCharsets;

public class WString extends BBDataStructure {

    private final String value;

    public WString(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }

    public WByteBuffer getByteBuff(MemPoolAllocator pool) {
        return pool.allocate(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return value;
    }
}
