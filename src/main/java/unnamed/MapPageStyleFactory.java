/*
 * Builds a new, empty MapPageStyle on every call.
 */
package unnamed;

public final class MapPageStyleFactory {
    public static MapPageStyle create() {
        return new MapPageStyle();
    }
}
