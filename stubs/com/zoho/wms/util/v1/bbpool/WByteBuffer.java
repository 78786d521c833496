/*
 * Stand-in for WByteBuffer of the com.zoho.wms util library, which can't be had: the byte buffer of the
 * WDS (V2) forms, here a plain array with its readable bytes.
 */
package com.zoho.wms.util.v1.bbpool;

import java.nio.charset.StandardCharsets;

public class WByteBuffer {

    private final byte[] data;

    public WByteBuffer(byte[] data) {
        this.data = data;
    }

    public static WByteBuffer wrap(byte[] data) {
        return new WByteBuffer(data);
    }

    public int readableBytes() {
        return data.length;
    }

    public byte[] array() {
        return data;
    }

    /** The bytes as UTF-8 text. */
    @Override
    public String toString() {
        return new String(data, StandardCharsets.UTF_8);
    }
}
