/*
 * Turns a server JSON response that lists groups of bundle entries into download tasks, runs them
 * one at a time, and stores enough state to resume after a pause or a restart.
 * handleServerResponse feeds the diff path and applyDiffResponse feeds the append path. Each one
 * parses groups, builds a BundleGroup per entry, queues tasks, saves the raw response and starts
 * the matching dispatch loop. Success, release and cancel callbacks re-enter a dispatch loop. Once
 * both lists of a path are empty, that loop sends a publish event and calls the path's finish
 * report, which drops completed groups and stores the rest. On the diff path, per-bundle statuses
 * are stored under the bundle key, so finished bundles can be skipped and progress counters
 * rebuilt.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs two pipelines. The append path uses bundleGroups, pendingTasks, activeTasks, appendPending
 * and AppStateStore. The diff path uses diffGroups, queuedTasks, inProgressTasks, diffReady
 * and DiffStorage.
 */
public class DiffDownloadManager implements DownloadTask.DownloadCallback, DownloadTask.DownloadStateListener {
    /**
     * Static, so every instance posts to the same main-thread handler. All DownloadListener calls
     * in this class go through it, so they run on the main looper.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Append-path queue in FIFO order. dispatchPending moves its head into activeTasks, which
     * holds at most one task at a time.
     */
    public List<DownloadTask> pendingTasks = new ArrayList<>();
    public List<DownloadTask> activeTasks = new ArrayList<>();
    /**
     * Diff-path counterpart. dispatchQueued moves the head into inProgressTasks, also capped at
     * one, and onTaskFailed puts a failed task back at index 0.
     */
    public List<DownloadTask> queuedTasks = new ArrayList<>();
    public List<DownloadTask> inProgressTasks = new ArrayList<>();
    public List<BundleGroup> bundleGroups = new ArrayList<>();
    public List<BundleGroup> diffGroups = new ArrayList<>();
    public Context context;
    /**
     * Diff-path progress counters. saveBundleInfos resets them when it rebuilds the bundle list,
     * shouldDownload adjusts them, and getProgress returns them as a pair.
     */
    public long downloadedBytes;
    public long completedCount;
    /**
     * Set to the bundle count of each diff group as it is parsed, so after handleServerResponse it
     * holds the last group's count. shouldDownload decrements it.
     */
    public long pendingCount;
    /**
     * forceFlag is passed into every diff task and forceUpdate into every append task built on its
     * path.
     */
    public boolean forceFlag;
    public boolean appendPending = false;
    public boolean diffReady = false;
    /**
     * Sent once with the publish event by whichever dispatch loop drains first, then set to an
     * empty string so later drains send nothing.
     */
    public String publishOrderId;
    public DownloadListener listener;
    public File diffTmpDir;
    /**
     * Holds partial files named by bundle id. shouldDownload adds their lengths to downloadedBytes
     * for bundles saved with status 1.
     */
    public File cpDiffTmpDir;
    /**
     * Keyed by bundle id, while bundleNames keeps the same ids in order. BundleInfo.parse or add
     * fills both together, and allBundlesReady expects every name to have an entry.
     */
    public HashMap<String, BundleInfo> bundleInfos = new HashMap<>();
    public List<String> bundleNames = new ArrayList<>();
    /**
     * Each parsed diff group overwrites it with its own totalSize, so with several groups the last
     * one wins.
     */
    public long totalSize = 0L;
    public String bundleDir;
    public boolean forceUpdate;
    public String lastPublishOrderId = "";
    /**
     * Starts at 1 and every restoreState call increments it. It is sent as "time" in the
     * append-path publish event and then reset to 1. Example: two restores before completion send
     * time 3.
     */
    public int restoreCount = 1;

    /**
     * The diff-path task handlers post these callbacks on the main thread. The append path never
     * calls them.
     */
    public interface DownloadListener {
        void onSuccess();

        void onProgress(long progress, long max);

        void onFailed();

        void onAllFinished();

        void onStart(long size);
    }

    /**
     * The application context is stored instead of the given one. The two temporary directories
     * sit in the cache dir and are not created here.
     */
    public DiffDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        this.diffTmpDir = new File(context.getCacheDir(), "ajx_diff_tmp");
        this.cpDiffTmpDir = new File(context.getCacheDir(), "ajx_cp_diff_tmp");
    }

    /**
     * Finish report for the append path. It does nothing unless appendPending is set, so a drain
     * of dispatchPending outside an append cycle leaves state alone.
     */
    public final void reportDownloadFinished() {
        if (!appendPending) {
            return;
        }

        boolean isDownloadFinished = true;

        // Any unfinished group marks the whole cycle unfinished, but the loop still checks every
        // group.
        for (BundleGroup bundleGroup : bundleGroups) {
            if (!bundleGroup.isFinished()) {
                isDownloadFinished = false;
            }
        }

        List<BundleGroup> removableGroups = new ArrayList<>();
        List<DownloadTask> completedTasks = new ArrayList<>();

        // A successful group hands its tasks to completedTasks and is dropped, and an empty group
        // is dropped. A non-empty unsuccessful group stays and keeps the cycle unfinished.
        // Example: A (2 tasks, successful), B (empty) and C (1 task, failed) leave only C, give 2
        // completed tasks, and store C through saveState.
        for (BundleGroup bundleGroup : bundleGroups) {
            if (bundleGroup.tasks.size() > 0) {
                if (bundleGroup.isSuccessful()) {
                    completedTasks.addAll(bundleGroup.tasks);
                    removableGroups.add(bundleGroup);
                } else {
                    isDownloadFinished = false;
                }
            } else {
                removableGroups.add(bundleGroup);
            }
        }

        // Removal waits until after the scan, because removing from bundleGroups while iterating
        // it would throw ConcurrentModificationException.
        for (BundleGroup bundleGroup : removableGroups) {
            bundleGroups.remove(bundleGroup);
        }

        // A finished cycle erases the stored response and groups, so the next identical response
        // no longer matches and is rebuilt from scratch.
        if (isDownloadFinished) {
            AppStateStore.saveResponse(context, "");
            AppStateStore.saveGroups(context, "");
        } else {
            saveState();
        }

        // completedTasks, possibly empty, goes to DownloadManager in both modes. Only the one-app
        // branch tags it "2" and logs the outcome.
        if (AppConfig.instance.isOneApp()) {
            DownloadManager.getInstance()
                    .onDownloadFinished(completedTasks, "2");
            ServiceLocator.get(LogService.class)
                    .log("oneAPP", "oneAPP", "onDownloadFinished: " + isDownloadFinished + " listSize: " + completedTasks.size());
        } else {
            DownloadManager.getInstance().onAppDownloadFinished(completedTasks);
        }

        // Cleared only after the report. Until then restoreState returns true without reloading.
        appendPending = false;
    }

    /**
     * The notify methods read listener without a null check, and every caller checks it before
     * posting.
     */
    private void notifyFailed() {
        listener.onFailed();
    }

    private void notifyProgress(long current, long total) {
        listener.onProgress(current, total);
    }

    private void notifySuccess() {
        listener.onSuccess();
    }

    private void notifyAllFinished() {
        listener.onAllFinished();
    }

    /**
     * Diff-path mirror of reportDownloadFinished, using diffGroups, DiffStorage and diffReady. It
     * reports with tag "1" and ends by posting onAllFinished to the listener.
     */
    public final void reportDiffDownloadFinished() {
        if (!diffReady) {
            return;
        }

        boolean downloadFinished = true;

        for (BundleGroup bundleGroup : diffGroups) {
            if (!bundleGroup.isFinished()) {
                downloadFinished = false;
            }
        }

        List<DownloadTask> completedTasks = new ArrayList<>();
        List<BundleGroup> removableGroups = new ArrayList<>();

        for (BundleGroup group : diffGroups) {
            if (group.tasks.size() > 0) {
                if (group.isSuccessful()) {
                    completedTasks.addAll(group.tasks);
                    removableGroups.add(group);
                } else {
                    downloadFinished = false;
                }
            } else {
                removableGroups.add(group);
            }
        }

        for (BundleGroup bundleGroup : removableGroups) {
            diffGroups.remove(bundleGroup);
        }

        if (downloadFinished) {
            DiffStorage.saveResponse(context, "");
            DiffStorage.saveGroups(context, "");
        } else {
            saveDiffState();
        }

        DiffStorage.recordStatus(1, context, 1);

        DownloadManager.getInstance()
                .onDownloadFinished(completedTasks, "1");

        if (listener != null) {
            // Posted to the main thread, so onAllFinished runs after this method has returned.
            mainHandler.post(this::notifyAllFinished);
        }

        diffReady = false;
    }

    private void notifyStart(long size) {
        listener.onStart(size);
    }

    /**
     * Unlike resetQueues, this pauses every diff group before dropping the references. Nothing is
     * saved, so a later restoreStateFromCache finds only what saveDiffState last stored.
     */
    public void clearTasks() {
        for (BundleGroup group : diffGroups) {
            group.pause();
        }

        inProgressTasks.clear();
        queuedTasks.clear();
        diffGroups.clear();
    }

    /**
     * Parses each entry into a BundleInfo and returns true at the first bundle id missing from
     * bundleNames. A malformed entry is logged and ends the scan with false, so it counts as no
     * new bundle.
     */
    public final boolean hasNewBundle(JSONArray bundles) {
        try {
            for (int i = 0; i < bundles.length(); i++) {
                BundleInfo bundleInfo = new BundleInfo(bundles.getString(i));

                if (!bundleNames.contains(bundleInfo.bundleId)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        return false;
    }

    /**
     * Acts only while an append cycle runs: it pauses each group and stores the remaining ones.
     * appendPending stays true, so restoreState returns early.
     */
    public void pauseDownload() {
        if (hasAppendPending()) {
            for (BundleGroup bundleGroup : bundleGroups) {
                bundleGroup.pause();
            }

            saveState();
        }
    }

    public void resetQueues() {
        inProgressTasks.clear();
        queuedTasks.clear();
        diffGroups.clear();
    }

    /**
     * Returns downloadedBytes first, then completedCount.
     */
    public long[] getProgress() {
        return new long[]{downloadedBytes, completedCount};
    }

    /**
     * Each group is stored as its toString text inside a JSON array, and parseBundleGroup reads
     * one back. No groups, or only groups with empty text, store an empty string.
     */
    public final void saveState() {
        if (bundleGroups.size() <= 0) {
            AppStateStore.saveGroups(context, "");

            return;
        }

        JSONArray groupArray = new JSONArray();

        for (BundleGroup group : bundleGroups) {
            String groupStr = group.toString();

            if (!TextUtils.isEmpty(groupStr)) {
                groupArray.put(groupStr);
            }
        }

        AppStateStore.saveGroups(context, groupArray.length() > 0 ?
                groupArray.toString() : "");
    }

    /**
     * Diff-path counterpart of pauseDownload, storing through saveDiffState.
     */
    public void pauseDiffDownload() {
        if (isDiffReady()) {
            for (BundleGroup group : diffGroups) {
                group.pause();
            }

            saveDiffState();
        }
    }

    /**
     * Deletes only regular files directly inside diffTmpDir, so subdirectories and the directory
     * itself stay. A missing directory, or an empty or unreadable listing, returns at once.
     */
    public final void clearDiffTmp() {
        if (!diffTmpDir.exists() || !diffTmpDir.isDirectory()) {
            return;
        }

        File[] files = diffTmpDir.listFiles();

        if (files == null || files.length <= 0) {
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                FileUtil.delete(file);
            }
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Merges the bundle list of one diff group into the saved per-bundle statuses stored under the
     * bundle key.
     */
    public final void saveBundleInfos(JSONArray bundles) throws JSONException {
        String bundleKey = AppConfig.instance.getBundleKey();
        BundleInfo bundleInfo = new BundleInfo();
        String infoStr = DiffStorage.getBundleInfo(context, bundleKey);

        // Saved statuses are loaded into the maps only while bundleNames is empty. Once filled,
        // the in-memory lists are used as they are.
        if (!TextUtils.isEmpty(infoStr) && bundleNames.isEmpty()) {
            bundleInfo.parse(infoStr, bundleInfos, bundleNames);
        }

        int updateSize = bundles.length();

        // An empty bundle array changes nothing, not even the counters.
        if (updateSize <= 0) {
            return;
        }

        // Example: three saved names and a four-entry array trigger a rebuild. Three entries whose
        // ids are all saved keep the old statuses, so shouldDownload can skip bundles already
        // done.
        boolean sizeChanged = TextUtils.isEmpty(infoStr) ||
                bundleNames.size() != updateSize;

        // The stored bundle states are rebuilt when the bundle list differs from the saved one
        if (sizeChanged || hasNewBundle(bundles)) {
            downloadedBytes = 0L;
            completedCount = 0L;

            bundleNames.clear();
            bundleInfos.clear();

            // The stored value is cleared before the rebuilt JSON is written.
            DiffStorage.saveBundleInfo(context, bundleKey, "");

            for (int i = 0; i < updateSize; i++) {
                bundleInfo.add(bundles.getString(i), bundleInfos, bundleNames);
            }

            String bundleJson = bundleInfo.toJson(bundleInfos);

            DiffStorage.saveBundleInfo(context, bundleKey, bundleJson);
        }
    }

    public boolean hasAppendPending() {
        return appendPending;
    }

    /**
     * Counts one more finished bundle and adds its size.
     */
    public final void recordCompleted(long length) {
        completedCount += 1L;
        downloadedBytes += length;
    }

    public boolean isDiffReady() {
        return diffReady;
    }

    public void setDiffReady(boolean ready) {
        diffReady = ready;
    }

    /**
     * At most one diff task is in flight at a time. Once both lists are empty, the publish event
     * is sent once, because publishOrderId is cleared, and then reportDiffDownloadFinished finishes
     * the cycle.
     */
    public synchronized void dispatchQueued() {
        // With a cap of one, each call starts at most one task. The next one starts when
        // onTaskSuccess calls back into this method.
        while (queuedTasks.size() > 0
                && inProgressTasks.size() < 1) {
            DownloadTask task = queuedTasks.remove(0);
            inProgressTasks.add(task);
            // Passes this manager as the callback for the task's progress and outcome.
            task.downloadDiff(this);
        }

        if (queuedTasks.size() <= 0 && inProgressTasks.size() <= 0) {
            if (!TextUtils.isEmpty(publishOrderId)) {
                JSONObject eventData = new JSONObject();

                try {
                    eventData.put("publishOrderId", publishOrderId);
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }

                publishOrderId = "";

                EventReporter.report("ajxHotUpdate", eventData.toString());
            }

            reportDiffDownloadFinished();
        }
    }

    /**
     * A release frees the single active append slot and starts the next pending task. Tasks not in
     * activeTasks are ignored.
     */
    @Override
    public void onTaskReleased(DownloadTask task) {
        if (activeTasks.contains(task)) {
            activeTasks.remove(task);
            dispatchPending();
        }
    }

    /**
     * Builds one diff-path task from a bundle entry. The bundle is marked in DiffStorage and
     * registered with DownloadManager before the checks, so invalid or rejected tasks are recorded
     * too.
     */
    public final void addTask(String url, BundleGroup group) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        DownloadTask task = new DownloadTask(context, url, forceFlag);
        DiffStorage.markBundle(context, task.bundleId);

        DownloadManager.getInstance().registerDiffTask(task);

        if (task.isDiffValid() && isTaskAllowed(task)) {
            group.add(task);
        }

        // shouldDownload changes the progress counters, so it must stay last in this condition and
        // run only for valid, allowed tasks. A task that is kept in the group but not queued gets
        // STATE_DONE.
        if (task.isDiffValid() && isTaskAllowed(task) && shouldDownload(task)) {
            queuedTasks.add(task);
        } else {
            task.state = DownloadTask.STATE_DONE;
        }
    }

    /**
     * Resumes the append path from groups stored by saveState. Returns true when a cycle is
     * already running or stored groups were found, and false when nothing was stored.
     */
    public boolean restoreState() {
        forceUpdate = false;
        restoreCount++;

        // A running cycle is left untouched, though restoreCount was still incremented above.
        if (hasAppendPending()) {
            return true;
        }

        bundleGroups.clear();
        activeTasks.clear();
        pendingTasks.clear();

        String groupStr = AppStateStore
                .getGroups(context);

        if (TextUtils.isEmpty(groupStr)) {
            return false;
        }

        // A parse error stops the reading but keeps the groups parsed before it.
        try {
            JSONArray groupArray = new JSONArray(groupStr);
            int groupCount = groupArray.length();

            for (int i = 0; i < groupCount; i++) {
                BundleGroup group = parseBundleGroup(
                        groupArray.getString(i));

                if (group != null) {
                    bundleGroups.add(group);
                }
            }
        } catch (JSONException e) {
        }

        for (BundleGroup group : bundleGroups) {
            pendingTasks.addAll(group.tasks);
        }

        // Set even when no group parsed. In that case dispatchPending drains at once and
        // reportDownloadFinished closes the cycle.
        appendPending = true;

        // The stored groups are erased once loaded. saveState writes them again if a pause or an
        // incomplete finish leaves groups.
        AppStateStore.saveGroups(context, "");
        dispatchPending();

        return true;
    }

    /**
     * Diff-path entry point. Returns the number of tasks queued before the first dispatch, or 0
     * when nothing was queued, a cycle was resumed, or parsing failed. result receives the bundle
     * count and total size.
     */
    public int handleServerResponse(String response,
                                    boolean forceFlag,
                                    ResponseResult result) {
        this.forceFlag = forceFlag;

        // An empty or literal "null" body clears the saved response and reports a finished cycle
        // with no tasks.
        if (TextUtils.isEmpty(response)
                || "null".equals(response)) {
            DiffStorage.saveResponse(context, "");
            DownloadManager.getInstance()
                    .onDownloadFinished(null, "1");
            return 0;
        }

        // When unforced, a changed response discards saved groups and queues. An identical one
        // resumes from stored groups or leaves a running cycle alone, and falls through to a full
        // rebuild only when neither applies.
        if (!forceFlag) {
            String oldResponse = DiffStorage
                    .getResponse(context);

            if (!response.equals(oldResponse)) {
                DiffStorage.saveGroups(context, "");
                resetQueues();
            } else if (restoreStateFromCache()) {
                return 0;
            }
        }

        // From here the response is rebuilt from scratch. diffReady marks a running cycle so that
        // reportDiffDownloadFinished will act.
        diffReady = true;
        resetQueues();
        DiffStorage.saveGroups(context, "");

        try {
            JSONObject resultObj = new JSONObject(response);

            if (resultObj.has("publishOrderId")) {
                publishOrderId = resultObj.optString("publishOrderId");
            }

            if (!resultObj.has("groups")) {
                diffReady = false;
                DownloadManager.getInstance()
                        .onDownloadFinished(null, "1");

                return 0;
            }

            String groupsStr = resultObj.getString("groups");

            // In one-app mode, a non-empty bundleInfo whose bundles array has at least one entry
            // is written unchanged to bundle_info.json in the bundle dir.
            if (AppConfig.instance.isOneApp()
                    && resultObj.has("bundleInfo")
                    && !TextUtils.isEmpty(resultObj.getString("bundleInfo"))
                    && !TextUtils.isEmpty(groupsStr)) {
                String bundleInfoStr = resultObj
                        .getString("bundleInfo");
                JSONObject bundleInfoObj = new JSONObject(bundleInfoStr);
                String infoStr = bundleInfoObj
                        .getString("bundles");

                if (!TextUtils.isEmpty(infoStr)) {
                    JSONArray bundleArray = new JSONArray(infoStr);

                    if (bundleArray.length() > 0) {
                        JsonFileUtil.write(
                                resultObj.getString("bundleInfo"),
                                DownloadManager.getInstance()
                                        .getBundleDir() + "/bundle_info.json");
                    }
                }
            }

            if (TextUtils.isEmpty(groupsStr)) {
                diffReady = false;
                DownloadManager.getInstance()
                        .onDownloadFinished(null, "1");
                return 0;
            }

            JSONArray groupsArray = new JSONArray(groupsStr);
            int groupCount = groupsArray.length();

            if (groupCount <= 0) {
                diffReady = false;
                DownloadManager.getInstance()
                        .onDownloadFinished(null, "1");
                return 0;
            }

            for (int i = 0; i < groupCount; i++) {
                String groupStr = groupsArray.getString(i);

                if (TextUtils.isEmpty(groupStr)) {
                    continue;
                }

                JSONObject groupObj = new JSONObject(groupStr);

                if (!groupObj.has("bundles")) {
                    continue;
                }

                String bundlesStr = groupObj.getString("bundles");

                if (TextUtils.isEmpty(bundlesStr)) {
                    continue;
                }

                totalSize = groupObj.optLong("totalSize");

                JSONArray bundlesArray = new JSONArray(bundlesStr);

                if (bundlesArray.length() > 0) {
                    // A throwaway task built from the first entry decides whether the group's
                    // bundle list is written as the diff version. That happens only when its
                    // updateType is 1 and it has a diff URL, and saveDiffVersion itself writes
                    // only in one-app mode.
                    DownloadTask testTask = new DownloadTask(context,
                            bundlesArray.getString(0), this.forceFlag);

                    if (1 == testTask.updateType &&
                            !TextUtils.isEmpty(testTask.getDiffUrl())) {
                        saveDiffVersion(bundlesStr);
                    }
                }

                BundleGroup bundleGroup = new BundleGroup();
                diffGroups.add(bundleGroup);

                int bundleCount = bundlesArray.length();
                // Read before addTask, because shouldDownload lists the files in bundleDir.
                bundleDir = DownloadManager.getInstance()
                        .getBundleDir();
                pendingCount = bundleCount;

                // Statuses are merged before the tasks are added, so shouldDownload sees the saved
                // status of each bundle.
                saveBundleInfos(bundlesArray);

                for (int j = 0; j < bundleCount; j++) {
                    addTask(bundlesArray.getString(j), bundleGroup);
                }

                // Overwritten per group, so it ends as the last group's count.
                result.bundleCount = bundleCount;
            }
        } catch (JSONException e) {
            diffReady = false;

            return 0;
        }

        result.totalSize = totalSize;
        DiffStorage.saveResponse(context, response);

        // Read before dispatchQueued, which moves the first task into inProgressTasks.
        int queuedSize = queuedTasks.size();
        dispatchQueued();

        return queuedSize;
    }

    /**
     * Append-path loop with the same shape as dispatchQueued. On drain it sends the publish event
     * with restoreCount as "time", also to the monitor when enabled, then notifies DownloadManager
     * and runs reportDownloadFinished.
     */
    public final synchronized void dispatchPending() {
        while (pendingTasks.size() > 0
                && activeTasks.size() < 1) {
            DownloadTask task = pendingTasks.remove(0);
            activeTasks.add(task);
            task.download(this);
        }

        if (pendingTasks.size() <= 0
                && activeTasks.size() <= 0) {
            if (!TextUtils.isEmpty(publishOrderId)) {
                JSONObject data = new JSONObject();

                try {
                    data.put("publishOrderId", publishOrderId);
                    data.put("time", restoreCount);
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }

                publishOrderId = "";

                EventReporter.report("ajxHotUpdate", data.toString());

                if (FeatureFlags.isMonitorEnabled()) {
                    MonitorReporter.report("ajx_publish", "res_ready", data);
                }

                restoreCount = 1;
            }

            // onAllDownloaded runs on every drain, even when no append cycle is pending and
            // reportDownloadFinished returns early.
            DownloadManager.getInstance().onAllDownloaded();
            reportDownloadFinished();
        }
    }

    /**
     * Diff-path counterpart of restoreState. Returns true if a cycle is running or stored groups
     * were reloaded and queued, and false if nothing was stored.
     */
    public boolean restoreStateFromCache() {
        forceFlag = false;

        if (isDiffReady()) {
            return true;
        }

        diffGroups.clear();
        inProgressTasks.clear();
        queuedTasks.clear();

        String groupStr = DiffStorage
                .getGroups(context);

        if (TextUtils.isEmpty(groupStr)) {
            return false;
        }

        try {
            JSONArray groupArray = new JSONArray(groupStr);
            int groupCount = groupArray.length();

            for (int i = 0; i < groupCount; i++) {
                BundleGroup group = parseBundleGroup(
                        groupArray.getString(i));

                if (group != null) {
                    diffGroups.add(group);
                }
            }
        } catch (JSONException e) {
        }

        for (BundleGroup group : diffGroups) {
            queuedTasks.addAll(group.tasks);
        }

        // As in restoreState, this is set even when no group parsed. dispatchQueued then drains at
        // once and closes the cycle.
        diffReady = true;

        // Stored groups are erased once loaded. saveDiffState writes the remainder on a pause or
        // an incomplete finish.
        DiffStorage.saveGroups(context, "");
        dispatchQueued();

        return true;
    }

    /**
     * Rebuilds a group from a JSON array of task strings, keeping only tasks that parse and report
     * valid. Returns null for an empty string, a parse error or no valid task, and both callers
     * skip null.
     */
    public final BundleGroup parseBundleGroup(String groupStr) {
        if (TextUtils.isEmpty(groupStr)) {
            return null;
        }

        try {
            JSONArray taskArray = new JSONArray(groupStr);
            int taskCount = taskArray.length();
            List<DownloadTask> tasks = new ArrayList<>();

            for (int i = 0; i < taskCount; i++) {
                String taskStr = taskArray.getString(i);
                DownloadTask task = DownloadTask.fromJson(context, taskStr);

                if (task != null && task.isValid()) {
                    tasks.add(task);
                }
            }

            if (tasks.size() > 0) {
                BundleGroup group = new BundleGroup();
                group.tasks = tasks;
                return group;
            }
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * Ignores tasks that are not in flight on the diff path. Otherwise it stores status 2, frees
     * the slot and starts the next queued task.
     */
    @Override
    public void onTaskSuccess(DownloadTask task) {
        if (!inProgressTasks.contains(task)) {
            return;
        }

        if (listener != null) {
            mainHandler.post(this::notifySuccess);
        }

        // Status 2 is what allBundlesReady and shouldDownload treat as finished.
        updateBundleStatus(task, 2);
        inProgressTasks.remove(task);
        dispatchQueued();
    }

    @Override
    public void onTaskProgress(DownloadTask task,
                               long current, long total) {
        if (!inProgressTasks.contains(task)) {
            return;
        }

        if (listener == null) {
            return;
        }

        mainHandler.post(() ->
                notifyProgress(current, total));
    }

    @Override
    public void onTaskStarted(DownloadTask task, long size) {
        if (!inProgressTasks.contains(task)) {
            return;
        }

        if (listener != null) {
            mainHandler.post(() ->
                    notifyStart(size));
        }

        updateBundleStatus(task, 1);
    }

    @Override
    public void onTaskFailed(DownloadTask task) {
        // The failure is recorded before the in-flight check, so it is recorded even for tasks
        // this manager no longer tracks.
        DiffStorage.recordStatus(2, context, -1);

        if (!inProgressTasks.contains(task)) {
            return;
        }

        if (listener != null) {
            mainHandler.post(this::notifyFailed);
        }

        updateBundleStatus(task, -1);
        inProgressTasks.remove(task);
        // Put back at the head of the queue for the next dispatchQueued call. Nothing here starts
        // it again.
        queuedTasks.add(0, task);
    }

    @Override
    public void onTaskCancelled(DownloadTask task) {
        // Handled like a release: the active slot is freed and the next pending task starts.
        if (activeTasks.contains(task)) {
            activeTasks.remove(task);
            dispatchPending();
        }
    }

    /**
     * True only when every known bundle has status 2. An empty bundleNames gives true.
     */
    public final boolean allBundlesReady() {
        for (int i = 0; i < bundleNames.size(); i++) {
            String bundleName = bundleNames.get(i);
            BundleInfo bundleInfo = bundleInfos
                    .get(bundleName);

            if (bundleInfo.status != 2) {
                return false;
            }
        }

        return true;
    }

    /**
     * Append-path entry point, parallel to handleServerResponse. isBaseUpdate becomes forceUpdate
     * and is passed to every task built here.
     */
    public void applyDiffResponse(String response, boolean isBaseUpdate) {
        forceUpdate = isBaseUpdate;

        if (TextUtils.isEmpty(response)
                || "null".equals(response)) {
            AppStateStore.saveResponse(context, "");
            DownloadManager.getInstance()
                    .onAppDownloadFinished(null);
            return;
        }

        // When unforced, a changed response resets restoreCount and drops saved groups and running
        // tasks. An identical one resumes through restoreState and reports "0", and falls through
        // to a rebuild only when nothing was stored.
        if (!forceUpdate) {
            String oldResponse = AppStateStore
                    .getResponse(context);

            if (!response.equals(oldResponse)) {
                restoreCount = 1;
                AppStateStore.saveGroups(context, "");
                cancelAllGroups();
            } else if (restoreState()) {
                DownloadManager.getInstance()
                        .reportResult("0");
                return;
            }
        }

        // The rebuild cancels any remaining groups, deletes loose files in diffTmpDir and clears
        // saved groups before parsing.
        appendPending = true;
        cancelAllGroups();
        clearDiffTmp();
        AppStateStore.saveGroups(context, "");

        try {
            JSONObject resultObj = new JSONObject(response);

            if (resultObj.has("publishOrderId")) {
                publishOrderId = resultObj.optString("publishOrderId");
                // Kept in lastPublishOrderId because publishOrderId is cleared once its event is
                // sent.
                lastPublishOrderId = publishOrderId;
            }

            if (!resultObj.has("groups")) {
                appendPending = false;
                DownloadManager.getInstance()
                        .onAppDownloadFinished(null);
                return;
            }

            String groupsStr = resultObj.getString("groups");

            if (TextUtils.isEmpty(groupsStr)) {
                appendPending = false;
                DownloadManager.getInstance()
                        .onAppDownloadFinished(null);
                return;
            }

            JSONArray groupsArray = new JSONArray(groupsStr);
            int groupCount = groupsArray.length();

            if (groupCount <= 0) {
                appendPending = false;
                DownloadManager.getInstance()
                        .onAppDownloadFinished(null);
                return;
            }

            for (int i = 0; i < groupCount; i++) {
                String groupStr = groupsArray.getString(i);

                if (TextUtils.isEmpty(groupStr)) {
                    continue;
                }

                JSONObject groupObj = new JSONObject(groupStr);

                if (!groupObj.has("bundles")) {
                    continue;
                }

                String bundlesStr = groupObj.getString("bundles");

                if (TextUtils.isEmpty(bundlesStr)) {
                    continue;
                }

                JSONArray bundlesArray = new JSONArray(bundlesStr);

                if (bundlesArray.length() > 0) {
                    // Unlike the diff path, every non-empty bundle list is passed here, with no
                    // updateType check.
                    saveDiffVersion(bundlesStr);
                }

                BundleGroup bundleGroup = new BundleGroup();
                bundleGroups.add(bundleGroup);

                int bundleCount = bundlesArray.length();

                for (int j = 0; j < bundleCount; j++) {
                    addAppendTask(bundlesArray.getString(j), bundleGroup);
                }
            }
        } catch (JSONException e) {
            // On a parse error appendPending is cleared and "0" is reported. Groups and tasks
            // added before the error remain, and nothing is dispatched.
            appendPending = false;
            DownloadManager.getInstance().reportResult("0");

            return;
        }

        // Saved only after every group has parsed, so an identical later response can resume
        // through restoreState.
        AppStateStore.saveResponse(context, response);
        dispatchPending();
    }

    /**
     * Append-path task builder. Unlike addTask there is no status check, so every valid, allowed
     * task is queued.
     */
    public final void addAppendTask(String url, BundleGroup group) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        DownloadTask task = new DownloadTask(context, url, forceUpdate);

        // Here the bundle is marked only in one-app mode, while addTask always marks it.
        if (AppConfig.instance.isOneApp()) {
            DiffStorage.markBundle(context, task.bundleId);
        }

        DownloadManager.getInstance()
                .registerTask(task);

        if (task.isValid() && isTaskAllowed(task)) {
            pendingTasks.add(task);
            group.add(task);
        }
    }

    /**
     * Cancels each append group, then drops all append tasks and groups without saving.
     */
    public void cancelAllGroups() {
        for (BundleGroup group : bundleGroups) {
            group.cancel();
        }

        activeTasks.clear();
        pendingTasks.clear();
        bundleGroups.clear();
    }

    // Web-only bundles are skipped unless the update is forced
    public final boolean isTaskAllowed(DownloadTask task) {
        String allowName;

        // The task's own scope wins. Otherwise the scope of the group config looked up by the
        // task's name is used, and no config means an empty scope.
        if (!TextUtils.isEmpty(task.scope)) {
            allowName = task.scope;
        } else {
            GroupConfig config = DownloadManager.getInstance()
                    .getGroupConfig(task.name);

            if (config != null) {
                allowName = config.scope;
            } else {
                allowName = "";
            }
        }

        // Only the scope "web" is rejected, and only when the task's own path was not forced. Any
        // other scope, including an empty one, passes.
        return TextUtils.isEmpty(allowName)
                || "all".equalsIgnoreCase(allowName)
                || !"web".equalsIgnoreCase(allowName)
                || task.force;
    }

    // Updates the progress counters from the saved bundle state and tells whether the bundle still has to be downloaded
    public final boolean shouldDownload(DownloadTask task) {
        // With no saved info nothing changes and the task is downloaded.
        BundleInfo bundleInfo = bundleInfos.get(task.bundleId);
        boolean needDownload = true;

        if (bundleInfo != null) {
            if (bundleInfo.status == 2) {
                if (!JsonFileUtil.isEmptyDir(bundleDir)
                        && allBundlesReady()) {
                    // Reached for a finished bundle when bundleDir is not empty and all bundles
                    // are finished. If no file in bundleDir matches the id, the counters are
                    // rebuilt and the bundle is downloaded. Example: pendingCount 5, totalSize 900
                    // and size 100 give 4, 4 and 800. A matching file changes nothing and skips
                    // it.
                    if (!JsonFileUtil.listFileNames(bundleDir).contains(task.bundleId)) {
                        pendingCount--;
                        completedCount = pendingCount;
                        downloadedBytes = totalSize - task.size;
                        return true;
                    }
                } else {
                    // Otherwise a finished bundle just counts as completed and the check below
                    // skips it.
                    recordCompleted(task.size);
                }
            } else if (bundleInfo.status == 1) {
                // For a bundle saved with status 1, the length of its partial file is added to
                // downloadedBytes and the bundle is downloaded.
                File cacheFile = new File(cpDiffTmpDir, bundleInfo.bundleId);

                if (cacheFile.exists()) {
                    long cacheSize = cacheFile.length();
                    downloadedBytes += cacheSize;
                }
            }

            // Any status-2 bundle that reaches here is skipped. Every other status, including -1
            // after a failure, is downloaded.
            if (bundleInfo.status == 2) {
                needDownload = false;
            }
        }

        return needDownload;
    }

    /**
     * Diff-path mirror of saveState, storing through DiffStorage.
     */
    public final void saveDiffState() {
        if (diffGroups.size() <= 0) {
            DiffStorage.saveGroups(context, "");

            return;
        }

        JSONArray groupArray = new JSONArray();

        for (BundleGroup group : diffGroups) {
            String groupStr = group.toString();

            if (!TextUtils.isEmpty(groupStr)) {
                groupArray.put(groupStr);
            }
        }

        DiffStorage.saveGroups(context, groupArray.length() > 0 ?
                groupArray.toString() : "");
    }

    /**
     * Sets the in-memory status and rewrites the whole status map under the bundle key. Bundles
     * without saved info are ignored.
     */
    public final void updateBundleStatus(DownloadTask task, int status) {
        BundleInfo bundleInfo = bundleInfos.get(task.bundleId);

        if (bundleInfo == null) {
            return;
        }

        bundleInfo.status = status;

        String bundleJson = bundleInfo.toJson(bundleInfos);
        DiffStorage.saveBundleInfo(context, AppConfig.instance.getBundleKey(),
                bundleJson);
    }

    /**
     * Writes the bundle list JSON to diff_version.json in DownloadManager's diff dir, only in
     * one-app mode and only for a non-empty string.
     */
    public final void saveDiffVersion(String diffJson) {
        if (!AppConfig.instance.isOneApp()) {
            return;
        }

        if (TextUtils.isEmpty(diffJson)) {
            return;
        }

        String filePath = DownloadManager.getInstance().getDiffDir() + "/diff_version.json";

        JsonFileUtil.write(diffJson, filePath);
    }
}
