/*
 * Parses a route's free markers from a JSON array into RouteWayPoint entries, and tags each one
 * with the context id the caller passes.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The free markers of a route: each entry of the JSON array with its lon, lat and icon.
 */
public class FreeMarkerList {
    public final List<RouteWayPoint> markers = new ArrayList<>();

    /**
     * Returns null for a null or empty array. Entries that are not objects are skipped.
     */
    public static FreeMarkerList fromJson(JSONArray array, long contextId) {
        if (array == null || array.length() == 0) {
            return null;
        }
        FreeMarkerList list = new FreeMarkerList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                // A missing lon or lat falls back to the text "0" and a missing icon to empty
                // text. A bare {} therefore still yields a marker at "0","0" rather than being
                // skipped.
                list.markers.add(new RouteWayPoint(item.optString("lon", "0"), item.optString("lat", "0"),
                        item.optString("icon", ""), contextId));
            }
        }
        return list;
    }
}
