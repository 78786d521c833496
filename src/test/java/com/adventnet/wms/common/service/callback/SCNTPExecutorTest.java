package com.adventnet.wms.common.service.callback;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SCNTPExecutorTest {

    static ServiceCBManager.CBHandler task(Runnable body) {
        return new ServiceCBManager.CBHandler() {
            public void run() {
                body.run();
            }
        };
    }

    @Test
    void runsPausesDrainsAndShutsDown() throws Exception {
        SCNTPExecutor executor = new SCNTPExecutor("cb", 1, 3, 200, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        executor.start();
        AtomicInteger done = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) {
            executor.execute(task(() -> {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                done.incrementAndGet();
            }));
        }
        int running = executor.getCurrentPoolSize();
        assertTrue(running >= 2 && running <= 3, "pool grows past its core size up to its maximum: " + running);

        // paused workers finish what they run and take nothing more
        waitFor(() -> executor.getActivePoolSize() == running);
        executor.pauseAsync();
        release.countDown();
        waitFor(() -> done.get() == running);
        Thread.sleep(300);
        assertEquals(running, done.get());
        executor.play();
        waitFor(() -> done.get() == 5);
        // non-core workers end after the keep-alive time
        waitFor(() -> executor.getCurrentPoolSize() == 1);

        for (int i = 0; i < 4; i++) {
            executor.execute(task(done::incrementAndGet));
        }
        assertTrue(executor.drain());
        assertEquals(9, done.get());
        assertFalse(executor.shutdown());
        assertFalse(executor.drain());

        assertThrows(IllegalArgumentException.class, () -> executor.setPoolSize(3, 2));
        assertThrows(NullPointerException.class, () -> executor.execute(null));
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
