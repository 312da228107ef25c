/*
 * Adds timed submission to a plain thread pool: the task goes to the pool, and a shared scheduler
 * calls cancel(true) on its Future once the timeout passes, interrupting it if it is still
 * running.
 */
package com.tds.tapdb.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor whose submitWithTimeout cancels, with an interrupt, a task that has not
 * finished when its timeout passes.
 */
public class TimeoutThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * One daemon thread serves every instance and is never shut down; as a daemon it doesn't keep
     * the JVM alive.
     */
    private static final ScheduledExecutorService CANCELLER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TimeoutThreadPoolExecutor-canceller");
            thread.setDaemon(true);
            return thread;
        }
    });

    public TimeoutThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public <T> Future<T> submitWithTimeout(Callable<T> callable, long timeout, TimeUnit timeUnit) {
        final Future<T> future = submit(callable);
        // The timeout counts from submission, so time spent waiting in the queue uses it up; a
        // task still queued at that point never runs.
        CANCELLER.schedule(new Runnable() {
            @Override
            public void run() {
                // Does nothing to a Future that has already completed.
                future.cancel(true);
            }
        }, timeout, timeUnit);
        return future;
    }
}
