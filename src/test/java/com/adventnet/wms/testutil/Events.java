package com.adventnet.wms.testutil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Events a listener saw, in order, with a bounded wait for the next one of a name.
 */
public class Events {

    public final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

    public void add(String name, Object value) {
        queue.add(new Object[]{name, value});
    }

    /** Waits up to the given seconds for the event, skipping others; returns its value. */
    public Object await(String name, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            Object[] event = queue.poll(left, TimeUnit.MILLISECONDS);
            if (event != null && event[0].equals(name)) {
                return event[1];
            }
        }
        fail("no " + name + " within " + seconds + "s");
        return null;
    }
}
