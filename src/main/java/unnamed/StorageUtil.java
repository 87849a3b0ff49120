/*
 * Returns the absolute path of the application's private files directory, looked up again on every
 * call.
 */
package unnamed;

import com.bailongma.global.AMapAppGlobal;

public final class StorageUtil {
    /** The application's files folder. */
    public static String getRootDir() {
        return AMapAppGlobal.getApplication().getFilesDir().getAbsolutePath();
    }
}
