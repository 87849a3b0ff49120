/*
 * Asks the application's ConnectivityManager for the active network on every call, so the answer
 * follows connection changes without any listener.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bailongma.global.AMapAppGlobal;

/**
 * The network status service the start registers. getNetworkType answers the type of the active
 * network as ConnectivityManager gives it (TYPE_MOBILE is 0), or -1 when there is none.
 */
public class NetworkStatus {
    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) AMapAppGlobal.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // The type is passed on unchanged, so callers compare it with ConnectivityManager's TYPE_
        // constants.
        return info == null ? -1 : info.getType();
    }
}
