/*
 * Writes the type and the message as one info line, "type|msg", under the tag the caller gives.
 */
package unnamed;

import android.util.Log;

/**
 * The log service the start registers; writes each line to the log under its tag.
 */
public class LogService {
    public void log(String tag, String type, String msg) {
        Log.i(tag, type + "|" + msg);
    }
}
