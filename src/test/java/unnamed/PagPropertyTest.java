package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.autonavi.minimap.ajx3.context.AjxContext;
import com.autonavi.minimap.ajx3.core.EventInfo;
import com.autonavi.utils.encrypt.MD5Util;
import com.bailongma.ajx3.views.Ajx3Pag;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PagPropertyTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private AjxContext ctx;
    private PagView pv;
    private PagProperty p;
    private File bundles;
    private HttpServer server;
    /**
     * Raw request paths seen by the server, written from its handler threads, hence the
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ctx = new AjxContext(app, 1);
        Ajx3Pag view = new Ajx3Pag(app);
        // The PagView the property drives; its fields are read to see what was loaded and how
        // playback is set.
        pv = (PagView) view.getChildView();
        p = new PagProperty(view, ctx);
        bundles = tmp.getRoot();
        System.setProperty("ajx.bundle.dir", bundles.getPath());
    }

    @After
    public void tearDown() {
        // The property is JVM-wide; clearing it keeps this temporary root from carrying into later
        // tests.
        System.clearProperty("ajx.bundle.dir");
        if (server != null) server.stop(0);
    }

    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes());
    }

    /**
     * Joins each event as name, content and node id, for example loadFinish{}1;, then clears the
     * list so the next call sees only new events.
     */
    private String ev() {
        StringBuilder b = new StringBuilder();
        for (EventInfo e : ctx.events) b.append(e.eventName).append(e.content).append(e.nodeId).append(';');
        ctx.events.clear();
        return b.toString();
    }

    /**
     * Waits up to 5 s for a first event from an asynchronous download, idling the main looper
     * every 10 ms so that results posted to it are delivered. It then returns whatever ev() holds,
     * which may be empty.
     */
    private String awaitEv() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (ctx.events.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ev();
    }

    private void src(Object v) {
        p.updateAttribute("src", v);
    }

    /**
     * Runs main-looper tasks due within ms, advancing the looper clock.
     */
    private void run(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Loads a valid file from patch 0 and discards its loadFinish event, so tests start from a
     * loaded composition.
     */
    private void loaded() throws Exception {
        write(new File(bundles, "b/0/a.pag"), "PAG0");
        src("path://b/a.pag");
        ev();
    }

    /**
     * Starts a server on an ephemeral local port that records each raw path. It answers 200 with
     * the 4 bytes PAGd for paths ending .pag, and 404 with no body otherwise. Returns the base
     * URL.
     */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getRawPath();
            requests.add(path);
            boolean ok = path.endsWith(".pag");
            x.sendResponseHeaders(ok ? 200 : 404, ok ? 4 : -1);
            if (ok) x.getResponseBody().write("PAGd".getBytes());
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * With patches 1 and 2 present, the path resolves to patch 2, and loadFinish fires
     * synchronously.
     */
    @Test
    public void pathSrcLoadsTheLatestPatch() throws Exception {
        write(new File(bundles, "b/1/x/a.pag"), "PAG1");
        write(new File(bundles, "b/2/x/a.pag"), "PAG2");
        src("path://b/x/a.pag");
        assertEquals("loadFinish{}1;", ev());
        assertArrayEquals("PAG2".getBytes(), pv.composition);
    }

    /**
     * An unknown bundle reports pagState 1. A missing file and a file whose content is GIF both
     * report pagState 2. Each of the three failures also logs once under StatsReporter.TAG.
     */
    @Test
    public void pathSrcErrors() throws Exception {
        write(new File(bundles, "b/0/bad.pag"), "GIF");
        src("path://none/a.pag");
        src("path://b/missing.pag");
        src("path://b/bad.pag");
        assertEquals("onError{pagState=1}1;onError{pagState=2}1;onError{pagState=2}1;", ev());
        assertEquals(3, ShadowLog.getLogsForTag(StatsReporter.TAG).size());
    }

    /**
     * A cached source.pag under the URL's MD5 loads synchronously, with no request. An uncached
     * URL is downloaded once: the request path is percent-encoded UTF-8 without the leading
     * U+FEFF. The download is stored under the MD5 of the URL exactly as given, U+FEFF included.
     * Setting the same URL again emits no event and makes no new request.
     */
    @Test
    public void httpSrcLoadsTheCacheElseDownloadsOnce() throws Exception {
        String base = serve();
        write(new File(PagProperty.CACHE_DIR, MD5Util.getStringMD5(base + "/c.pag") + "/source.pag"), "PAGc");
        src(base + "/c.pag");
        assertEquals("loadFinish{}1;", ev());
        assertArrayEquals("PAGc".getBytes(), pv.composition);
        String url = "\uFEFF" + base + "/\u4e2d.pag";
        src(url);
        assertEquals("loadFinish{}1;", awaitEv());
        assertEquals(List.of("/%E4%B8%AD.pag"), requests);
        assertArrayEquals("PAGd".getBytes(), pv.composition);
        assertTrue(new File(PagProperty.CACHE_DIR, MD5Util.getStringMD5(url) + "/source.pag").isFile());
        src(url);
        run(100);
        assertEquals("", ev());
        assertEquals(1, requests.size());
    }

    /**
     * A 404 download reports pagState 3 asynchronously; a non-string value and an empty string
     * each report pagState 1 at once.
     */
    @Test
    public void srcErrors() throws Exception {
        src(serve() + "/missing");
        assertEquals("onError{pagState=3}1;", awaitEv());
        src(42);
        src("");
        assertEquals("onError{pagState=1}1;onError{pagState=1}1;", ev());
    }

    /**
     * The animation attribute registers mAnimationListener only once: after the listener is
     * cleared by hand, a second animation update leaves it null. A play emits pagEnd after one
     * DURATION_MS. Pause holds that back however long the looper runs, and resume then ends after
     * one duration. Cancel stops playback with no event.
     */
    @Test
    public void animationEndsWithPagEndButNotWhilePaused() throws Exception {
        loaded();
        p.updateAttribute("animation", null);
        assertSame(p.mAnimationListener, pv.listener);
        pv.listener = null;
        p.updateAttribute("animation", null);
        assertNull(pv.listener);
        pv.listener = p.mAnimationListener;
        p.updateAttribute("play", null);
        assertTrue(pv.isPlaying());
        run(PagView.DURATION_MS);
        assertEquals("animation{state=pagEnd}1;", ev());
        p.updateAttribute("play", null);
        p.updateAttribute("pause", null);
        assertFalse(pv.isPlaying());
        run(3 * PagView.DURATION_MS);
        assertEquals("", ev());
        p.updateAttribute("resume", null);
        assertTrue(pv.isPlaying());
        run(PagView.DURATION_MS);
        assertEquals("animation{state=pagEnd}1;", ev());
        p.updateAttribute("play", null);
        p.updateAttribute("cancel", null);
        run(3 * PagView.DURATION_MS);
        assertFalse(pv.isPlaying());
        assertEquals("", ev());
    }

    /**
     * loop 'false' sets repeatCount 1, while 'TRUE' (case ignored) keeps playing past three
     * durations with no pagEnd. An unparsable renderScale yields 0.5, and data's filePath goes to
     * the view. Keys the property does not handle, such as width, are kept in the attributes map.
     */
    @Test
    public void loopScaleDataAndOtherKeys() throws Exception {
        loaded();
        p.updateAttribute("animation", null);
        p.updateAttribute("loop", "false");
        assertEquals(1, pv.repeatCount);
        p.updateAttribute("loop", "TRUE");
        p.updateAttribute("play", null);
        run(3 * PagView.DURATION_MS);
        assertTrue(pv.isPlaying());
        assertEquals("", ev());
        p.updateAttribute("renderScale", "2");
        assertEquals(2f, pv.scale, 0f);
        p.updateAttribute("renderScale", "x");
        assertEquals(0.5f, pv.scale, 0f);
        p.updateAttribute("data", "{\"filePath\":\"/d/e.json\"}");
        assertEquals("/d/e.json", pv.dataPath);
        p.updateAttribute("width", 3);
        assertEquals(3, p.attributes.get("width"));
    }

    /**
     * onPageDestroy resets the start frame, stops playback and drops the composition and listener.
     * It also re-arms registration, so a later animation update attaches the listener again.
     */
    @Test
    public void pageDestroyReleasesAndAllowsRegisteringAgain() throws Exception {
        loaded();
        p.updateAttribute("animation", null);
        pv.startFrame = 7;
        p.updateAttribute("play", null);
        p.onPageDestroy();
        assertEquals(0, pv.startFrame);
        assertFalse(pv.isPlaying());
        assertNull(pv.composition);
        assertNull(pv.listener);
        p.updateAttribute("animation", null);
        assertSame(p.mAnimationListener, pv.listener);
    }
}
