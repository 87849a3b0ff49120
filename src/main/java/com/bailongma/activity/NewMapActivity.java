/*
 * Builds a full-screen map with a hidden frame stacked above it, and draws route markers and lines
 * onto a map for outside callers. showRoute adds to routeMarkers and routeLines and hideRoute
 * empties them. Both lists therefore hold everything drawn since the last hideRoute, and calls in
 * between pile up. The remaining show and hide methods only toggle visibility, while showMap and
 * touch also store a value in a public field.
 */
package com.bailongma.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

import unnamed.AjxImageLoader;
import unnamed.RouteDrawRequest;
import unnamed.RouteWayPoint;

/**
 * The launcher: the map, with an annotation view above it. Routes handed in by the overlay are drawn
 * here and removed again by hideRoute.
 */
public class NewMapActivity extends Activity {
    public MapView mapView;
    public View annotationView;
    /**
     * Last interval given to showMap; the map view itself is not told of it.
     */
    public int refreshInterval;
    public long lastTouchMillis;
    /**
     * Every marker drawn by showRoute since the last hideRoute, across calls and across target
     * maps; the camera fit reads the whole list.
     */
    public final List<Marker> routeMarkers = new ArrayList<>();
    public final List<Polyline> routeLines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mapView = new MapView(this);
        annotationView = new FrameLayout(this);
        // The annotation frame starts hidden until showAnnotationView is called.
        annotationView.setVisibility(View.GONE);
        root.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the map, so FrameLayout draws it above the map.
        root.addView(annotationView);
        setContentView(root);
    }

    /**
     * Draws the start and end markers, the way points and free markers, and the line through the way
     * points when the request asks for it, on the given map or this screen's own; then fits the
     * camera over every route marker drawn so far inside the request's padding.
     */
    public void showRoute(RouteDrawRequest request, AMap map, List<LatLonPoint> wayPoints) {
        // A null map falls back to this screen's own map.
        AMap target = map != null ? map : mapView.getMap();
        addRouteMarker(target, request.start, request.startIcon);
        addRouteMarker(target, request.end, request.endIcon);
        List<RouteWayPoint> markers = new ArrayList<>();
        // Way points come before free markers, and either list may be null.
        if (request.wayPoints != null) markers.addAll(request.wayPoints);
        if (request.freeMarkers != null) markers.addAll(request.freeMarkers);
        for (RouteWayPoint point : markers) {
            double lat = Double.parseDouble(point.lat);
            double lon = Double.parseDouble(point.lon);
            // Only points with both coordinates above zero are drawn, so a zero or negative
            // latitude or longitude is skipped.
            if (lat > 0 && lon > 0) {
                // An empty icon name gives a null bitmap; otherwise AjxImageLoader reads it, and
                // that can also give null.
                Bitmap icon = point.icon.isEmpty() ? null : AjxImageLoader.loadBitmap(null, point.icon);
                addRouteMarker(target, new LatLng(lat, lon), icon);
            }
        }
        if (request.needLine) {
            List<LatLng> line = new ArrayList<>();
            // The line runs from start through the wayPoints argument, not request.wayPoints, to
            // end; zIndex 2 keeps it below the markers at 10.
            line.add(request.start);
            if (wayPoints != null) {
                for (LatLonPoint point : wayPoints) {
                    line.add(new LatLng(point.latitude, point.longitude));
                }
            }
            line.add(request.end);
            routeLines.add(target.addPolyline(new PolylineOptions().zIndex(2.0F).addAll(line)));
        }
        // With no marker there are no bounds to fit, so the camera stays where it is.
        if (routeMarkers.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Bounds span markers from earlier calls too, so two showRoute calls without hideRoute fit
        // both routes; line points count only where a marker sits on them.
        for (Marker marker : routeMarkers) {
            builder.include(marker.getPosition());
        }
        // Padding goes in left, right, top, bottom order, as newLatLngBoundsRect takes it.
        target.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), request.paddingLeft,
                request.paddingRight, request.paddingTop, request.paddingBottom));
    }

    /**
     * Skips a null position, so a request without a start or end draws no marker for it; each
     * drawn marker is recorded so hideRoute can remove it.
     */
    private void addRouteMarker(AMap map, LatLng position, Bitmap icon) {
        if (position == null) {
            return;
        }
        routeMarkers.add(map.addMarker(new MarkerOptions().position(position).zIndex(10.0F)
                .icon(BitmapDescriptorFactory.fromBitmap(icon))));
    }

    /**
     * Removes every recorded marker and line from whichever map holds it, then clears the lists so
     * the next showRoute fits only its own markers.
     */
    public void hideRoute() {
        for (Marker marker : routeMarkers) {
            marker.remove();
        }
        for (Polyline line : routeLines) {
            line.remove();
        }
        routeMarkers.clear();
        routeLines.clear();
    }

    public void showMap(int refreshInterval) {
        this.refreshInterval = refreshInterval;
        mapView.setVisibility(View.VISIBLE);
    }

    public void hideMap() {
        mapView.setVisibility(View.GONE);
    }

    public void showAnnotationView() {
        annotationView.setVisibility(View.VISIBLE);
    }

    public void hideAnnotationView() {
        annotationView.setVisibility(View.GONE);
    }

    public void touch(long millis) {
        lastTouchMillis = millis;
    }
}
