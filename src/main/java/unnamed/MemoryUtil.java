/*
 * Reads the device's memory figures through ActivityManager into a new MemoryInfo.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

public final class MemoryUtil {
    /** The device's memory, or null when it can't be read. */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return null;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the object it is given rather than returning one, so the new
        // instance has to exist first.
        manager.getMemoryInfo(info);
        return info;
    }
}
