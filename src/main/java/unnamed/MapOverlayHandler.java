/*
 * Declares the map operations that AJX pages reach: naming the map activity and its style,
 * deciding on deep links, and drawing or hiding route lines and markers from JSON text. One draw
 * method also takes the map and a callback from the caller.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;

import com.amap.api.maps.AMap;
import com.autonavi.minimap.ajx3.context.IAjxContext;

/**
 * What the AJX pages call to draw routes and markers on the map.
 */
public interface MapOverlayHandler {
    Class<?> getMapActivityClass();

    String getMapActivityName();

    MapPageStyle getPageStyle();

    boolean acceptsDeepLink(Uri uri, Activity activity);

    void touchMapActivity();

    void hideRouteOverlay();

    void drawRoutesFromJson(String json, IAjxContext ajxContext);

    void drawRouteWithCallback(String json, IAjxContext ajxContext, AMap map, RouteCallback callback);

    void addMarkersFromJson(String json, IAjxContext context, AMap map);

    void updateMapVisibility(String json);
}
