/*
 * Writes a caught Throwable to the Android log under TAG, as a warning through log or as an error
 * through logException, or turns its stack trace into text.
 */
package unnamed;

import android.util.Log;

/**
 * Writes caught exceptions to the log.
 */
public final class ErrorLogger {
    public static final String TAG = "ErrorLogger";

    public static void log(Throwable t) {
        Log.w(TAG, t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "exception", t);
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
