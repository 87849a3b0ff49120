/*
 * Models one downloadable bundle from the hot-update response, saves and restores itself as JSON,
 * and runs its download on a TaskExecutor thread. state is volatile and shared between callers and
 * the worker. pause and cancel change it from any thread, and the read loop in fetch stops as soon
 * as it leaves STATE_RUNNING. download and downloadDiff both set STATE_RUNNING and queue fetch,
 * then report to their own listener type according to the state fetch leaves.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bundle entry of the hot-update server's response (a JSON string with name, bundleId, scope,
 * size, updateType, url and diffUrl). A download runs over HTTP on a TaskExecutor thread into a
 * temporary file, which then becomes the file named bundleId in DownloadManager's bundle folder.
 */
public class DownloadTask {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;
    /** Kept in its group without being fetched. */
    public static final int STATE_DONE = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_CANCELLED = 6;

    /** The diff path's reports, one task at a time. */
    public interface DownloadCallback {
        void onTaskStarted(DownloadTask task, long size);

        void onTaskProgress(DownloadTask task, long current, long total);

        void onTaskSuccess(DownloadTask task);

        void onTaskFailed(DownloadTask task);
    }

    /** The append path's reports: a task that ends, however it ends, is released unless cancelled. */
    public interface DownloadStateListener {
        void onTaskReleased(DownloadTask task);

        void onTaskCancelled(DownloadTask task);
    }

    public final Context context;
    public final boolean force;
    public String name = "";
    public String bundleId = "";
    public String scope = "";
    public String url = "";
    public String diffUrl = "";
    public long size;
    public int updateType;
    /**
     * Written by the worker and by pause or cancel on other threads; volatile so that each side
     * sees the other's change.
     */
    public volatile int state = STATE_IDLE;

    /**
     * A string that does not parse leaves every field empty, so the task is not valid.
     */
    public DownloadTask(Context context, String json, boolean force) {
        this.context = context;
        // force comes only from the argument, and the JSON is not read for it here.
        this.force = force;
        try {
            JSONObject entry = new JSONObject(json);
            name = entry.optString("name");
            bundleId = entry.optString("bundleId");
            scope = entry.optString("scope");
            url = entry.optString("url");
            diffUrl = entry.optString("diffUrl");
            size = entry.optLong("size");
            updateType = entry.optInt("updateType");
            // A saved state comes back with the task, so a task restored as STATE_SUCCESS already
            // counts as finished.
            state = entry.optInt("state", STATE_IDLE);
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
    }

    /** The task saved by toJson, or null for a string that is not a JSON object. */
    public static DownloadTask fromJson(Context context, String json) {
        try {
            // The string is parsed once here for force and again in the constructor; a bad string
            // returns null before the constructor runs.
            return new DownloadTask(context, json, new JSONObject(json).optBoolean("force"));
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJson() {
        JSONObject entry = new JSONObject();
        try {
            entry.put("name", name).put("bundleId", bundleId).put("scope", scope).put("url", url)
                    .put("diffUrl", diffUrl).put("size", size).put("updateType", updateType)
                    .put("state", state).put("force", force);
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        return entry.toString();
    }

    public String getDiffUrl() {
        return diffUrl;
    }

    public boolean isValid() {
        // Needs both a bundleId and a full url; diffUrl is not checked.
        return !TextUtils.isEmpty(bundleId) && !TextUtils.isEmpty(url);
    }

    /** A diff download needs its diff url when updateType is 1, and the full url otherwise. */
    public boolean isDiffValid() {
        return !TextUtils.isEmpty(bundleId) && !TextUtils.isEmpty(diffSource());
    }

    public final String diffSource() {
        // For example, updateType 1 takes diffUrl, and any other value, 0 included, takes url.
        return updateType == 1 ? diffUrl : url;
    }

    public boolean isFinished() {
        // Idle, running and paused tasks are unfinished, so a paused task can still be cancelled.
        return state == STATE_SUCCESS || state == STATE_FAILED || state == STATE_DONE || state == STATE_CANCELLED;
    }

    public boolean isSuccessful() {
        return state == STATE_SUCCESS || state == STATE_DONE;
    }

    public void pause() {
        // Finished tasks keep their end state.
        if (!isFinished()) {
            state = STATE_PAUSED;
        }
    }

    public void cancel() {
        if (!isFinished()) {
            state = STATE_CANCELLED;
        }
    }

    public void download(DownloadStateListener listener) {
        // Set before queueing, so a pause or cancel that arrives before the worker starts stops
        // the copy loop at once.
        state = STATE_RUNNING;
        TaskExecutor.getInstance().execute(() -> {
            fetch(url, new File(context.getCacheDir(), "ajx_diff_tmp"), null);
            // After fetch, a cancelled task reports cancellation and a paused one reports nothing;
            // a success and a failure both report release.
            if (state == STATE_CANCELLED) {
                listener.onTaskCancelled(this);
            } else if (state != STATE_PAUSED) {
                listener.onTaskReleased(this);
            }
        });
    }

    public void downloadDiff(DownloadCallback callback) {
        state = STATE_RUNNING;
        TaskExecutor.getInstance().execute(() -> {
            fetch(diffSource(), new File(context.getCacheDir(), "ajx_cp_diff_tmp"), callback);
            // Paused and cancelled tasks get no report on this path.
            if (state == STATE_SUCCESS) {
                callback.onTaskSuccess(this);
            } else if (state == STATE_FAILED) {
                callback.onTaskFailed(this);
            }
        });
    }

    /**
     * Fetches the url into tmpDir/bundleId, then moves it into the bundle folder. Ends in
     * STATE_SUCCESS or STATE_FAILED unless the task was paused or cancelled meanwhile.
     */
    public final void fetch(String source, File tmpDir, DownloadCallback callback) {
        File tmp = new File(tmpDir, bundleId);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            try {
                // Any status other than 200 goes to the catch below and ends as STATE_FAILED if
                // the task is still running.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + source);
                }
                // The length is -1 when the server does not send one, and that -1 is passed as
                // total to onTaskStarted and to each onTaskProgress.
                long total = connection.getContentLengthLong();
                if (callback != null) callback.onTaskStarted(this, total);
                // The temporary folder must exist before FileOutputStream creates the file inside
                // it.
                tmpDir.mkdirs();
                long current = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    // The read comes before the state check, so a chunk read just after a pause or
                    // cancel is dropped and a partial temporary file is left.
                    for (int n; (n = in.read(buffer)) != -1 && state == STATE_RUNNING; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        if (callback != null) callback.onTaskProgress(this, current, total);
                    }
                }
            } finally {
                // try-with-resources has already closed the streams when the connection is
                // released here.
                connection.disconnect();
            }
            // Still running means the copy reached the end of the stream, while a paused or
            // cancelled task stops here without moving the file. For example, bundleId "home"
            // fetched by download moves from cacheDir/ajx_diff_tmp/home to
            // filesDir/ajx/bundles/home.
            if (state == STATE_RUNNING) {
                File target = new File(DownloadManager.getInstance().getBundleDir(), bundleId);
                if (!tmp.renameTo(target)) {
                    throw new IOException("can't move " + tmp + " to " + target);
                }
                state = STATE_SUCCESS;
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
            // Only a running task becomes failed; a task paused or cancelled in the meantime keeps
            // that state even when an error follows.
            if (state == STATE_RUNNING) state = STATE_FAILED;
        }
    }
}
