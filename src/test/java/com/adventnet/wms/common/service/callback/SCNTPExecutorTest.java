/*
 * Checks SCNTPExecutor, a thread pool whose workers run ServiceCBManager.CBHandler tasks and can
 * be paused and resumed. Tasks block on a CountDownLatch so the test controls how many are
 * running, while counters and pool-size getters are polled with waitFor. The first test covers
 * growth, pausing, keep-alive shrinkage, drain, shutdown and argument checks. The second covers a
 * worker killed by an Error and pausing while workers are idle or busy.
 */
package com.adventnet.wms.common.service.callback;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SCNTPExecutorTest {

    /**
     * Wraps a lambda as the CBHandler type the executor runs.
     */
    static ServiceCBManager.CBHandler task(Runnable body) {
        return new ServiceCBManager.CBHandler() {
            public void run() {
                body.run();
            }
        };
    }

    @Test
    void runsPausesDrainsAndShutsDown() throws Exception {
        // The test treats 1 and 3 as core and maximum sizes and 200 ms as keep-alive: five blocked
        // tasks grow the pool to at most 3, and idling brings it back to 1.
        SCNTPExecutor executor = new SCNTPExecutor("cb", 1, 3, 200, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        executor.start();
        AtomicInteger done = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        // All five tasks wait on release for up to 5 s, so the workers stay busy and the surplus
        // tasks queue.
        for (int i = 0; i < 5; i++) {
            executor.execute(task(() -> {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                done.incrementAndGet();
            }));
        }
        // Fixed here and reused as the number of tasks that must finish before the pause takes
        // effect.
        int running = executor.getCurrentPoolSize();
        assertTrue(running >= 2 && running <= 3, "pool grows past its core size up to its maximum: " + running);

        // paused workers finish what they run and take nothing more
        waitFor(() -> executor.getActivePoolSize() == running);
        executor.pauseAsync();
        release.countDown();
        // Releasing the latch lets exactly the running tasks complete.
        waitFor(() -> done.get() == running);
        // The 300 ms wait gives a paused worker time to take a queued task; the count must stay at
        // running.
        Thread.sleep(300);
        assertEquals(running, done.get());
        executor.play();
        waitFor(() -> done.get() == 5);
        // non-core workers end after the keep-alive time
        waitFor(() -> executor.getCurrentPoolSize() == 1);

        // Four quick tasks; drain must return true after running all of them, giving 5 + 4 = 9 in
        // total.
        for (int i = 0; i < 4; i++) {
            executor.execute(task(done::incrementAndGet));
        }
        assertTrue(executor.drain());
        assertEquals(9, done.get());
        // Here shutdown gives false, and drain gives false once the executor is shut down.
        assertFalse(executor.shutdown());
        assertFalse(executor.drain());

        // A first size larger than the second is rejected.
        assertThrows(IllegalArgumentException.class, () -> executor.setPoolSize(3, 2));
        // A null task is refused with NullPointerException.
        assertThrows(NullPointerException.class, () -> executor.execute(null));
    }

    @Test
    void errorPauseOfIdleWorkersAndShutdownWhilePaused() throws Exception {
        // At most 2 workers here, with a 200 ms keep-alive.
        SCNTPExecutor executor = new SCNTPExecutor("cb-error", 1, 2, 200, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        executor.start();
        AtomicInteger done = new AtomicInteger();
        // a worker ended by an Error leaves room for another
        executor.execute(task(() -> {
            throw new Error("test error");
        }));
        // The Error ends the only worker and the pool size drops to 0, so the next task must start
        // a new one.
        waitFor(() -> executor.getCurrentPoolSize() == 0);
        executor.execute(task(done::incrementAndGet));
        waitFor(() -> done.get() == 1);

        // paused while the worker waits for work: a new task waits for play
        executor.pauseAsync();
        // Submitted while paused; after 300 ms it still must not have run.
        executor.execute(task(done::incrementAndGet));
        Thread.sleep(300);
        assertEquals(1, done.get());
        executor.play();
        waitFor(() -> done.get() == 2);

        // a shutdown while the worker waits in the pause ends the worker
        CountDownLatch release = new CountDownLatch(1);
        executor.execute(task(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }));
        // Waits until the worker is inside the blocking task before pausing.
        waitFor(() -> executor.getActivePoolSize() == 1);
        executor.pauseAsync();
        release.countDown();
        // Active drops to 0 when the task ends; the worker then waits in the pause instead of
        // taking work.
        waitFor(() -> executor.getActivePoolSize() == 0);
        Thread.sleep(100);
        // Unlike the earlier call, shutdown returns true here, and the paused worker then ends,
        // bringing the pool size to 0.
        assertTrue(executor.shutdown());
        waitFor(() -> executor.getCurrentPoolSize() == 0);
    }

    /**
     * Polls every 20 ms for up to 5 s, then asserts the condition once more so a timeout fails the
     * test instead of passing silently.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
