package unnamed;

import com.bailongma.ajx3.ocr.cameraview.AspectRatio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The preview sizes known for each aspect ratio.
 */
public class SettingsHolder {
    public final Map<AspectRatio, List<PreviewSize>> sizes = new HashMap<>();

    public List<PreviewSize> getSizes(AspectRatio ratio) {
        return sizes.get(ratio);
    }
}
