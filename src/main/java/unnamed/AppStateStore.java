/*
 * Saves and reads two strings in the private preferences file "ajx_app_state".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The append path's saved response and groups.
 */
public final class AppStateStore {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ajx_app_state", Context.MODE_PRIVATE);
    }

    public static void saveResponse(Context context, String response) {
        // apply writes in the background, so a read right after sees the new value in memory while
        // the disk write may still be pending.
        prefs(context).edit().putString("response", response).apply();
    }

    public static String getResponse(Context context) {
        // A value never saved reads as an empty string, the same as a saved empty one.
        return prefs(context).getString("response", "");
    }

    public static void saveGroups(Context context, String groups) {
        prefs(context).edit().putString("groups", groups).apply();
    }

    public static String getGroups(Context context) {
        return prefs(context).getString("groups", "");
    }
}
