package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.autonavi.minimap.ajx3.context.AjxContext;
import com.autonavi.minimap.common.R;
import com.bailongma.activity.NewMapActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MapOverlayTest {
    /**
     * Icon path used by most points; it names b/a.png without a patch, and the 6-pixel width the
     * tests expect shows it resolves to b/2, the higher of the two patches written in setUp.
     */
    private static final String ICON = "icon:'path://b/a.png'";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every view the inflater factory creates, in creation order; text() searches it to reach
     * bubble views that the overlay does not expose.
     */
    private final List<View> views = new ArrayList<>();
    private NewMapActivity activity;
    /**
     * The activity's own map, where calls without a map argument draw.
     */
    private AMap own;
    /**
     * Map passed explicitly to drawRouteWithCallback and addMarkersFromJson; its public polylines,
     * markers and camera fields are read directly.
     */
    private final AMap given = new AMap();
    private AjxContext ajx;
    private AjxMapRouteOverlay overlay;

    @Before
    public void setUp() throws Exception {
        // Patch 1 gets a 3-pixel-wide image and patch 2 a 6-pixel one, so a marker bitmap 6 wide
        // shows which patch was chosen.
        png("1", 3);
        png("2", 6);
        System.setProperty("ajx.bundle.dir", tmp.getRoot().getPath());
        activity = Robolectric.setupActivity(NewMapActivity.class);
        own = activity.mapView.getMap();
        ajx = new AjxContext(activity, 7);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The factory builds each tag as an android.widget class and records it. Returning null on
        // an unknown class lets the inflater fall back to its own creation, so such views still
        // inflate but are not recorded.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context c, AttributeSet a) {
                // The four-argument form ignores the parent and shares the recording path.
                return onCreateView(name, c, a);
            }

            public View onCreateView(String name, Context c, AttributeSet a) {
                try {
                    View v = inflater.createView(name, "android.widget.", a);
                    views.add(v);
                    return v;
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        });
        overlay = new AjxMapRouteOverlay();
    }

    /**
     * Writes tmp/b/<patch>/a.png as a PNG of the given width and height 4.
     */
    private void png(String patch, int width) throws Exception {
        File dir = new File(tmp.getRoot(), "b/" + patch);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.png"))) {
            Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Builds a point literal whose lon is lat + 90, matching ll(); p(30, "") gives
     * {lat:30.0,lon:120.0}. The more text is spliced in before the closing brace, so it must start
     * with a comma.
     */
    private static String p(double lat, String more) {
        return "{lat:" + lat + ",lon:" + (lat + 90) + more + "}";
    }

    /**
     * Reads the bitmap placed in the marker's icon so its width can be checked.
     */
    private static Bitmap bmp(Marker m) {
        return m.options.icon.bitmap;
    }

    /**
     * Positions of the markers in the order they were added to the map.
     */
    private static List<LatLng> at(List<Marker> markers) {
        List<LatLng> out = new ArrayList<>();
        for (Marker m : markers) out.add(m.getPosition());
        return out;
    }

    private static LatLng ll(double lat) {
        return new LatLng(lat, lat + 90);
    }

    /**
     * Advances the main looper by 200 ms so that posted, delayed camera fits and callbacks run.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Returns the first recorded TextView whose text equals s exactly, and fails with s as the
     * message when none matches.
     */
    private TextView text(String s) {
        for (View v : views) if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        throw new AssertionError(s);
    }

    /**
     * Asserts the map's last camera update: southwest is ll(s), northeast is ll(n), and padding is
     * in left, right, top, bottom order.
     */
    private static void camera(AMap map, double s, double n, int l, int r, int t, int b) {
        CameraUpdate c = map.camera;
        assertEquals(ll(s), c.bounds.southwest);
        assertEquals(ll(n), c.bounds.northeast);
        assertEquals(List.of(l, r, t, b), List.of(c.paddingLeft, c.paddingRight, c.paddingTop, c.paddingBottom));
    }

    /**
     * Five list segments, where the last has its pickup at lat 0 and the fourth has the unknown
     * pathType x. Four polylines come out, all routeWidth 10, with textures green, no, grey,
     * green. Markers cover only the first four segments, but the deferred fit still spans the
     * route paths up to 34.5. Padding adds 100 to the top and bottom margins (6 becomes 106, 2
     * becomes 102), while left 4 and right 8 stay.
     */
    @Test
    public void routeSegmentsAreDrawnOnTheGivenMapAndFittedLater() {
        // Segment i has its pickup at 30+i and its end at 30.5+i; types[i] becomes its pathType.
        String[] types = {"1", "2", "3", "x", "1"};
        List<String> up = new ArrayList<>(), end = new ArrayList<>(), path = new ArrayList<>(), via = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            double a = 30 + i, b = a + .5;
            // Segment 4's pickup is at lat 0, lon 124; only segment 0's pickup carries bubble
            // text.
            up.add(i == 4 ? "{lat:0,lon:124}" : p(a, "," + ICON + (i == 0 ? ",bubbleText:'Up'" : "")));
            end.add(p(b, "," + ICON));
            path.add("{pathType:'" + types[i] + "',routePath:[" + p(a, "") + "," + p(b, "") + "]}");
            // Only segment 0 has via points: 30.2 with bubble text, markerType 1 and a red bubble
            // color, and 30.3 with just an icon.
            via.add(i > 0 ? "[]" : "[" + p(30.2, "," + ICON + ",bubbleText:'V',markerType:'1',bubbleColor:'#FF0000'")
                    + "," + p(30.3, "," + ICON) + "]");
        }
        overlay.drawRouteWithCallback("{versionCode:'1',type:1,routeWidth:10,marginLeft:4,marginTop:6,marginRight:8,"
                + "marginBottom:2,pickUpPosList:" + up + ",endPosList:" + end + ",routePathList:" + path
                + ",viaPosList:" + via + "}", ajx, given, null);
        List<Integer> textures = new ArrayList<>();
        for (Polyline l : given.polylines) {
            textures.add(l.options.texture.resourceId);
            assertEquals(10f, l.options.width, 0);
        }
        // Type 1 maps to the green texture, type 2 to the no texture and type 3 to grey.
        assertEquals(List.of(R.drawable.sctx_custtexture_green, R.drawable.sctx_custtexture_no,
                R.drawable.sctx_custtexture_grey, R.drawable.sctx_custtexture_green), textures);
        assertEquals(List.of(ll(30), ll(30.5)), given.polylines.get(0).options.points);
        // Markers come per segment as pickup, then end, then that segment's via points.
        assertEquals(List.of(ll(30), ll(30.5), ll(30.2), ll(30.3), ll(31), ll(31.5), ll(32), ll(32.5), ll(33), ll(33.5)),
                at(given.markers));
        // Marker 1 is segment 0's end; its width of 6 shows the patch-2 icon.
        assertEquals(6, bmp(given.markers.get(1)).getWidth());
        TextView upText = text("Up");
        // The bubble for the text Up is a layout whose second child is an ImageView with the icon
        // drawable set.
        assertNotNull(((ImageView) ((ViewGroup) upText.getParent()).getChildAt(1)).getDrawable());
        TextView v = text("V");
        // The color #FF0000 becomes opaque red 0xFFFF0000 on the via bubble's text.
        assertEquals(0xFFFF0000, v.getCurrentTextColor());
        // markerType 1 selects the point-center bubble layout.
        assertEquals(R.layout.marker_bubble_point_center, ((View) v.getParent()).getSourceLayoutResId());
        // The camera does not move synchronously; the fit is posted and lands only after idle().
        assertNull(given.camera);
        idle();
        camera(given, 30, 34.5, 4, 8, 106, 102);
    }

    /**
     * Type 2 without a map argument draws on the activity map. With isNeedLine '1' and empty
     * routePaths, each segment gets a straight line from its pickup to its end. The camera fits at
     * once, with no idle, over all four markers, and adds 100 to the top and bottom margins as
     * type 1 does.
     */
    @Test
    public void otherTypesReachShowRouteOnTheActivityMapAndHide() {
        overlay.drawRoutesFromJson("{versionCode:'1',type:2,isNeedLine:'1',marginLeft:4,marginTop:6,marginRight:8,"
                + "marginBottom:2,pickUpPosList:[" + p(30, "," + ICON) + "," + p(32, "") + "],endPosList:["
                + p(31, "") + "," + p(33, "") + "],routePathList:[{routePath:[]},{routePath:[]}],viaPosList:[]}", ajx);
        assertEquals(List.of(ll(30), ll(31), ll(32), ll(33)), at(own.markers));
        assertEquals(6, bmp(own.markers.get(0)).getWidth());
        assertEquals(List.of(ll(30), ll(31)), own.polylines.get(0).options.points);
        assertEquals(List.of(ll(32), ll(33)), own.polylines.get(1).options.points);
        camera(own, 30, 33, 4, 8, 106, 102);
        // hideRouteOverlay clears every marker and polyline from the activity map.
        overlay.hideRouteOverlay();
        assertTrue(own.markers.isEmpty() && own.polylines.isEmpty());
    }

    /**
     * Uses the single-route keys instead of the lists. Type 1 with no pathType uses the no texture
     * and keeps the route points in order. After idle it fits over the route path only, 29 to 31,
     * with padding 0, 0, 6+100, 0+100. Type 2 joins pickup, way points and end into one line and
     * drops the way point at lat 0. It adds freeMarkers as markers and fits at once over all
     * markers, up to 35.
     */
    @Test
    public void singleRouteFormat() {
        // Both draws share these endpoints and a top margin of 6; no other margin is set, so left
        // and right stay 0.
        String ends = "pickUpPos:" + p(30, "," + ICON) + ",endPos:" + p(31, "") + ",marginTop:6,";
        overlay.drawRouteWithCallback("{type:1,routeWidth:5," + ends + "routePath:[" + p(30, "") + "," + p(29, "") + ","
                + p(31, "") + "],viaPos:[" + p(30.5, "," + ICON) + "]}", ajx, given, null);
        assertEquals(R.drawable.sctx_custtexture_no, given.polylines.get(0).options.texture.resourceId);
        assertEquals(List.of(ll(30), ll(29), ll(31)), given.polylines.get(0).options.points);
        assertEquals(List.of(ll(30), ll(31), ll(30.5)), at(given.markers));
        idle();
        camera(given, 29, 31, 0, 0, 106, 100);

        overlay.drawRoutesFromJson("{type:2,isNeedLine:'1'," + ends + "routeWayPos:[" + p(30.2, "," + ICON) + ","
                + p(0, "") + "],freeMarkers:[" + p(35, "") + "]}", ajx);
        assertEquals(List.of(ll(30), ll(31), ll(30.2), ll(35)), at(own.markers));
        // Marker 2 is the way point at 30.2, which carries the icon.
        assertEquals(6, bmp(own.markers.get(2)).getWidth());
        assertEquals(List.of(ll(30), ll(30.2), ll(31)), own.polylines.get(0).options.points);
        camera(own, 30, 35, 0, 0, 106, 100);
    }

    /**
     * Builds a list-format type 1 body without its closing brace, so callers can append viaPosList
     * or just the brace.
     */
    private static String segments(String up, String end, String paths) {
        return "{versionCode:'1',type:1,pickUpPosList:[" + up + "],endPosList:[" + end + "],routePathList:[" + paths + "]";
    }

    /**
     * Both the single and the list format of type 1 draw on the activity map when no map is
     * passed. The second draw leaves the first in place, giving two polylines and four markers.
     * The camera holds the last fit, from the second draw, whose only path point is 32. So both
     * corners are ll(32), with 100 padding at top and bottom.
     */
    @Test
    public void typeOneWithoutAGivenMapDrawsOnTheActivityMap() {
        overlay.drawRoutesFromJson("{type:1,pickUpPos:" + p(30, "") + ",endPos:" + p(31, "") + ",routePath:[" + p(30, "") + "]}", ajx);
        overlay.drawRoutesFromJson(segments(p(32, ""), p(33, ""), "{routePath:[" + p(32, "") + "]}") + ",viaPosList:[]}", ajx);
        idle();
        assertEquals(2, own.polylines.size());
        assertEquals(List.of(ll(30), ll(31), ll(32), ll(33)), at(own.markers));
        camera(own, 32, 32, 0, 0, 100, 100);
    }

    /**
     * Two pickups but one end: each segment still gets its polyline, and the second segment gets
     * only its pickup marker at 32.
     */
    @Test
    public void aSegmentWithoutItsEndEntryOnAGivenMapDrawsOnlyItsStart() {
        overlay.drawRouteWithCallback(segments(p(30, "") + "," + p(32, ""), p(31, ""),
                "{routePath:[" + p(30, "") + "]},{routePath:[" + p(32, "") + "]}") + ",viaPosList:[]}", ajx, given, null);
        assertEquals(2, given.polylines.size());
        assertEquals(List.of(ll(30), ll(31), ll(32)), at(given.markers));
    }

    /**
     * Omitting viaPosList entirely still draws the route and both of its end markers.
     */
    @Test
    public void listFormatWithoutViaPoints() {
        overlay.drawRouteWithCallback(segments(p(30, ""), p(31, ""), "{routePath:[" + p(30, "") + "]}") + "}", ajx, given, null);
        assertEquals(1, given.polylines.size());
        assertEquals(List.of(ll(30), ll(31)), at(given.markers));
    }

    /**
     * The callback hears onFinish only after the deferred camera fit runs, and onCancel is never
     * heard here.
     */
    @Test
    public void theCallbackHearsTheCameraFitEnd() {
        List<String> heard = new ArrayList<>();
        overlay.drawRouteWithCallback("{type:1,pickUpPos:" + p(30, "") + ",endPos:" + p(31, "") + ",routePath:[" + p(30, "") + "]}",
                ajx, given, new RouteCallback() {
                    public void onFinish() { heard.add("finish"); }
                    public void onCancel() { heard.add("cancel"); }
                });
        assertTrue(heard.isEmpty());
        idle();
        assertEquals(List.of("finish"), heard);
    }

    /**
     * Markers are keyed by id, so adding id 1 again replaces the marker at 31 with one at 32.
     * state 2 with id 1 removes it, whatever position is sent.
     */
    @Test
    public void aRepeatedMarkerIdReplacesTheOldMarker() {
        overlay.addMarkersFromJson("{data:[" + p(31, ",id:1," + ICON) + "]}", ajx, given);
        overlay.addMarkersFromJson("{data:[" + p(32, ",id:1," + ICON) + "]}", ajx, given);
        assertEquals(List.of(ll(32)), at(given.markers));
        overlay.addMarkersFromJson("{state:2,data:[" + p(1, ",id:1") + "]}", ajx, given);
        assertTrue(given.markers.isEmpty());
    }

    @Test
    public void markersAreKeptByIdRemovedAndFocused() {
        String text = ",text:'T',textColor:'#000000',textWidthLimit:50,textPadding:2";
        StringBuilder data = new StringBuilder();
        for (int d = 1; d <= 4; d++) data.append(p(30 + d, ",id:" + d + ",direction:" + d + text + "," + ICON)).append(',');
        overlay.addMarkersFromJson("{marginTop:6,data:[" + data + p(35, ",id:5" + text) + ","
                + p(36, ",id:6,icon:'path://b/a@2x.png'") + ",{id:7,lat:0,lon:120," + ICON + "},{id:8,lat:30," + ICON + "},{id:9,lat:30,lon:-1," + ICON + "}]}",
                ajx, given);
        assertEquals(6, given.markers.size());
        // overlay.markers holds the same six markers by id, so ids 7, 8 and 9 were not kept there
        // either.
        assertEquals(6, overlay.markers.size());
        float[][] anchors = {{.5f, 1}, {.9f, .6f}, {.5f, .4f}, {.1f, .6f}, {.5f, 1}};
        for (int id = 1; id <= 5; id++) {
            Marker m = overlay.markers.get(id);
            assertEquals(ll(30 + id), m.getPosition());
            assertEquals(anchors[id - 1][0], m.options.anchorU, 0);
            assertEquals(anchors[id - 1][1], m.options.anchorV, 0);
        }
        assertEquals(58, bmp(overlay.markers.get(2)).getWidth());
        assertEquals(50, bmp(overlay.markers.get(5)).getWidth());
        assertEquals(6, bmp(overlay.markers.get(6)).getWidth());
        camera(given, 31, 36, 0, 0, 6, 0);

        // Removing id 6 refits the camera over the five markers left; this call sends no margins,
        // so all padding is 0.
        overlay.addMarkersFromJson("{state:2,data:[" + p(1, ",id:6") + "]}", ajx, given);
        assertNull(overlay.markers.get(6));
        assertEquals(List.of(ll(31), ll(32), ll(33), ll(34), ll(35)), at(given.markers));
        camera(given, 31, 35, 0, 0, 0, 0);
    }

    /**
     * visibility 0 hides the map view and annotationViewVisibility 1 shows the annotation view. A
     * later message missing both keys shows the map and hides the annotation view, and pr sets the
     * activity's refresh interval. The other calls stamp the last touch time and report the map
     * activity class, name, page style and deep-link acceptance.
     */
    @Test
    public void mapVisibilityTouchAndAnswers() {
        overlay.updateMapVisibility("{visibility:0,annotationViewVisibility:1}");
        assertEquals(View.GONE, activity.mapView.getVisibility());
        assertEquals(View.VISIBLE, activity.annotationView.getVisibility());
        overlay.updateMapVisibility("{pr:30}");
        assertEquals(View.VISIBLE, activity.mapView.getVisibility());
        assertEquals(30, activity.refreshInterval);
        assertEquals(View.GONE, activity.annotationView.getVisibility());
        long before = System.currentTimeMillis();
        overlay.touchMapActivity();
        assertTrue(activity.lastTouchMillis >= before && activity.lastTouchMillis <= System.currentTimeMillis());
        assertEquals(NewMapActivity.class, overlay.getMapActivityClass());
        assertEquals("com.bailongma.activity.NewMapActivity", overlay.getMapActivityName());
        assertNotNull(overlay.getPageStyle());
        assertTrue(overlay.acceptsDeepLink(Uri.parse("driver://x"), activity));
    }

    /**
     * An empty string is ignored without logging. Unparsable input to the route call and to the
     * marker call logs one error each under ErrorLogger.TAG. idle() runs any posted work before
     * the final check, which confirms that no map got markers, lines or a camera update.
     */
    @Test
    public void emptyOrBadJsonDrawsNothing() {
        overlay.drawRoutesFromJson("", ajx);
        assertTrue(ShadowLog.getLogsForTag(ErrorLogger.TAG).isEmpty());
        overlay.drawRouteWithCallback("{", ajx, given, null);
        overlay.addMarkersFromJson("nope", ajx, given);
        idle();
        assertEquals(2, ShadowLog.getLogsForTag(ErrorLogger.TAG).size());
        assertTrue(given.camera == null && given.markers.isEmpty() && own.markers.isEmpty() && own.polylines.isEmpty());
    }
}
