// Stand-in for the Sophon security SDK: a location fix and when it was taken.
package com.sophon.securitydefence.bean;

import android.location.Location;

public class GpsInfo {
    public final Location location;
    public final long timestamp;

    public GpsInfo(Location location, long timestamp) {
        this.location = location;
        this.timestamp = timestamp;
    }
}
