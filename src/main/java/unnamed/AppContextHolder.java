/*
 * Gives the application as a Context, which is null until DriverApplication.onCreate stores it.
 */
package unnamed;

import android.content.Context;

import com.bailongma.global.AMapAppGlobal;

public final class AppContextHolder {
    public static Context getContext() {
        return AMapAppGlobal.getApplication();
    }
}
