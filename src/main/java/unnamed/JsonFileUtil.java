/*
 * Lists, checks and writes files named by path strings, for JSON kept on disk.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class JsonFileUtil {
    /** True for a folder that is missing or holds nothing. */
    public static boolean isEmptyDir(String dir) {
        return listFileNames(dir).isEmpty();
    }

    public static List<String> listFileNames(String dir) {
        // File.list gives null when the path is missing or isn't a folder. That null becomes an
        // empty list, which isEmptyDir then reports as empty.
        String[] names = new File(dir).list();
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    /** Writes the JSON text to the file, making its folder. Failures are logged. */
    public static void write(String json, String path) {
        File file = new File(path);
        // Builds every missing folder above the file first, so Files.write only has to create the
        // file.
        file.getParentFile().mkdirs();
        try {
            // With no open options, Files.write creates the file or truncates it, so old content
            // is replaced and not appended to.
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }
}
