/*
 * Runs tasks on a thread pool and tracks each submitted task's future in a concurrent map, which
 * blocks duplicate submissions and allows later cancellation. Each submitted task gets the pool's
 * listener, so completion or cancellation removes its entry. destroy cancels every tracked future,
 * clears the map and shuts the executor down. Nothing here assigns the executor, so until it is
 * set, submission and setRejectionHandler do nothing.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskPool {

    public ThreadPoolExecutor executor;
    public ConcurrentHashMap<Task, Future<?>> futures = new ConcurrentHashMap<>();

    public synchronized void submitTask(Task task) {
        // A task already in the map, judged by its equals and hashCode, is dropped silently; the
        // check and the later put run under the same lock, so two equal submissions cannot both
        // pass.
        if (containsTask(task)) return;
        if (executor == null || executor.isShutdown()) return;

        // Set before submitting so the task can report back even if it finishes at once.
        task.listener = listener;

        Future<?> future = null;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            Logger.error(e, "TPool", "addTask");
            return;
        }

        if (future == null) return;
        // If the task finishes first, its listener's removeTask waits on this lock and still
        // removes the entry added here.
        addFuture(task, future);
    }

    /**
     * 阻塞直到shutdown完成，或者超时
     */
    public void awaitTermination(final long timeout, final TimeUnit unit) {
        ThreadPoolExecutor executorTemp = executor;
        if (executorTemp == null) return;

        try {
            // Without a prior shutdown, as destroy performs, this simply waits out the timeout.
            executorTemp.awaitTermination(timeout, unit);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public void destroy() {
        try {

            Iterator<Map.Entry<Task, Future<?>>> iterator = futures.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<Task, Future<?>> entry = iterator.next();
                Task task = entry.getKey();
                // A future that its task removed in the meantime gives null here and is skipped.
                Future<?> future = futures.get(task);
                if (future != null)
                    try {
                        // Passing true also interrupts tasks that are already running.
                        future.cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            futures.clear();
        } catch (Throwable e) {
            Logger.error(e, "TPool", "destroy");
            e.printStackTrace();
        }

        if (executor != null)
            executor.shutdown();
    }

    public final synchronized void addFuture(Task task, Future<?> future) {
        try {
            futures.put(task, future);
        } catch (Throwable e) {
            Logger.error(e, "TPool", "addQueue");
            e.printStackTrace();
        }
    }

    public void setRejectionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
        if (executor == null) return;
        executor.setRejectedExecutionHandler(rejectedExecutionHandler);
    }

    public final synchronized void removeTask(Task task, boolean cancel) {
        try {
            Future<?> future = futures.remove(task);
            if (cancel && future != null)
                future.cancel(true);
        } catch (Throwable e) {
            Logger.error(e, "TPool", "removeQueue");
            e.printStackTrace();
        }
    }

    public final synchronized boolean containsTask(Task task) {
        boolean b = false;
        try {
            b = futures.containsKey(task);
        } catch (Throwable e) {
            Logger.error(e, "TPool", "contain");
            e.printStackTrace();
        }
        return b;
    }

    public Task.Listener listener = new Task.Listener() {
        @Override
        public void onCancelled(Task task) {
            removeTask(task, true);
        }

        @Override
        public void onCompleted(Task task) {
            removeTask(task, false);
        }
    };

    public Executor getExecutor() {
        return executor;
    }
}
