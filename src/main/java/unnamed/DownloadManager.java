/*
 * Singleton that registers download tasks by bundle id, remembers each named bundle's scope and
 * hands out storage folders under the app's files directory. It also records the latest completion
 * reports. The maps are concurrent and the report fields volatile, so worker threads can write
 * them while other threads read.
 */
package unnamed;

import android.util.Log;

import com.bailongma.global.AMapAppGlobal;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hot-update bookkeeping: the bundle and diff folders, the registry of tasks by bundle id, and the
 * reports of finished downloads, each kept as the last one seen.
 */
public final class DownloadManager {
    public static final String TAG = "DownloadManager";
    public static final DownloadManager INSTANCE = new DownloadManager();
    public final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    public final Map<String, DownloadTask> diffTasks = new ConcurrentHashMap<>();
    public final Map<String, GroupConfig> groupConfigs = new ConcurrentHashMap<>();
    public volatile List<DownloadTask> finishedTasks;
    public volatile String finishType;
    public volatile List<DownloadTask> appFinishedTasks;
    public volatile String result;
    public volatile boolean allDownloaded;

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    static String dir(String name) {
        // Needs the application from AMapAppGlobal, so a call before DriverApplication.onCreate
        // fails. The folder is created on every call, and mkdirs leaves an existing one alone.
        File dir = new File(AMapAppGlobal.getApplication().getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getBundleDir() {
        return dir("ajx/bundles");
    }

    public String getDiffDir() {
        return dir("ajx/diff");
    }

    public void registerTask(DownloadTask task) {
        // A second task with the same bundleId replaces the first.
        tasks.put(task.bundleId, task);
        rememberScope(task);
    }

    public void registerDiffTask(DownloadTask task) {
        diffTasks.put(task.bundleId, task);
        rememberScope(task);
    }

    private void rememberScope(DownloadTask task) {
        // An empty scope leaves any earlier scope for that name in place.
        if (!task.scope.isEmpty()) {
            groupConfigs.put(task.name, new GroupConfig(task.scope));
        }
    }

    /** The scope last given for a bundle of this name, or null. */
    public GroupConfig getGroupConfig(String name) {
        return groupConfigs.get(name);
    }

    public void onDownloadFinished(List<DownloadTask> finished, String type) {
        // Each call replaces the last list and type, and earlier reports are not kept.
        finishedTasks = finished;
        finishType = type;
        Log.i(TAG, "onDownloadFinished " + type + " " + (finished == null ? 0 : finished.size()));
    }

    public void onAppDownloadFinished(List<DownloadTask> finished) {
        appFinishedTasks = finished;
        Log.i(TAG, "onAppDownloadFinished " + (finished == null ? 0 : finished.size()));
    }

    public void onAllDownloaded() {
        // Nothing in this class sets it back to false.
        allDownloaded = true;
        Log.i(TAG, "onAllDownloaded");
    }

    public void reportResult(String result) {
        this.result = result;
        Log.i(TAG, "result " + result);
    }
}
