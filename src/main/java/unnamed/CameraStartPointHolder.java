/*
 * Immutable carrier of a map position, its marker icon and bubble text; this class checks none of
 * them for null.
 */
package unnamed;

import android.graphics.Bitmap;

import com.amap.api.maps.model.LatLng;

/**
 * A route point: its position, icon and bubble text.
 */
public class CameraStartPointHolder {
    public final LatLng position;
    public final Bitmap icon;
    public final String bubbleText;

    public CameraStartPointHolder(LatLng position, Bitmap icon, String bubbleText) {
        this.position = position;
        this.icon = icon;
        this.bubbleText = bubbleText;
    }
}
