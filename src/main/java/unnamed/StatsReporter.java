/*
 * Writes reports and events at info level and errors at error level, all under one tag as
 * page|action|message; logEvent prints the map through its toString.
 */
package unnamed;

import android.util.Log;

import java.util.Map;

/**
 * Statistics and error reports, written to the log under TAG.
 */
public final class StatsReporter {
    public static final String TAG = "StatsReporter";

    public static void report(String page, String action, String msg) {
        Log.i(TAG, page + "|" + action + "|" + msg);
    }

    public static void logError(String page, String action, String msg) {
        Log.e(TAG, page + "|" + action + "|" + msg);
    }

    public static void logEvent(String page, String action, Map<String, String> data) {
        Log.i(TAG, page + "|" + action + "|" + data);
    }
}
