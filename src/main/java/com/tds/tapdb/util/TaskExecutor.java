/*
 * Runs work off the calling thread in two ways. submit and submitWithTimeout hand tasks to one
 * shared executor, built with one core thread, one maximum thread and an unbounded queue.
 * runAndWait instead starts fresh threads for each call, limits how long it waits for the task,
 * and then wakes every thread waiting on a given lock.
 */
package com.tds.tapdb.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.tds.tapdb.util.concurrent.TimeoutThreadPoolExecutor;

public final class TaskExecutor {

    private static final TimeoutThreadPoolExecutor EXECUTOR;

    static {
        // With both pool sizes 1 and an unbounded queue, extra tasks wait in the queue instead of
        // starting more threads.
        EXECUTOR = new TimeoutThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        EXECUTOR.allowsCoreThreadTimeOut();
    }

    public static <T> Future<T> submitWithTimeout(Callable<T> callable, long timeout, TimeUnit timeUnit) {
        return EXECUTOR.submitWithTimeout(callable, timeout, timeUnit);
    }

    public static void submit(Runnable runnable) {
        EXECUTOR.submit(runnable);
    }

    /**
     * 在后台线程执行任务，完成或超时后唤醒在 lock 上等待的线程
     */
    public static void runAndWait(final Runnable runnable, final Object lock, final int timeout) {

        if (runnable == null) {
            return;
        }

        // The outer thread waits so the caller does not block. The inner thread runs the task so
        // the wait can end at the timeout.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FutureTask<Object> future = new FutureTask<>(new Callable<Object>() {
                    @Override
                    public Object call() {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                });

                new Thread(future).start();

                try {
                    // Timeout is in milliseconds, and 0 or less means 3000. For example, a timeout
                    // of 500 waits at most 500 ms.
                    future.get(timeout > 0 ? timeout : 3000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // cancel(true) interrupts the inner thread. The runnable keeps going unless it
                    // reacts to interruption.
                    future.cancel(true);
                }

                // The notify comes after completion or timeout. Only threads already in
                // lock.wait() at that moment are woken.
                if (lock != null) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }

        }).start();
    }
}
