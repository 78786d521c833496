package com.adventnet.wms.testutil;

import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;

/**
 * Sets the NIO client up once, as a caller does: a default selector pool and the data processor threads.
 */
public class NioSetup {

    public static synchronized void initClient() throws Exception {
        // A missing default pool means no set-up yet; the lock keeps tests run in parallel from
        // doing it twice.
        if (SelectorPoolFactory.getInstance(-1) == null) {
            SelectorPoolFactory.initDefaultPool(2);
            NIONetDataProcessor.initialize(2, 4);
        }
    }
}
