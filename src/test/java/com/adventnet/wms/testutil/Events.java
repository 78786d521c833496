package com.adventnet.wms.testutil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Events a listener saw, with a bounded wait for the first one of a name not yet taken.
 */
public class Events {

    /**
     * Name and value pairs, in the order they were added.
     */
    private final List<Object[]> events = new ArrayList<>();

    public synchronized void add(String name, Object value) {
        events.add(new Object[]{name, value});
        notifyAll();
    }

    /** Waits up to the given seconds for an event of the name, takes it and returns its value. */
    public synchronized Object await(String name, int seconds) throws InterruptedException {
        // The long multiplication keeps a large number of seconds from overflowing an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            for (Iterator<Object[]> it = events.iterator(); it.hasNext(); ) {
                Object[] event = it.next();
                if (event[0].equals(name)) {
                    // Taken out, so the next wait for the same name returns the next event of that
                    // name.
                    it.remove();
                    return event[1];
                }
            }
            long left = end - System.currentTimeMillis();
            // Checked before waiting, since wait(0) would block with no limit.
            if (left <= 0) {
                fail("no " + name + " within " + seconds + "s");
            }
            // Releases the lock so add() can run, then rescans, which also covers spurious
            // wakeups.
            wait(left);
        }
    }
}
