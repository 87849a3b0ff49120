/*
 * Runs the wrapped Runnable and then, in a finally block, tells the listener it completed, so a
 * run that throws still reports completion before its exception propagates.
 */
package unnamed;

/**
 * A Runnable that TaskPool tracks. When the run ends, the listener TaskPool set is told it
 * completed.
 */
public class Task implements Runnable {

    public interface Listener {
        void onCancelled(Task task);

        void onCompleted(Task task);
    }

    /**
     * While this is null, a run ends without any notice.
     */
    public Listener listener;
    public final Runnable runnable;

    public Task(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } finally {
            if (listener != null) {
                listener.onCompleted(this);
            }
        }
    }
}
