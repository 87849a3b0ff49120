/*
 * Builds the SDK's file paths from the context that SecurityManager holds, all under a "security"
 * folder in the app's files directory.
 */
package unnamed;

import com.autonavi.utils.encrypt.MD5Util;

import java.io.File;

/**
 * The security SDK's files: its storage folder, the folder the model is decoded into, and the MD5s
 * of the stored config and model ("" when a file is missing).
 */
public final class SecurityFileManager {
    public static final SecurityFileManager INSTANCE = new SecurityFileManager();

    public static SecurityFileManager getInstance() {
        return INSTANCE;
    }

    public String getStorageDir() {
        // mkdirs runs on every call, so the folder exists before any path built from it is used;
        // nothing happens when the folder is already there.
        File dir = new File(SecurityManager.getInstance().getContext().getFilesDir(), "security");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public File getModeDecodeDir() {
        return new File(getStorageDir(), "mode_decode");
    }

    public String getConfigMd5() {
        // Each MD5 is worked out from the file's current content on every call; nothing is cached.
        return MD5Util.getFileMD5(new File(getStorageDir(), "config"));
    }

    public String getModeMd5() {
        return MD5Util.getFileMD5(new File(getStorageDir(), "mode"));
    }
}
