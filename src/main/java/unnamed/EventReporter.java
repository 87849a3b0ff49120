/*
 * Joins an event's fields with pipes into one info line under TAG: report("a", "b") logs "a|b",
 * and a null field shows as the text null.
 */
package unnamed;

import android.util.Log;

/**
 * Business events, written to the log under TAG.
 */
public final class EventReporter {
    public static final String TAG = "EventReporter";

    public static void report(String event, String data) {
        Log.i(TAG, event + "|" + data);
    }

    public static void report(String module, String event, String msg, String code) {
        Log.i(TAG, module + "|" + event + "|" + msg + "|" + code);
    }
}
