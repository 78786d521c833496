/*
 * Keeps a static pool of started NioSelector threads and spreads new connections across them
 * round-robin. initialize must run first: it creates maxselectors selectors, each started with the
 * given select timeout (100 by default). Every connect overload fills in defaults (send buffer
 * size -1, connect timeout 20 seconds) and calls the five-argument version. That version binds the
 * assembler to the chosen selector before connecting, and rethrows any failure as NIOException,
 * including a call made before initialize.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.exception.NIOException;

public class NioSelectorFactory {
    private static NioSelector[] selectors = null;
    private static int maxselectors = 0;
    private static int scnt = 0;
    private static int selecttimeout = 100;
    private static int connecttimeout = 20*1000;

    public static boolean initialize(int maxselectors) {
        return initialize(maxselectors, selecttimeout);
    }

    public static boolean initialize(int maxselectors, int selecttimeout) {
        try {
            selectors = new NioSelector[maxselectors];
            for(int i=0;i<selectors.length;i++) {
                NioSelector sel = new NioSelector(selecttimeout);
                sel.start();
                selectors[i] = sel;
            }
            NioSelectorFactory.maxselectors = maxselectors;
            return true;
        }
        catch(Exception ex) {
            return false;
        }
    }

    public static void connect(String host, int port, PacketAssembler pasm) throws NIOException {
        connect(host, port, pasm, -1, connecttimeout);
    }

    public static void connect(String host, int port, PacketAssembler pasm, long connecttimeout) throws NIOException {
        connect(host, port, pasm, -1, connecttimeout);
    }

    public static void connect(String host, int port, PacketAssembler pasm, int sendbuffersize) throws NIOException {
        connect(host, port, pasm, sendbuffersize, connecttimeout);
    }

    public static void connect(String host, int port, PacketAssembler pasm, int sendbuffersize, long connecttimeout) throws NIOException {
        try {
            NioSelector sel = getSelector();
            pasm.setSelector(sel);
            sel.connect(host, port, pasm, sendbuffersize, connecttimeout);
        }
        catch(Exception e) {
            throw new NIOException("Exception while trying to connect to host "+host+" : " +e);
        }
    }

    private static NioSelector getSelector() {
        try {
            // The counter cycles through the pool: with 3 selectors it yields indexes 0, 1, 2,
            // then wraps to 0. If indexing or the modulo throws, the first selector is used and
            // the counter resets.
            NioSelector selector = selectors[scnt++];
            scnt = scnt % maxselectors;
            return selector;
        }
        catch(Exception ex) {
            NioSelector selector = selectors[0];
            scnt = 0;
            return selector;
        }
    }
}
