// Stand-in for the AJX engine's bundle files. Bundles lie under one folder, named by the system
// property ajx.bundle.dir: <folder>/<bundle name>/<patch index>/<file path in the bundle>.
package com.autonavi.jni.ajx3.platform.ackor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class AjxFileInfo {
    static File root() {
        return new File(System.getProperty("ajx.bundle.dir", "ajx"));
    }

    /** The first segment of the path when a bundle of that name exists, else null. */
    public static String getBundleName(String filePath) {
        int slash = filePath.indexOf('/');
        String name = slash > 0 ? filePath.substring(0, slash) : null;
        return name != null && new File(root(), name).isDirectory() ? name : null;
    }

    /** The highest numbered patch folder of the bundle, or -1 when it has none. */
    public static int getLatestPatchIndex(String bundleName) {
        int latest = -1;
        String[] patches = new File(root(), bundleName).list();
        for (String patch : patches == null ? new String[0] : patches) {
            if (patch.matches("\\d+")) {
                latest = Math.max(latest, Integer.parseInt(patch));
            }
        }
        return latest;
    }

    public static byte[] getFileDataByPath(String filePath, int patchIndex) throws IOException {
        int slash = filePath.indexOf('/');
        File bundle = new File(root(), filePath.substring(0, slash));
        return Files.readAllBytes(new File(new File(bundle, String.valueOf(patchIndex)), filePath.substring(slash + 1)).toPath());
    }
}
