/*
 * Gathers everything one route draw needs into final fields: whether to draw a line, a start time,
 * both end positions with their icons, the camera padding, and the way-point and free-marker
 * lists.
 */
package unnamed;

import android.graphics.Bitmap;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/**
 * What the overlay hands to NewMapActivity.showRoute. The padding is in pixels.
 */
public class RouteDrawRequest {
    public final boolean needLine;
    /**
     * Milliseconds as the caller supplies them; nothing here reads a clock.
     */
    public final long startMillis;
    public final LatLng start;
    public final LatLng end;
    public final Bitmap startIcon;
    public final Bitmap endIcon;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    /**
     * Both lists are kept by reference, not copied, so later changes by the caller show through.
     */
    public final List<RouteWayPoint> wayPoints;
    public final List<RouteWayPoint> freeMarkers;

    public RouteDrawRequest(boolean needLine, long startMillis, LatLng start, LatLng end, Bitmap startIcon,
                            Bitmap endIcon, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                            List<RouteWayPoint> wayPoints, List<RouteWayPoint> freeMarkers) {
        this.needLine = needLine;
        this.startMillis = startMillis;
        this.start = start;
        this.end = end;
        this.startIcon = startIcon;
        this.endIcon = endIcon;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.wayPoints = wayPoints;
        this.freeMarkers = freeMarkers;
    }
}
