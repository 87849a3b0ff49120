// Stand-in for the AMap SDK's Marker: the options it was added with, on the map that holds it.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
    public final MarkerOptions options;
    private final AMap map;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        map.markers.remove(this);
    }
}
