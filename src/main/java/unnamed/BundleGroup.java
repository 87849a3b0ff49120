/*
 * Collects download tasks and answers for them as a whole: pause and cancel reach each task, and a
 * group is finished or successful only when every task is.
 */
package unnamed;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks of one group of the server's response.
 */
public class BundleGroup {
    public List<DownloadTask> tasks = new ArrayList<>();

    public void add(DownloadTask task) {
        tasks.add(task);
    }

    public void pause() {
        for (DownloadTask task : tasks) task.pause();
    }

    public void cancel() {
        for (DownloadTask task : tasks) task.cancel();
    }

    public boolean isFinished() {
        // An empty group counts as finished.
        for (DownloadTask task : tasks) {
            if (!task.isFinished()) return false;
        }
        return true;
    }

    public boolean isSuccessful() {
        // Also true for an empty group; a paused task makes both checks false.
        for (DownloadTask task : tasks) {
            if (!task.isSuccessful()) return false;
        }
        return true;
    }

    /**
     * The saved form: a JSON array of each task's JSON, or "" for a group without tasks.
     */
    @Override
    public String toString() {
        if (tasks.isEmpty()) return "";
        JSONArray array = new JSONArray();
        for (DownloadTask task : tasks) array.put(task.toJson());
        return array.toString();
    }
}
