/*
 * Turns an icon path into a Bitmap. A plain file path is decoded directly, and a bundle path is
 * read through AjxFileInfo at that bundle's latest patch.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.autonavi.jni.ajx3.platform.ackor.AjxFileInfo;
import com.autonavi.minimap.ajx3.context.IAjxContext;

/**
 * Loads an icon that an AJX page names: path://bundle/... from the AJX bundle, anything else from a
 * file. Returns null when the icon can't be read.
 */
public final class AjxImageLoader {
    public static Bitmap loadBitmap(IAjxContext context, String path) {
        if (!path.startsWith("path://")) {
            return BitmapFactory.decodeFile(path);
        }
        String filePath = path.substring(7);
        String bundleName = AjxFileInfo.getBundleName(filePath);
        // A path without a bundle name can't be located, so it gives null.
        if (TextUtils.isEmpty(bundleName)) {
            return null;
        }
        try {
            byte[] bytes = AjxFileInfo.getFileDataByPath(filePath, AjxFileInfo.getLatestPatchIndex(bundleName));
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }
}
