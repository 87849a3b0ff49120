// Stand-in for the AJX engine's unit conversion: one standard unit is one density-independent
// pixel of the device.
package com.autonavi.minimap.ajx3.util;

import android.content.res.Resources;

public final class DimensionUtils {
    public static int standardUnitToPixel(float standardUnit) {
        return Math.round(standardUnit * Resources.getSystem().getDisplayMetrics().density);
    }
}
