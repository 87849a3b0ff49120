/*
 * Logs a message with its Throwable at error level, under the tag the caller gives.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    public static void error(Throwable t, String tag, String msg) {
        Log.e(tag, msg, t);
    }
}
