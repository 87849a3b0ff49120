/*
 * Groups preview sizes by their reduced aspect ratio, so sizes with the same shape share one list.
 */
package unnamed;

import com.bailongma.ajx3.ocr.cameraview.AspectRatio;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The preview sizes known for each aspect ratio.
 */
public class SettingsHolder {
    public final Map<AspectRatio, List<PreviewSize>> sizes = new HashMap<>();

    public List<PreviewSize> getSizes(AspectRatio ratio) {
        // Null for a ratio that has no sizes, not an empty list.
        return sizes.get(ratio);
    }

    /**
     * Keeps the size under its ratio in lowest terms: 1920x1080 under 16:9.
     */
    public void add(PreviewSize size) {
        // Divides both sides by their gcd: 1280x720 has gcd 80, which gives 16:9, the same ratio
        // as 1920x1080.
        int gcd = BigInteger.valueOf(size.width).gcd(BigInteger.valueOf(size.height)).intValue();
        AspectRatio ratio = new AspectRatio(size.width / gcd, size.height / gcd);
        sizes.computeIfAbsent(ratio, r -> new ArrayList<>()).add(size);
    }
}
