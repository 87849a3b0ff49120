/*
 * Logs a monitoring point as "module|point|data", where the JSONObject appears as its toString
 * text.
 */
package unnamed;

import android.util.Log;

import org.json.JSONObject;

/**
 * Monitoring points, written to the log under TAG.
 */
public final class MonitorReporter {
    public static final String TAG = "MonitorReporter";

    public static void report(String module, String point, JSONObject data) {
        Log.i(TAG, module + "|" + point + "|" + data);
    }
}
