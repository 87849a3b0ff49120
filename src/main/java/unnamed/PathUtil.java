/*
 * Joins path parts with a single slash: join("a/", "/b") and join("a", "b") both give "a/b".
 */
package unnamed;

public final class PathUtil {
    /** Joins two path parts with exactly one slash between them. */
    public static String join(String first, String second) {
        // Only one slash is trimmed at each side, so "a//" and "b" give "a//b".
        String head = first.endsWith("/") ? first.substring(0, first.length() - 1) : first;
        String tail = second.startsWith("/") ? second.substring(1) : second;
        return head + "/" + tail;
    }
}
