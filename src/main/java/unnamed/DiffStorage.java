/*
 * Keeps the diff path's state as strings and integers in the private preferences file "ajx_diff".
 * Per-bundle and per-kind values sit under prefixed keys.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The diff path's saved response, groups, bundle states, statuses and marked bundles.
 */
public final class DiffStorage {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ajx_diff", Context.MODE_PRIVATE);
    }

    public static void saveResponse(Context context, String response) {
        prefs(context).edit().putString("response", response).apply();
    }

    public static String getResponse(Context context) {
        return prefs(context).getString("response", "");
    }

    public static void saveGroups(Context context, String groups) {
        prefs(context).edit().putString("groups", groups).apply();
    }

    public static String getGroups(Context context) {
        return prefs(context).getString("groups", "");
    }

    public static void saveBundleInfo(Context context, String key, String info) {
        // Each key gets its own entry, so key "home" is stored under "bundle_info_home".
        prefs(context).edit().putString("bundle_info_" + key, info).apply();
    }

    public static String getBundleInfo(Context context, String key) {
        return prefs(context).getString("bundle_info_" + key, "");
    }

    /** Records a status of the given kind (1 finished, 2 failed). */
    public static void recordStatus(int kind, Context context, int status) {
        // Kind picks the key, so kinds 1 and 2 keep separate values, and a new status overwrites
        // the last one of that kind.
        prefs(context).edit().putInt("status_" + kind, status).apply();
    }

    public static void markBundle(Context context, String bundleId) {
        // The stored set is copied before adding, because Android does not allow changes to the
        // set getStringSet returns; adding an id that is already marked changes nothing.
        Set<String> marked = new HashSet<>(prefs(context).getStringSet("marked", new HashSet<>()));
        marked.add(bundleId);
        prefs(context).edit().putStringSet("marked", marked).apply();
    }
}
