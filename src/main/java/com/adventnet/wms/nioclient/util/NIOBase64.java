package com.adventnet.wms.nioclient.util;

/**
 * Standard Base64 encoding of bytes.
 */
public class NIOBase64 {

    public static String encodeByte(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
