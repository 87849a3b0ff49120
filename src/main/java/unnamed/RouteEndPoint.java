/*
 * Marks a route's end point: it passes position, icon and bubble text straight to
 * CameraStartPointHolder and adds nothing.
 */
package unnamed;

import android.graphics.Bitmap;

import com.amap.api.maps.model.LatLng;

public class RouteEndPoint extends CameraStartPointHolder {
    public RouteEndPoint(LatLng position, Bitmap icon, String bubbleText) {
        super(position, icon, bubbleText);
    }
}
