/*
 * Keeps coordinates and icon as the raw text the page gave, with the context id; nothing here
 * parses or checks them.
 */
package unnamed;

/**
 * A way point as the AJX page gives it, with the id of the page's context.
 */
public class RouteWayPoint {
    public final String lon;
    public final String lat;
    public final String icon;
    public final long contextId;

    public RouteWayPoint(String lon, String lat, String icon, long contextId) {
        this.lon = lon;
        this.lat = lat;
        this.icon = icon;
        this.contextId = contextId;
    }
}
