/*
 * Finds the live map through the global NewMapActivity on every call, so no map is ever cached
 * here.
 */
package unnamed;

import com.amap.api.maps.AMap;
import com.bailongma.activity.NewMapActivity;
import com.bailongma.global.AMapAppGlobal;

/**
 * The map of the live map screen, or null when there is none.
 */
public final class MapStateManager {
    /**
     * One shared instance with no state of its own; every answer comes from getMapInstance.
     */
    public static final MapStateManager INSTANCE = new MapStateManager();

    public static MapStateManager getInstance() {
        return INSTANCE;
    }

    public AMap getMapInstance() {
        NewMapActivity activity = AMapAppGlobal.getNewMapActivity();
        // Callers must check for null before they draw.
        return activity == null ? null : activity.mapView.getMap();
    }
}
