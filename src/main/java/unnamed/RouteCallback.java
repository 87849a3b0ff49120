package unnamed;

/**
 * Handed in by the caller of a route draw.
 */
public interface RouteCallback {
}
