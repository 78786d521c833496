/*
 * Integer codes telling the NIO TCP client whether a connection is plain, TLS or SSL.
 */
package com.adventnet.wms.nioclient.util;

public class NIOConstants {
    public static final int NIOTCP_CONNECTION_PLAIN = 0;
    public static final int NIOTCP_CONNECTION_TLS = 1;
    public static final int NIOTCP_CONNECTION_SSL = 2;
}
