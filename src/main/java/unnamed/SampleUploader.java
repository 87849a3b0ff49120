/*
 * Queues samples until start runs, then sends them all; after that, uploads go straight through.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads ASR samples through SecurityManager's report path. Samples handed in before start wait
 * until it.
 */
public final class SampleUploader {
    public static boolean started;
    public static final List<AsrSampleRecord> pending = new ArrayList<>();

    /**
     * Both methods lock the class, so a sample can't slip into the queue while start drains it.
     */
    public static synchronized void start() {
        started = true;
        // Queued samples are sent without callbacks, since only the records were kept.
        for (AsrSampleRecord record : pending) {
            SecurityManager.getInstance().uploadAsrData(record.toJson());
        }
        pending.clear();
    }

    /** Uploads the sample, then hands it to the callback when there is one. */
    public static synchronized void upload(AsrSampleRecord record, Callback callback) {
        // While queued, upload returns without calling the callback at all.
        if (!started) {
            pending.add(record);
            return;
        }
        SecurityManager.getInstance().uploadAsrData(record.toJson());
        if (callback != null) {
            callback.callback(record);
        }
    }
}
