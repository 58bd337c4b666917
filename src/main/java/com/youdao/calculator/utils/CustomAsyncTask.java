/*
 * Supplies a shared thread pool whose threads get a larger stack than the default, so AsyncTask
 * subclasses that need deep call stacks can run on it through executeOnExecutor with
 * STACK_INCREASED_EXECUTOR.
 */
package com.youdao.calculator.utils;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors, the pool keeps 5 core threads and can grow to 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Seconds that a thread above the core count may sit idle before it ends.
     */
    private static final int KEEP_ALIVE = 1;

    /**
     * 扩大栈空间
     */
    private static final int STACK_SIZE = 8290304;

    private static final ThreadFactory STACK_INCREASED_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            ThreadGroup group = new ThreadGroup("Custom AsyncTask Group");
            return new Thread(group, r, "Custom AsyncTask #" + mCount.getAndIncrement(), STACK_SIZE);
        }
    };

    /**
     * Threads past the core count are made only once this queue holds 128 tasks. When the queue is
     * full and all threads are busy, the executor's default policy throws
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    public static final Executor STACK_INCREASED_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, STACK_INCREASED_FACTORY);


}
