/*
 * Shared executors that all get threads from one factory naming them "Executors #n", with n
 * counting up from 1 across every executor.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadPools {

    private static final RejectedExecutionHandler discardOldestPolicy = new ThreadPoolExecutor.DiscardOldestPolicy();

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "Executors #" + threadCounter.getAndIncrement());
        }
    };

    /**
     * Each execute starts a new thread, so tasks here are neither queued nor run in order.
     */
    public static final Executor serialExecutor = new Executor() {

        @Override
        public void execute(Runnable runnable) {
            threadFactory.newThread(runnable).start();
        }
    };

    /**
     * Keeps two core threads and adds up to four only once the queue of 20 is full. Extra threads
     * exit as soon as idle, since keep-alive is 0. When four threads are busy and 20 tasks wait,
     * the oldest queued task is silently dropped to admit the new one.
     */
    static final Executor threadPool = new ThreadPoolExecutor(
            2,
            4,
            0,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(20),
            threadFactory, discardOldestPolicy);

    /**
     * Independent pool with the same settings, so its tasks do not compete with threadPool for
     * threads or queue slots.
     */
    static final Executor secondaryThreadPool = new ThreadPoolExecutor(
            2,
            4,
            0,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(20),
            threadFactory, discardOldestPolicy);

}
