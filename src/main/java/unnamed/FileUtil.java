/*
 * Deletes a file tree depth first, so each folder is already empty when its own delete runs.
 */
package unnamed;

import java.io.File;

public final class FileUtil {
    /** Deletes a file, or a folder with everything in it. */
    public static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion at the leaves.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
