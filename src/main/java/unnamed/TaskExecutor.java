/*
 * Runs work on one shared pool of four threads with an unbounded queue, wrapping each Runnable in
 * a Task before passing it to TaskPool.submitTask.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The program's TaskPool: it owns a thread pool and runs each Runnable as a tracked Task.
 */
public class TaskExecutor extends TaskPool {

    public static final TaskExecutor INSTANCE = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public TaskExecutor() {
        executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Core threads may also end after 30 idle seconds, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable runnable) {
        submitTask(new Task(runnable));
    }
}
