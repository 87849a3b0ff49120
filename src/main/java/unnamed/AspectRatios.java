/*
 * A single shared 4:3 ratio used as the default.
 */
package unnamed;

import com.bailongma.ajx3.ocr.cameraview.AspectRatio;

public final class AspectRatios {
    public static final AspectRatio DEFAULT = new AspectRatio(4, 3);
}
