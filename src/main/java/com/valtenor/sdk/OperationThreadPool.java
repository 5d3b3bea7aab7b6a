package com.valtenor.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/***
 * Shared thread pool on which operations are executed.
 */
abstract class OperationThreadPool {
    /**
     * Number of CPU cores the executing phone has available for scheduling.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Number of threads kept in the pool: core count plus 1.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;

    /**
     * The maximum number of threads in the pool: core count * 2 plus 1.
     */
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    /**
     * Creates the pool's threads with numbered names.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {

        // Holds the next thread number, starting at 1; the atomic increment keeps names unique
        // when threads are made concurrently.
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "BCOperation #" + threadCounter.getAndIncrement());
        }
    };

    /**
     * Queue holding up to 128 operations waiting for a thread.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);

    /**
     * Executor built from the sizes above; threads beyond the core size are kept alive for 1 second when idle.
     */
    public static final Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, workQueue, threadFactory);
}
