/*
 * Turns JSON requests from the Ajx layer into drawing on an AMap map: route polylines with start,
 * end and via markers, labelled point markers kept by id, and show or hide calls on the map and
 * annotation view. Route requests go through drawRouteOnActivity. It reads either the versionCode
 * "1" list format or the single-route format. For type 1 it draws the line and markers itself;
 * otherwise it passes a RouteDrawRequest to the NewMapActivity on top of the stack. After drawing
 * itself, it posts a CameraBoundsParams message to the shared handler, which fits the camera 200
 * ms later and reports how the animation ended to the optional RouteCallback. Label markers live
 * in the markers array, which addMarkersFromJson fills and removeMarkerById empties, so each id
 * holds at most one marker there.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.autonavi.minimap.ajx3.context.IAjxContext;
import com.autonavi.minimap.ajx3.util.DimensionUtils;
import com.autonavi.minimap.common.R;
import com.bailongma.activity.NewMapActivity;
import com.bailongma.global.AMapAppGlobal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AjxMapRouteOverlay implements MapOverlayHandler {

    /**
     * Label markers added by addMarkersFromJson, keyed by each entry's "id" field. Route polylines
     * and route markers are not stored here, so no method in this class takes them off the map
     * later.
     */
    public SparseArray<Marker> markers = new SparseArray<>();

    /**
     * Shared by every route draw for the delayed camera fit. Handler's no-argument constructor
     * binds to the Looper of the creating thread, so the overlay has to be built on a thread that
     * has one, and the fit then runs on that thread.
     */
    public CameraAnimateHandler handler = new CameraAnimateHandler(this);

    /**
     * Returns the smallest box holding every point, for the camera fits, or null for a null or
     * empty list. Example: points (30, 120) and (31, 121) give southwest (30, 120) and northeast
     * (31, 121).
     */
    public LatLngBounds buildBounds(List<LatLng> latLngs) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        if (latLngs == null || latLngs.size() == 0) {
            return null;
        }
        for (LatLng item: latLngs) {
            builder.include(item);
        }
        return builder.build();
    }

    /**
     * Takes the marker stored under id off the map and drops its entry. An id with no entry leaves
     * both the map and the array unchanged. The loop stops at the first match, since SparseArray
     * keys are unique.
     */
    public final void removeMarkerById(int id) {
        for (int i = 0; i < markers.size(); i++) {
            int key = markers.keyAt(i);
            if (key == id) {
                Marker marker = markers.get(key);
                marker.remove();
                break;
            }
        }
        // Runs whether or not the loop matched. It must come after marker.remove(), because once
        // the entry is gone the marker can no longer be found to take it off the map.
        markers.remove(id);
    }

    @Override
    public Class<?> getMapActivityClass() {
        // Every activity lookup in this class tests against this class before acting.
        return NewMapActivity.class;
    }

    @Override
    public String getMapActivityName() {
        return getMapActivityClass().getName();
    }

    @Override
    public MapPageStyle getPageStyle() {
        return MapPageStyleFactory.create();
    }

    @Override
    public boolean acceptsDeepLink(Uri uri, Activity activity) {
        // Accepts every URI for every activity, without looking at either argument.
        return true;
    }

    @Override
    public void touchMapActivity() {
        // Taken before the activity lookup, so the activity is told when the request arrived
        // rather than when it was found.
        long startMillis = System.currentTimeMillis();
        Activity topActivity = AMapAppGlobal.getTopActivity();
        // instanceof is false for null, so with no activity, or a different one on top, the call
        // does nothing.
        if (topActivity instanceof NewMapActivity) {
            NewMapActivity activity = (NewMapActivity) topActivity;
            activity.touch(startMillis);
        }
    }

    @Override
    public void hideRouteOverlay() {
        Activity topActivity = AMapAppGlobal.getTopActivity();
        // Hides the route only when a NewMapActivity is on top; otherwise the call is dropped
        // without notice.
        if (topActivity instanceof NewMapActivity){
            NewMapActivity activity = (NewMapActivity) topActivity;
            activity.hideRoute();
        }
    }

    @Override
    public void drawRoutesFromJson(String json, IAjxContext ajxContext) {
        long startMillis = System.currentTimeMillis();
        Activity topActivity = AMapAppGlobal.getTopActivity();
        if (topActivity instanceof NewMapActivity) {
            NewMapActivity mainActivity = (NewMapActivity) topActivity;
            // With no map and no callback, type 1 routes draw on the activity's own map, and any
            // entry missing its end point is skipped.
            this.drawRouteOnActivity(mainActivity, startMillis, json, ajxContext, null, null);
        }
    }

    @Override
    public void drawRouteWithCallback(String json, IAjxContext ajxContext, AMap map, RouteCallback callback) {
        long startMillis = System.currentTimeMillis();
        Activity topActivity = AMapAppGlobal.getTopActivity();
        if (topActivity instanceof NewMapActivity) {
            NewMapActivity mainActivity = (NewMapActivity) topActivity;
            // With a map given, type 1 draws on it, entries with a start but no end are still
            // drawn, and the callback hears how the camera fit ended.
            this.drawRouteOnActivity(mainActivity, startMillis, json, ajxContext, map, callback);
        }
    }

    /**
     * Parses one route request and draws it. A "versionCode" of "1" selects the list format. Any
     * other value, or none, falls through to the single-route format. Only JSONException is caught
     * and logged here, and any other exception leaves this method.
     */
    public final void drawRouteOnActivity(NewMapActivity newMapActivity, long startMillis, String json, IAjxContext ajxContext, AMap optionalMap, RouteCallback routeCallback) {
        try {
            // Empty or null json returns before parsing, so nothing is drawn and no camera message
            // is posted.
            if (TextUtils.isEmpty(json)) {
                return;
            }
            JSONObject rootJsonObject = new JSONObject(json);
            // optString gives "" when the key is missing, which the isEmpty check below treats
            // like any value other than "1".
            String versionCode = rootJsonObject.optString("versionCode");
            // Type 1 draws and fits on the given map, or on the activity's own when none is given.
            AMap map = optionalMap != null ? optionalMap : newMapActivity.mapView.getMap();
            // These hold the current start and end. The list format resets them for each index, so
            // one entry's point or icon cannot carry over to the next.
            CameraStartPointHolder startPoint = null;
            RouteEndPoint endPoint = null;
            Bitmap startIcon = null;
            Bitmap endIcon = null;
            LatLng latLng = null;
            LatLng endLatLng = null;
            // These start as "", so the single-route format keeps empty bubble text when the key
            // is missing.
            String bubbleText = "";
            String endBubbleText = "";
            int marginLeft, marginTop, marginRight, marginBottom;
            JSONArray routePathJSONArray;
            int routeWidth;
            int type;
            String isNeedLine;
            int leftPix, topPix, rightPix, bottomPix;
            // Line width in dp, which RouteWidthUtils converts to pixels. It is 30 when the key is
            // missing, and both formats use it.
            routeWidth = rootJsonObject.optInt("routeWidth", 30);
            if (!TextUtils.isEmpty(versionCode)) {
                if ("1".equals(versionCode)) {
                    JSONArray pickUpPosJSONArray = rootJsonObject.optJSONArray("pickUpPosList");
                    JSONArray endPosJSONArray = rootJsonObject.optJSONArray("endPosList");
                    routePathJSONArray = rootJsonObject.optJSONArray("routePathList");
                    JSONArray viaPosJSONArray = rootJsonObject.optJSONArray("viaPosList");

                    marginLeft = rootJsonObject.optInt("marginLeft");
                    marginTop = rootJsonObject.optInt("marginTop");
                    marginRight = rootJsonObject.optInt("marginRight");
                    marginBottom = rootJsonObject.optInt("marginBottom");

                    // Top and bottom margins get 100 extra standard units before conversion to
                    // pixels; left and right get none. Example: marginTop 20 and marginBottom 0
                    // pass 120 and 100 to standardUnitToPixel.
                    leftPix = DimensionUtils.standardUnitToPixel(marginLeft);
                    topPix = DimensionUtils.standardUnitToPixel(marginTop + 100);
                    rightPix = DimensionUtils.standardUnitToPixel(marginRight);
                    bottomPix = DimensionUtils.standardUnitToPixel(marginBottom + 100);
                    // Collects every point of every path for the camera bounds, including paths
                    // whose entry is later skipped for a missing start or end.
                    List<LatLng> latLngs = new ArrayList<>();
                    JSONObject itemJsonObject;
                    // Each list item is an object whose "routePath" array holds {lat, lon} point
                    // objects.
                    for (int i = 0; i < routePathJSONArray.length(); i++) {
                        itemJsonObject = (JSONObject) routePathJSONArray.opt(i);
                        JSONArray jsonArray = itemJsonObject.optJSONArray("routePath");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            itemJsonObject = (JSONObject) jsonArray.get(j);
                            double lat = itemJsonObject.optDouble("lat");
                            double lon = itemJsonObject.optDouble("lon");
                            latLngs.add(new LatLng(lat, lon));
                        }
                    }

                    isNeedLine = rootJsonObject.optString("isNeedLine");
                    type = rootJsonObject.optInt("type");
                    int routePathLength = routePathJSONArray.length();
                    // An empty route list returns here, so nothing is drawn and no camera fit is
                    // posted.
                    if (routePathLength <= 0) {
                        return;
                    }

                    // Entries are matched by index: pickUpPosList[i], endPosList[i] and
                    // viaPosList[i] belong to routePathList[i]. An index beyond a list's end gives
                    // null from optJSONObject, which leaves that point null.
                    for (int i = 0; i < routePathJSONArray.length(); i++) {
                        JSONObject jsonObject = pickUpPosJSONArray.optJSONObject(i);
                        startPoint = null;
                        latLng = null;
                        startIcon = null;
                        if (jsonObject != null) {
                            double lon = jsonObject.optDouble("lon");
                            double lat = jsonObject.optDouble("lat");
                            String icon = jsonObject.optString("icon");
                            // A position counts only when both lon and lat are above zero. A
                            // missing value is NaN from optDouble and fails the test, so the
                            // position stays null. The icon is still loaded.
                            if (lon > 0 && lat > 0) {
                                latLng = new LatLng(lat, lon);
                            }
                            if (!TextUtils.isEmpty(icon)) {
                                startIcon = AjxImageLoader.loadBitmap(ajxContext, icon);
                            }
                            bubbleText = "";
                            if (!TextUtils.isEmpty(jsonObject.optString("bubbleText"))) {
                                bubbleText = jsonObject.optString("bubbleText");
                            }
                            // The holder is built even when its position is null; the skip check
                            // below tests latLng, not the holder.
                            startPoint = new CameraStartPointHolder(latLng, startIcon, bubbleText);
                        }

                        jsonObject = endPosJSONArray.optJSONObject(i);
                        endPoint = null;
                        endLatLng = null;
                        endIcon = null;
                        if (jsonObject != null) {
                            double lon = jsonObject.optDouble("lon");
                            double lat = jsonObject.optDouble("lat");
                            String icon = jsonObject.optString("icon");

                            if (lat > 0 && lon > 0) {
                                endLatLng = new LatLng(lat, lon);
                            }
                            if (!TextUtils.isEmpty(icon)) {
                                endIcon = AjxImageLoader.loadBitmap(ajxContext, icon);
                            }
                            endBubbleText = "";
                            if (!TextUtils.isEmpty(jsonObject.optString("bubbleText"))) {
                                endBubbleText = jsonObject.optString("bubbleText");
                            }
                            endPoint = new RouteEndPoint(endLatLng, endIcon, endBubbleText);

                        }
                        JSONObject routePathItem = (JSONObject) routePathJSONArray.opt(i);
                        JSONArray pathPoints = routePathItem.optJSONArray("routePath");
                        String pathType = routePathItem.optString("pathType");
                        // viaPosList is optional. Its i-th item must itself be an array of via
                        // points; otherwise optJSONArray gives null and no via markers are drawn
                        // for this path.
                        JSONArray viaPosItem = viaPosJSONArray == null ? null : viaPosJSONArray.optJSONArray(i);
                        // Skips the entry when the start position is missing. It also skips it
                        // when the end position is missing, unless a map was passed in. Example: a
                        // valid start with end lat 0 is skipped with no map, but drawn when a map
                        // is given.
                        if (latLng == null || endLatLng == null) {
                            if (optionalMap == null || latLng == null) {
                                continue;
                            }
                        }

                        // Draws here only for type 1 with a non-empty point list. Any other type,
                        // or type 1 with an empty path, hands the entry to the activity instead.
                        if (type == 1 && pathPoints != null && pathPoints.length() > 0) {
                            List<LatLng> points = new ArrayList<>();
                            for(int j = 0; j < pathPoints.length(); j++){
                                JSONObject obj = (JSONObject) pathPoints.get(j);
                                double lat = obj.optDouble("lat");
                                double lon = obj.optDouble("lon");
                                points.add(new LatLng(lat, lon));
                            }
                            drawRouteSegment(ajxContext, map, startPoint, endPoint, viaPosItem, points, pathType, routeWidth);
                        } else {
                            // The line flag needs the feature toggle on, isNeedLine exactly "1",
                            // and an end position. Way points and free markers are not sent in the
                            // list format.
                            newMapActivity.showRoute(new RouteDrawRequest(
                                    FeatureToggle.isEnabled(AMapAppGlobal.getApplication())
                                            && "1".contentEquals(isNeedLine) && endLatLng != null,
                                    startMillis, latLng, endLatLng, startIcon,
                                    endIcon, leftPix, topPix, rightPix, bottomPix, null, null), optionalMap, null);
                        }
                    }
                    // For types other than 1, no camera message is posted. For type 1, one fit
                    // covers latLngs, that is, all paths together.
                    if (type != 1) {
                        return;
                    }
                    LatLngBounds bounds = this.buildBounds(latLngs);
                    CameraBoundsParams params = new CameraBoundsParams(bounds, leftPix, rightPix, topPix, bottomPix, map, routeCallback);
                    // The handler receives the message 200 ms later on its own thread, after this
                    // method has returned and the polylines and markers have been added.
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.obj = params;
                    handler.sendMessageDelayed(message, 200);
                    return;
                }
            }
            // Single-route format: one pickUpPos and one endPos object instead of lists, with the
            // same coordinate and icon rules as the list format.
            JSONObject pickUpPos = rootJsonObject.optJSONObject("pickUpPos");
            if (pickUpPos != null) {
                double lon = pickUpPos.optDouble("lon");
                double lat = pickUpPos.optDouble("lat");
                String icon = pickUpPos.optString("icon");
                if (lon > 0 && lat > 0) {
                    latLng = new LatLng(lat, lon);
                }
                if (!TextUtils.isEmpty(icon)) {
                    startIcon = AjxImageLoader.loadBitmap(ajxContext, icon);
                }
                if (!TextUtils.isEmpty(pickUpPos.optString("bubbleText"))) {
                    bubbleText = pickUpPos.optString("bubbleText");
                }
                // bubbleText keeps its "" start value unless the key holds text.
                startPoint = new CameraStartPointHolder(latLng, startIcon, bubbleText);
            }

            JSONObject endPos = rootJsonObject.optJSONObject("endPos");
            if (endPos != null) {
                double lon = endPos.optDouble("lon");
                double lat = endPos.optDouble("lat");
                String icon = endPos.optString("icon");

                if (lat > 0 && lon > 0) {
                    endLatLng = new LatLng(lat, lon);
                }
                if (!TextUtils.isEmpty(icon)) {
                    endIcon = AjxImageLoader.loadBitmap(ajxContext, icon);
                }
                if (!TextUtils.isEmpty(endPos.optString("bubbleText"))) {
                    endBubbleText = endPos.optString("bubbleText");
                }
                endPoint = new RouteEndPoint(endLatLng, endIcon, endBubbleText);

            }

            marginLeft = rootJsonObject.optInt("marginLeft");
            marginTop = rootJsonObject.optInt("marginTop");
            marginRight = rootJsonObject.optInt("marginRight");
            marginBottom = rootJsonObject.optInt("marginBottom");
            isNeedLine = rootJsonObject.optString("isNeedLine");
            type = rootJsonObject.optInt("type");
            // In this format routePath is a flat array of {lat, lon} points, not a list of paths.
            routePathJSONArray = rootJsonObject.optJSONArray("routePath");
            JSONArray viaPosListJSONArray = rootJsonObject.optJSONArray("viaPos");
            JSONArray routeWayPosJSONArray = rootJsonObject.optJSONArray("routeWayPos");
            List<RouteWayPoint> routeWayPoints = new ArrayList<>();
            List<LatLonPoint> wayPoints = new ArrayList<>();
            // Every way point item goes into routeWayPoints, with lon and lat kept as strings ("0"
            // when missing). Only items whose parsed values are both above zero become LatLonPoint
            // entries. Example: {"lon":"116.3","lat":"0"} is kept as a RouteWayPoint but left out
            // of wayPoints.
            if (routeWayPosJSONArray != null && routeWayPosJSONArray.length() > 0) {
                for (int i = 0; i < routeWayPosJSONArray.length(); i++) {
                    JSONObject itemObj = routeWayPosJSONArray.getJSONObject(i);
                    if (itemObj != null) {
                        RouteWayPoint wayPoint = new RouteWayPoint(itemObj.optString("lon", "0"), itemObj.optString("lat", "0"),
                                itemObj.optString("icon", ""), ajxContext.getId());
                        routeWayPoints.add(wayPoint);
                        double wayLon = Double.parseDouble(wayPoint.lon);
                        double wayLat = Double.parseDouble(wayPoint.lat);
                        if (wayLon > 0 && wayLat > 0) {
                            // LatLonPoint takes latitude first, the reverse of the RouteWayPoint
                            // constructor above.
                            wayPoints.add(new LatLonPoint(wayLat, wayLon));
                        }
                    }
                }
            }
            List<RouteWayPoint> freeMarkers = new ArrayList<>();
            // Each free marker is tagged with the Ajx context id. When fromJson gives null, the
            // empty list made above is sent instead.
            FreeMarkerList list = FreeMarkerList.fromJson(rootJsonObject.optJSONArray("freeMarkers"), ajxContext.getId());
            if (list != null) {
                freeMarkers = list.markers;
            }

            // Same extra 100 units on top and bottom as in the list format.
            leftPix = DimensionUtils.standardUnitToPixel(marginLeft);
            topPix = DimensionUtils.standardUnitToPixel(marginTop + 100);
            rightPix = DimensionUtils.standardUnitToPixel(marginRight);
            bottomPix = DimensionUtils.standardUnitToPixel(marginBottom + 100);
            // Same rule as the list format: no start ends the request, and no end ends it only
            // when no map was given. Returning here draws nothing and posts no camera fit.
            if (latLng == null || endLatLng == null) {
                if (optionalMap == null || latLng == null) {
                    return;
                }
            }

            // Points of the single path. They are also the only input to the camera bounds below.
            List<LatLng> positions = new ArrayList<>();
            if (type == 1 && routePathJSONArray != null && routePathJSONArray.length() > 0) {
                JSONObject point;
                for (int i = 0; i < routePathJSONArray.length(); i++) {
                    point = (JSONObject) routePathJSONArray.get(i);
                    double lat = point.optDouble("lat");
                    double lon = point.optDouble("lon");
                    positions.add(new LatLng(lat, lon));
                }
                drawRouteLine(ajxContext, map, startPoint, endPoint, viaPosListJSONArray, positions, routeWidth);
            } else {
                // Only this branch sends way points and free markers. The activity is given
                // optionalMap, which may be null.
                newMapActivity.showRoute(new RouteDrawRequest(
                                FeatureToggle.isEnabled(AMapAppGlobal.getApplication())
                                        && "1".contentEquals(isNeedLine) && endLatLng != null,
                                startMillis, latLng, endLatLng, startIcon,
                                endIcon, leftPix, topPix, rightPix, bottomPix,
                                routeWayPoints, freeMarkers),
                        optionalMap, wayPoints);
                // Routes handed to the activity get no camera message from this class.
                return;
            }
            LatLngBounds bounds = this.buildBounds(positions);
            CameraBoundsParams params = new CameraBoundsParams(bounds, leftPix, rightPix, topPix, bottomPix, map, routeCallback);
            Message message = handler.obtainMessage();
            message.what = 1;
            message.obj = params;
            handler.sendMessageDelayed(message, 200);
        } catch (JSONException e) {
            // Logs and drops the rest of the request. Anything added to the map before the error
            // stays there.
            ErrorLogger.logException(e);
        }
    }

    /**
     * pathType "1" and any unknown value use the green texture, "2" uses the "no" texture, and "3"
     * uses grey. The line sits at zIndex 2, under start and end markers at 10 and via markers at
     * 11. startPoint must be non-null; a null endPoint draws no end marker.
     */
    public final void drawRouteSegment(IAjxContext ajxContext, AMap map, CameraStartPointHolder startPoint, RouteEndPoint endPoint,
            JSONArray viaPosItem, List<LatLng> points, String pathType, int routeWidth) throws JSONException {
        // Only the texture differs between the cases. The width converts the dp value to pixels
        // using the app context.
        switch (pathType){
            case "1":
                map.addPolyline(new PolylineOptions()
                        .zIndex(2.0F)
                        .width(RouteWidthUtils.dpToPx(AppContextHolder.getContext(), routeWidth))
                        .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                        .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.sctx_custtexture_green))
                        .addAll(points));
                break;
            case "2":
                map.addPolyline(new PolylineOptions()
                        .zIndex(2.0F)
                        .width(RouteWidthUtils.dpToPx(AppContextHolder.getContext(), routeWidth))
                        .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                        .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.sctx_custtexture_no))
                        .addAll(points));
                break;
            case "3":
                map.addPolyline(new PolylineOptions()
                        .zIndex(2.0F)
                        .width(RouteWidthUtils.dpToPx(AppContextHolder.getContext(), routeWidth))
                        .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                        .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.sctx_custtexture_grey))
                        .addAll(points));
                break;
            default:
                map.addPolyline(new PolylineOptions()
                        .zIndex(2.0F)
                        .width(RouteWidthUtils.dpToPx(AppContextHolder.getContext(), routeWidth))
                        .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                        .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.sctx_custtexture_green))
                        .addAll(points));
                break;
        }
        // Both bubble views are inflated with no parent before any check. endLin is used only when
        // the end point has bubble text.
        View startLin = LayoutInflater.from(ajxContext.getNativeContext()).inflate(R.layout.marker_bubble_point , null);
        View endLin = LayoutInflater.from(ajxContext.getNativeContext()).inflate(R.layout.marker_bubble_point , null);
        MarkerOptions start;
        // With bubble text, the icon and text are set into the bubble layout and rendered into one
        // image by fromView. The icon view keeps its layout default when the icon is null. Without
        // bubble text, the icon bitmap itself is the marker image.
        if (!TextUtils.isEmpty(startPoint.bubbleText)) {
            ImageView iconView = startLin.findViewById(R.id.marker_icon);
            TextView textView = startLin.findViewById(R.id.bubble_text);
            if (startPoint.icon != null) {
                iconView.setImageBitmap(startPoint.icon);
            }
            textView.setText(startPoint.bubbleText);
            start = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromView(startLin))
                    .position(startPoint.position)
                    .zIndex(10.0F)
                    .draggable(true);
        } else {
            start = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(startPoint.icon))
                    .position(startPoint.position)
                    .zIndex(10.0F)
                    .draggable(true);
        }
        // Without an end entry there is no end marker.
        MarkerOptions end = null;
        if (endPoint != null && !TextUtils.isEmpty(endPoint.bubbleText)) {
            ImageView iconView = endLin.findViewById(R.id.marker_icon);
            TextView textView = endLin.findViewById(R.id.bubble_text);
            if (endPoint.icon != null) {
                iconView.setImageBitmap(endPoint.icon);
            }
            textView.setText(endPoint.bubbleText);
            end = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromView(endLin))
                    .position(endPoint.position)
                    .zIndex(10.0F)
                    .draggable(true);
        } else if (endPoint != null) {
            end = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(endPoint.icon))
                    .position(endPoint.position)
                    .zIndex(10.0F)
                    .draggable(true);
        }
        // Start is added before end, and via markers come last. Stacking is decided by the zIndex
        // values, not by this order.
        map.addMarker(start);
        if (end != null) {
            map.addMarker(end);
        }
        // viaPosItem is the via array for this one path only.
        if (viaPosItem != null && viaPosItem.length() > 0) {
            //遍历点内容
            for(int j = 0; j < viaPosItem.length(); j++){
                JSONObject obj = viaPosItem.getJSONObject(j);
                String viaIcon = obj.optString("icon");
                String viaBubbleText = obj.optString("bubbleText");
                String markerType = obj.optString("markerType", "");
                String bubbleColor = obj.optString("bubbleColor", "");

                double pointLon = obj.optDouble("lon");
                double pointLat = obj.optDouble("lat");
                // A via point needs an icon and nonzero lon and lat. Unlike the start and end
                // rules, negative coordinates pass this test.
                if (!TextUtils.isEmpty(viaIcon) && pointLon != 0 && pointLat != 0) {
                    MarkerOptions viaOptions;
                    if (!TextUtils.isEmpty(viaBubbleText)) {
                        View view;
                        // markerType "1" picks the centred bubble layout. Any other value,
                        // including a missing one, uses the standard layout.
                        if (!TextUtils.isEmpty(markerType) && TextUtils.equals("1", markerType)) {
                            view = LayoutInflater.from(ajxContext.getNativeContext()).inflate(R.layout.marker_bubble_point_center, null);
                        }else{
                            view = LayoutInflater.from(ajxContext.getNativeContext()).inflate(R.layout.marker_bubble_point, null);
                        }
                        ImageView iconView = view.findViewById(R.id.marker_icon);
                        TextView textView = view.findViewById(R.id.bubble_text);
                        // The icon is loaded again for each via point; nothing here caches it.
                        iconView.setImageBitmap(AjxImageLoader.loadBitmap(ajxContext, viaIcon));
                        textView.setText(viaBubbleText);
                        // Color.parseColor accepts forms such as "#FF0000" and throws
                        // IllegalArgumentException for a string it cannot parse. That exception is
                        // not a JSONException.
                        if(!TextUtils.isEmpty(bubbleColor)){
                            textView.setTextColor(Color.parseColor(bubbleColor));
                        }
                        viaOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromView(view))
                                .position(new LatLng(pointLat, pointLon))
                                .zIndex(11.0F)
                                .draggable(true);
                    } else {
                        viaOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(AjxImageLoader.loadBitmap(ajxContext, viaIcon)))
                                .position(new LatLng(pointLat, pointLon))
                                .zIndex(11.0F)
                                .draggable(true);
                    }
                    map.addMarker(viaOptions);
                }
            }
        }
    }

    public final void drawRouteLine(IAjxContext ajxContext, AMap map, CameraStartPointHolder startPoint, RouteEndPoint endPoint,
            JSONArray viaPosListJSONArray, List<LatLng> positions, int routeWidth) throws JSONException {
        map.addPolyline(new PolylineOptions()
                .zIndex(2.0F)
                .width(RouteWidthUtils.dpToPx(AppContextHolder.getContext(), routeWidth))
                .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.sctx_custtexture_no))
                .addAll(positions));
        // endLin is inflated even when the end point turns out to have no bubble text.
        View startLin = LayoutInflater.from(ajxContext.getNativeContext()).inflate(R.layout.marker_bubble_point , null);
        View endLin = LayoutInflater.from(ajxContext.getNativeContext()).inflate(R.layout.marker_bubble_point , null);
        MarkerOptions start;
        if (!TextUtils.isEmpty(startPoint.bubbleText)) {
            ImageView iconView = startLin.findViewById(R.id.marker_icon);
            TextView textView = startLin.findViewById(R.id.bubble_text);
            if (startPoint.icon != null) {
                iconView.setImageBitmap(startPoint.icon);
            }
            textView.setText(startPoint.bubbleText);
            start = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromView(startLin))
                    .position(startPoint.position)
                    .zIndex(10.0F)
                    .draggable(true);
        } else {
            start = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(startPoint.icon))
                    .position(startPoint.position)
                    .zIndex(10.0F)
                    .draggable(true);
        }
        // Without an end entry there is no end marker.
        MarkerOptions end = null;
        // An end marker is built only when endPoint is non-null. With bubble text it uses the
        // rendered bubble view; without it, the plain icon bitmap.
        if (endPoint != null && !TextUtils.isEmpty(endPoint.bubbleText)) {
            ImageView iconView = endLin.findViewById(R.id.marker_icon);
            TextView textView = endLin.findViewById(R.id.bubble_text);
            if (endPoint.icon != null) {
                iconView.setImageBitmap(endPoint.icon);
            }
            textView.setText(endPoint.bubbleText);
            end = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromView(endLin))
                    .position(endPoint.position)
                    .zIndex(10.0F)
                    .draggable(true);
        } else if (endPoint != null) {
            end = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(endPoint.icon))
                    .position(endPoint.position)
                    .zIndex(10.0F)
                    .draggable(true);
        }
        map.addMarker(start);
        if (end != null) {
            map.addMarker(end);
        }
        // The via rules match drawRouteSegment: an icon and nonzero coordinates, a centred layout
        // for markerType "1", and an optional text colour.
        if (viaPosListJSONArray != null && viaPosListJSONArray.length() > 0) {
            //遍历点内容
            for(int j = 0; j < viaPosListJSONArray.length(); j++){
                JSONObject obj = viaPosListJSONArray.getJSONObject(j);
                String viaIcon = obj.optString("icon");
                String viaBubbleText = obj.optString("bubbleText");
                String markerType = obj.optString("markerType", "");
                String bubbleColor = obj.optString("bubbleColor", "");

                double pointLon = obj.optDouble("lon");
                double pointLat = obj.optDouble("lat");
                if (!TextUtils.isEmpty(viaIcon) && pointLon != 0 && pointLat != 0) {
                    MarkerOptions viaOptions;
                    if (!TextUtils.isEmpty(viaBubbleText)) {
                        View view;
                        if (!TextUtils.isEmpty(markerType) && TextUtils.equals("1", markerType)) {
                            view = LayoutInflater.from(ajxContext.getNativeContext()).inflate(R.layout.marker_bubble_point_center, null);
                        }else{
                            view = LayoutInflater.from(ajxContext.getNativeContext()).inflate(R.layout.marker_bubble_point, null);
                        }
                        ImageView iconView = view.findViewById(R.id.marker_icon);
                        TextView textView = view.findViewById(R.id.bubble_text);
                        iconView.setImageBitmap(AjxImageLoader.loadBitmap(ajxContext, viaIcon));
                        textView.setText(viaBubbleText);
                        if(!TextUtils.isEmpty(bubbleColor)){
                            textView.setTextColor(Color.parseColor(bubbleColor));
                        }
                        viaOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromView(view))
                                .position(new LatLng(pointLat, pointLon))
                                .zIndex(11.0F)
                                .draggable(true);
                    } else {
                        viaOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(AjxImageLoader.loadBitmap(ajxContext, viaIcon)))
                                .position(new LatLng(pointLat, pointLon))
                                .zIndex(11.0F)
                                .draggable(true);
                    }
                    map.addMarker(viaOptions);
                }
            }
        }
    }

    @Override
    public void addMarkersFromJson(String json, IAjxContext context, AMap map) {
        // Adds, replaces or removes label markers listed under "data", then may fit the camera to
        // every stored marker. A state of 2 removes the listed markers; any other state, including
        // a missing one, adds them. Every exception is caught and logged, including colour parse
        // errors from createLabelMarker. A failing entry stops the rest of the batch but keeps
        // what was already done.
        if (!TextUtils.isEmpty(json)) {
            try {
                Marker item;
                JSONObject jsonObject = new JSONObject(json);
                int state = jsonObject.optInt("state");
                // needFocus defaults to 1, so the camera fits unless the request sends another
                // value.
                int needFocus = jsonObject.optInt("needFocus", 1);
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                int marginLeft = jsonObject.optInt("marginLeft");
                int marginTop = jsonObject.optInt("marginTop");
                int marginRight = jsonObject.optInt("marginRight");
                int marginBottom = jsonObject.optInt("marginBottom");
                // Margins here are converted as given, without the extra 100 units the route
                // formats add to top and bottom.
                int leftPix = DimensionUtils.standardUnitToPixel(marginLeft);
                int topPix = DimensionUtils.standardUnitToPixel(marginTop);
                int rightPix = DimensionUtils.standardUnitToPixel(marginRight);
                int bottomPix = DimensionUtils.standardUnitToPixel(marginBottom);
                // Missing or empty data does nothing at all, including no camera move.
                if (jsonArray != null && jsonArray.length() > 0) {
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject itemObj = jsonArray.optJSONObject(i);
                        if (itemObj != null) {
                            double lon = itemObj.optDouble("lon");
                            double lat = itemObj.optDouble("lat");
                            // Both coordinates must be above zero. A missing one is NaN and fails,
                            // so the entry is skipped without touching any stored marker, even
                            // when state is 2.
                            if (!(lon > 0 && lat > 0)) {
                                continue;
                            }
                            TextMarkerSpec marker = new TextMarkerSpec();
                            int markerId = itemObj.optInt("id");
                            marker.setId(markerId);
                            String iconPath = itemObj.optString("icon");
                            marker.setPosition(new LatLng(lat, lon));
                            if (!TextUtils.isEmpty(iconPath)) {
                                if (iconPath.contains("@2x")) {
                                    iconPath = iconPath.replace("@2x", "");
                                }
                                marker.setIcon(AjxImageLoader.loadBitmap(context, iconPath));
                            }
                            marker.setText(itemObj.optString("text"));
                            marker.setTextFontSize(itemObj.optInt("textFontSize"));
                            marker.setDirection(itemObj.optInt("direction"));
                            marker.setTextColor(itemObj.optString("textColor"));
                            marker.setTextWidthLimit(itemObj.optInt("textWidthLimit"));
                            marker.setTextPadding(itemObj.optInt("textPadding"));

                            // Removal uses only the id; the rest of the parsed spec plays no part.
                            if (state == 2) {
                                this.removeMarkerById(marker.getId());
                            } else {
                                // The new marker is added before the old one is removed. When
                                // createLabelMarker returns null because there is neither text nor
                                // an icon, the old marker under that id stays.
                                item = this.createLabelMarker(context, map, marker);
                                if (item != null) {
                                    // A marker already stored under this id leaves the map first.
                                    this.removeMarkerById(markerId);
                                    // Put comes after removeMarkerById. That method deletes the
                                    // key, so calling it after the put would take the new marker
                                    // off the map.
                                    this.markers.put(markerId, item);
                                }
                            }
                        }
                    }

                    // The fit covers every marker in the array, not only this batch, so markers
                    // stored by earlier calls widen the bounds. Padding is passed in left, right,
                    // top, bottom order.
                    if (needFocus == 1) {
                        List<LatLng> positions = new ArrayList<>();
                        for (int i = 0; i < this.markers.size(); i++) {
                            Marker marker = markers.valueAt(i);
                            positions.add(marker.getPosition());
                        }

                        LatLngBounds bounds = this.buildBounds(positions);
                        map.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, leftPix, rightPix, topPix, bottomPix));
                    }

                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

        }
    }

    @Override
    public void updateMapVisibility(String json){
        // Returns silently when there is no map instance or no NewMapActivity. In either case the
        // json is not parsed.
        if(MapStateManager.getInstance().getMapInstance() == null){
            return;
        }
        NewMapActivity mainActivity = AMapAppGlobal.getNewMapActivity();
        if (mainActivity == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The map is shown only for a visibility of exactly 1, which is also the default; any
            // other value hides it. The annotation view defaults to hidden (0). "pr" defaults to
            // 60 and is passed to showMap.
            int visibility = jsonObject.optInt("visibility", 1);
            int annotationViewVisibility = jsonObject.optInt("annotationViewVisibility", 0);
            int refreshInterval = jsonObject.optInt("pr", 60);

            if(visibility == 1){
                mainActivity.showMap(refreshInterval);
            }else{
                mainActivity.hideMap();
            }

            if(annotationViewVisibility == 1){
                mainActivity.showAnnotationView();
            }else {
                mainActivity.hideAnnotationView();
            }

        } catch (JSONException e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Builds one label marker. With text, it renders a bold TextView, with the icon placed by
     * direction. With only an icon, it uses the plain bitmap. With neither, it returns null and
     * adds nothing. Sizes arrive in standard units and are converted to pixels. Color.parseColor
     * throws IllegalArgumentException for an empty or unparseable textColor.
     */
    public final Marker createLabelMarker(IAjxContext context, AMap map, TextMarkerSpec markerSpec){
        if (!TextUtils.isEmpty(markerSpec.getText())) {
            TextView textView = new TextView(context.getNativeContext());
            // COMPLEX_UNIT_PX is used because the size is already in pixels; the default sp unit
            // would apply the screen density again.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.standardUnitToPixel(markerSpec.getTextFontSize()));
            textView.setTextColor(Color.parseColor(markerSpec.getTextColor()));
            textView.setText(markerSpec.getText());
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            // textWidthLimit sets a fixed width, so the text wraps inside it.
            textView.setWidth(DimensionUtils.standardUnitToPixel(markerSpec.getTextWidthLimit()));
            // The default anchor is bottom centre: the point sits under the middle of the label's
            // bottom edge. Direction 1 keeps this anchor.
            float anchorU = 0.5f;
            float anchorV = 1;
            int drawablePadding = DimensionUtils.standardUnitToPixel(markerSpec.getTextPadding());
            if (markerSpec.getIcon() != null) {
                Drawable drawable = new BitmapDrawable(context.getNativeContext().getResources(), markerSpec.getIcon());
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                // Directions other than 1 to 4 leave the icon off the label, even though its
                // bounds are set.
                switch (markerSpec.getDirection()) {
                    case 1:
                        // Icon below the text, so with the bottom-centre anchor the icon's base
                        // sits on the point.
                        textView.setCompoundDrawables(null, null, null, drawable);
                        break;
                    case 2:
                        textView.setCompoundDrawables(null, null, drawable, null);
                        // The width grows by the icon width plus padding, so the text keeps its
                        // full limit. Example: a limit converting to 100 px, a 40 px icon and 8 px
                        // padding give 148 px.
                        textView.setWidth(DimensionUtils.standardUnitToPixel(markerSpec.getTextWidthLimit()) + drawable.getMinimumWidth()
                                + drawablePadding);
                        // Icon to the right of the text, so the anchor moves near the right edge,
                        // where the icon is.
                        anchorU = 0.9f;
                        anchorV = 0.6f;
                        break;
                    case 3:
                        textView.setCompoundDrawables(null, drawable, null, null);
                        // Icon above the text. The anchor rises to 40% of the height, near the
                        // icon instead of the text's bottom.
                        anchorV = 0.4f;
                        break;
                    case 4:
                        textView.setCompoundDrawables(drawable, null, null, null);
                        textView.setWidth(DimensionUtils.standardUnitToPixel(markerSpec.getTextWidthLimit()) + drawable.getMinimumWidth()
                                + drawablePadding);
                        // Icon to the left, mirroring direction 2 with the anchor near the left
                        // edge.
                        anchorU = 0.1f;
                        anchorV = 0.6f;
                        break;
                }
            }
            // Padding has no visible effect when no icon is attached.
            textView.setCompoundDrawablePadding(drawablePadding);

            // setFlat keeps the marker flat on the map plane. zIndex 11 puts labels at the same
            // level as route via markers.
            MarkerOptions options = new MarkerOptions()
                    .position(markerSpec.getPosition())
                    .icon(BitmapDescriptorFactory.fromView(textView))
                    .anchor(anchorU, anchorV)
                    .setFlat(true)
                    .zIndex(11.0F);
            return map.addMarker(options);
        } else if (markerSpec.getIcon() != null) {
            // With no anchor set, the library's default anchor applies to icon-only markers.
            MarkerOptions options = new MarkerOptions()
                    .position(markerSpec.getPosition())
                    .icon(BitmapDescriptorFactory.fromBitmap(markerSpec.getIcon()))
                    .setFlat(true)
                    .zIndex(11.0F);
            return map.addMarker(options);
        }
        return null;
    }

    /**
     * Static, so pending messages do not hold the overlay. The constructor argument is not kept.
     * handleMessage does not check what and expects obj to be a CameraBoundsParams with a non-null
     * map. The params' callback, when there is one, hears how the camera animation ended.
     */
    public static class CameraAnimateHandler extends Handler{

        public CameraAnimateHandler(AjxMapRouteOverlay overlay){
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The bounds and padding were fixed when the message was built, so the fit does not
            // see later changes to the map.
            CameraBoundsParams params = (CameraBoundsParams)msg.obj;
            AMap map = params.map;
            // Padding arguments follow newLatLngBoundsRect's order: left, right, top, bottom.
            // CameraBoundsParams stores them under matching names.
            map.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(params.bounds, params.paddingLeft, params.paddingRight, params.paddingTop, params.paddingBottom),
                    new AMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            // A null callback, as drawRoutesFromJson passes, makes both outcomes
                            // silent.
                            if (params.callback != null) {
                                params.callback.onFinish();
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (params.callback != null) {
                                params.callback.onCancel();
                            }
                        }
                    });
        }

    }

    /**
     * Holds one pending camera fit. As an inner, non-static class, each instance keeps a reference
     * to the overlay that built it while its message waits in the queue. The constructor takes
     * padding in left, right, top, bottom order, not the order the fields are declared.
     */
    public class CameraBoundsParams{
        public LatLngBounds bounds;
        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;
        public AMap map;
        public RouteCallback callback;

        public CameraBoundsParams(LatLngBounds bounds, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, AMap map, RouteCallback callback) {
            this.bounds = bounds;
            this.paddingLeft = paddingLeft;
            this.paddingRight = paddingRight;
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
            this.map = map;
            this.callback = callback;
        }

    }
}
