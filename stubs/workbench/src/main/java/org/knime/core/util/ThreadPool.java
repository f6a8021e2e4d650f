// Stand-in for the host workbench; not the host's code.
package org.knime.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker pool of the workbench (daemon threads, grows as needed).
 */
public final class ThreadPool {

    private final AtomicInteger m_count = new AtomicInteger();

    private final ExecutorService m_executor = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "Workbench-Worker-" + m_count.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the task on a pool thread.
     *
     * @param task the task
     * @return its future
     */
    public Future<?> enqueue(final Runnable task) {
        return m_executor.submit(task);
    }
}
