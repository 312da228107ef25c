/*
 * Plain JUnit checks of TaskExecutor's static helpers: submit runs work on a pool thread,
 * submitWithTimeout returns prompt results and interrupts and cancels late tasks, and runAndWait
 * notifies a lock when the task ends or its timeout passes.
 */
package com.tds.tapdb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class TaskExecutorTest {

    @Test
    public void submitRunsOnAnotherThread() throws Exception {
        AtomicReference<Thread> ran = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.submit(() -> {
            ran.set(Thread.currentThread());
            done.countDown();
        });
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // The task ran off the test thread.
        assertNotSame(Thread.currentThread(), ran.get());
    }

    @Test
    public void submitWithTimeoutReturnsInTimeAndCancelsLateTasks() throws Exception {
        assertEquals("done", TaskExecutor.submitWithTimeout(() -> "done", 1, TimeUnit.SECONDS).get(2, TimeUnit.SECONDS));

        CountDownLatch interrupted = new CountDownLatch(1);
        Future<String> late = TaskExecutor.submitWithTimeout(() -> {
            try {
                // Sleeps far past the 100 ms timeout so only an interrupt can end it early.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
            return "late";
        }, 100, TimeUnit.MILLISECONDS);
        assertTrue(interrupted.await(2, TimeUnit.SECONDS));
        // The future counts as cancelled even though the callable went on to return "late".
        assertTrue(late.isCancelled());
        // The pool still takes work after a cancelled task.
        assertEquals("next", TaskExecutor.submitWithTimeout(() -> "next", 1, TimeUnit.SECONDS).get(2, TimeUnit.SECONDS));
    }

    @Test
    public void runAndWaitWakesTheLockOnEndAndOnTimeout() throws Exception {
        Object lock = new Object();
        CountDownLatch finished = new CountDownLatch(1);
        // runAndWait must return at once: it runs on the thread holding the lock, and its
        // notifyAll can only land after lock.wait releases it.
        assertTrue(waitOn(lock, () -> TaskExecutor.runAndWait(finished::countDown, lock, 1000)));
        assertEquals(0, finished.getCount());

        CountDownLatch release = new CountDownLatch(1);
        long start = System.nanoTime();
        // The task blocks for up to 5 s, so only the 100 ms timeout can wake the lock in time.
        assertTrue(waitOn(lock, () -> TaskExecutor.runAndWait(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }, lock, 100)));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
        // Frees the still-blocked task's thread.
        release.countDown();

        long before = System.nanoTime();
        // A null task returns within 50 ms.
        TaskExecutor.runAndWait(null, lock, 100);
        assertTrue(System.nanoTime() - before < TimeUnit.MILLISECONDS.toNanos(50));
    }

    /** Starts the call while holding the lock, so its notifyAll can't come before the wait. */
    private static boolean waitOn(Object lock, Runnable call) throws InterruptedException {
        synchronized (lock) {
            call.run();
            long deadline = System.currentTimeMillis() + 2000;
            lock.wait(2000);
            // False when the 2 s wait ran out without a notify.
            return System.currentTimeMillis() < deadline;
        }
    }
}
