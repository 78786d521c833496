package com.adventnet.wms.common;

import com.adventnet.wms.nioclient.util.NIOBase64;

/**
 * Standard Base64 encoding of bytes; encodeByte comes from NIOBase64.
 */
public class Base64 extends NIOBase64 {
}
