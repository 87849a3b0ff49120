/*
 * Drives DiffDownloadManager against a local HTTP server that serves each bundle id as that id
 * written three times, so every body is three bytes long and matches the size the test JSON
 * declares. The shared DownloadManager singleton and the saved preferences are reset before each
 * test, so no state carries over from an earlier test. A proxy listener records callback names in
 * order, and await keeps idling the main looper so callbacks posted there run while the test
 * polls.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DiffDownloadManagerTest {
    /**
     * Holds the body for each path id; removing an entry makes the server answer 404 for that id.
     */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = new ArrayList<>();
    /**
     * arrived fires when the slow bundle is requested, and gate holds that request open until the
     * test releases it.
     */
    private final CountDownLatch arrived = new CountDownLatch(1), gate = new CountDownLatch(1);
    private final DownloadManager dm = DownloadManager.getInstance();
    private Context ctx;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        for (String p : new String[]{"ajx_app_state", "ajx_diff"}) {
            ctx.getSharedPreferences(p, 0).edit().clear().commit();
        }
        // DownloadManager is a singleton, so results and task lists from earlier tests are wiped
        // here and oneApp mode is turned off.
        dm.finishedTasks = dm.appFinishedTasks = null;
        dm.finishType = dm.result = null;
        dm.allDownloaded = false;
        dm.tasks.clear();
        dm.diffTasks.clear();
        dm.groupConfigs.clear();
        AppConfig.instance.oneApp = false;
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String id = ex.getRequestURI().getPath().substring(1);
            hits.add(id);
            // Keeps the slow request open for up to five seconds so a test can pause in the middle
            // of a download.
            if (id.equals("slow")) {
                arrived.countDown();
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            String body = served.get(id);
            // Length -1 sends the 404 with no body. The string length equals the byte count
            // because the ids are ASCII.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null) ex.getResponseBody().write(body.getBytes(UTF_8));
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (String id : new String[]{"a", "b", "c", "slow", "w"}) served.put(id, id + id + id);
    }

    @After
    public void tearDown() {
        // Releases any held slow request before the server stops.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void diffPathFetchesEveryGroupOneAtATimeAndReportsOnTheMainThread() throws Exception {
        // Groups [a] and [b, c] give three bundles to fetch.
        assertEquals(3, manager().handleServerResponse(response("p1", group("a"), group("b", "c")), false,
                new ResponseResult()));
        await(() -> events.contains("onAllFinished"));
        List<String> expected = cycles(3);
        expected.add("onAllFinished");
        // Each bundle gets one start, progress and success cycle with no overlap, then
        // onAllFinished follows, all on the main thread; any call off the main thread would show
        // up as off-main.
        assertEquals(expected, events);
        assertEquals("1", dm.finishType);
        assertEquals(3, dm.finishedTasks.size());
        assertEquals("aaa" + "bbb" + "ccc", stored("a") + stored("b") + stored("c"));
        // One hot-update event is logged, carrying the publish order id.
        assertTrue(logged("EventReporter", "ajxHotUpdate|{\"publishOrderId\":\"p1\"}"));
    }

    @Test
    public void failedDiffGoesBackToTheFrontAndPausedGroupsResumeAfterARestart() throws Exception {
        served.remove("b");
        String response = response("p1", group("a", "b"));
        DiffDownloadManager first = manager();
        ResponseResult result = new ResponseResult();
        // Both bundles count, at 3 bytes each for a total of 6, even though b will return 404.
        assertEquals(2, first.handleServerResponse(response, false, result));
        assertEquals(2, result.bundleCount);
        assertEquals(6, result.totalSize);
        await(() -> first.inProgressTasks.isEmpty() && first.queuedTasks.size() == 1);
        List<String> expected = cycles(1);
        expected.add("onFailed");
        assertEquals(expected, events);
        // The failed bundle b is back at the head of the queue.
        assertEquals("b", first.queuedTasks.get(0).bundleId);
        // No finish type is set while a bundle is still owed.
        assertNull(dm.finishType);
        first.pauseDiffDownload();
        served.put("b", "bbb");
        events.clear();
        // Returns 0 for the same response, yet still completes b, resuming the work the first
        // manager paused.
        assertEquals(0, manager().handleServerResponse(response, false, new ResponseResult()));
        await(() -> events.contains("onAllFinished"));
        assertEquals(2, dm.finishedTasks.size());
        assertEquals("bbb", stored("b"));
    }

    @Test
    public void doneBundlesAreKeptWithoutFetchAndWebBundlesWaitForAForcedUpdate() throws Exception {
        manager().handleServerResponse(response("p1", group("a", "b")), false, new ResponseResult());
        await(() -> events.contains("onAllFinished"));
        events.clear();
        int fetched = hits.size();
        // The same bundles under a new order id give 0 to fetch and send no requests, and every
        // task is marked done.
        assertEquals(0, manager().handleServerResponse(response("p2", group("a", "b")), false, new ResponseResult()));
        await(() -> events.contains("onAllFinished"));
        assertEquals(fetched, hits.size());
        for (DownloadTask t : dm.finishedTasks) assertEquals(DownloadTask.STATE_DONE, t.state);
        events.clear();
        new File(dm.getBundleDir(), "b").delete();
        // Deleting b's file makes only b count again.
        assertEquals(1, manager().handleServerResponse(response("p3", group("a", "b")), false, new ResponseResult()));
        await(() -> events.contains("onAllFinished"));
        // a and b come from the first round, then b again after the delete.
        assertEquals(Arrays.asList("a", "b", "b"), hits);

        String[] web = {bundle("a"), bundle("w", "scope", "web")};
        // Without force, the web-scoped bundle w is skipped and only a completes.
        manager().applyDiffResponse(response("p4", web), false);
        await(() -> dm.appFinishedTasks != null);
        assertEquals(1, dm.appFinishedTasks.size());
        assertFalse(hits.contains("w"));
        dm.appFinishedTasks = null;
        // Forcing the same list also fetches w.
        manager().applyDiffResponse(response("p5", web), true);
        await(() -> dm.appFinishedTasks != null);
        assertEquals(2, dm.appFinishedTasks.size());
        assertEquals("www", stored("w"));
    }

    @Test
    public void forcedDiffResponseFetchesWebBundlesToo() throws Exception {
        // With force on this path too, the web bundle counts and is fetched.
        assertEquals(2, manager().handleServerResponse(response("p1", new String[]{bundle("a"), bundle("w", "scope", "web")}),
                true, new ResponseResult()));
        await(() -> events.contains("onAllFinished"));
        assertEquals("www", stored("w"));
    }

    @Test
    public void emptyGrouplessOrBrokenResponsesFinishAtOnce() throws Exception {
        // Empty text, JSON null and a response without groups all return 0 and finish at once,
        // with type 1 and no finished list.
        for (String response : new String[]{"", "null", "{\"publishOrderId\":\"p1\"}"}) {
            dm.finishType = null;
            assertEquals(0, manager().handleServerResponse(response, false, new ResponseResult()));
            assertEquals("1", dm.finishType);
            assertNull(dm.finishedTasks);
        }
        // Unparsable text on the append path sets result to 0 without sending any request.
        manager().applyDiffResponse("{", false);
        assertEquals("0", dm.result);
        assertTrue(hits.isEmpty());
    }

    @Test
    public void appendPathFetchesEveryGroupAndClearsTheSavedResponse() throws Exception {
        manager().applyDiffResponse(response("p1", group("a"), group("b", "c")), false);
        await(() -> dm.appFinishedTasks != null);
        assertEquals(3, dm.appFinishedTasks.size());
        assertEquals("aaa" + "bbb" + "ccc", stored("a") + stored("b") + stored("c"));
        // The saved response is emptied once the append finishes.
        assertEquals("", AppStateStore.getResponse(ctx));
        // This path's event also carries time 1.
        assertTrue(logged("EventReporter", "ajxHotUpdate|{\"publishOrderId\":\"p1\",\"time\":1}"));
    }

    @Test
    public void pausedAppendDownloadResumesThroughRestoreState() throws Exception {
        DiffDownloadManager first = manager();
        first.applyDiffResponse(response("p1", group("slow", "a")), false);
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        // Pauses while slow is held on the server, then releases that request.
        first.pauseDownload();
        gate.countDown();
        // Waits until the held download lands in the temporary folder.
        await(() -> new File(ctx.getCacheDir(), "ajx_diff_tmp/slow").exists());
        DiffDownloadManager second = manager();
        // A fresh manager picks up the saved state and finishes both bundles.
        assertTrue(second.restoreState());
        await(() -> dm.appFinishedTasks != null);
        assertEquals(2, dm.appFinishedTasks.size());
        assertEquals("slowslowslow" + "aaa", stored("slow") + stored("a"));
    }

    @Test
    public void oneAppWritesBundleInfoAndDiffVersionAndReportsTypeTwo() throws Exception {
        AppConfig.instance.oneApp = true;
        // Bundle a asks for update type 1 with a diff URL that serves b's body, so a is stored as
        // bbb.
        String diff = new JSONArray().put(bundle("a", "updateType", 1, "diffUrl", base + "b")).toString();
        String info = new JSONObject().put("bundles", new JSONArray().put("a")).toString();
        // Here the group's bundles value is the array already turned into a string.
        String response = new JSONObject(response("p1")).put("bundleInfo", info)
                .put("groups", new JSONArray().put(new JSONObject().put("totalSize", 3).put("bundles", diff))).toString();
        assertEquals(1, manager().handleServerResponse(response, false, new ResponseResult()));
        await(() -> events.contains("onAllFinished"));
        assertEquals("bbb", stored("a"));
        assertEquals(info, stored("bundle_info.json"));
        // The exact diff string is written to diff_version.json in the diff folder, and bundleInfo
        // goes to bundle_info.json.
        assertEquals(diff, new String(Files.readAllBytes(new File(dm.getDiffDir(), "diff_version.json").toPath()), UTF_8));
        manager().applyDiffResponse(response("p2", group("c")), false);
        // In oneApp mode the append path reports finish type 2 instead of 1.
        await(() -> "2".equals(dm.finishType));
        assertEquals(1, dm.finishedTasks.size());
    }

    private DiffDownloadManager manager() {
        // A fresh manager on each call stands for a restart; it shares only the DownloadManager
        // singleton and the stored preferences.
        DiffDownloadManager m = new DiffDownloadManager(ctx);
        m.setListener((DiffDownloadManager.DownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DiffDownloadManager.DownloadListener.class}, (p, method, args) -> {
                    // Records off-main in place of the method name for any call made off the main
                    // looper.
                    String e = Looper.myLooper() == Looper.getMainLooper() ? method.getName() : "off-main";
                    // Repeats of the same event in a row are kept once, so several onProgress
                    // calls count as one.
                    if (events.isEmpty() || !events.get(events.size() - 1).equals(e)) events.add(e);
                    return null;
                }));
        return m;
    }

    private String bundle(String id, Object... more) throws Exception {
        JSONObject b = new JSONObject().put("name", id).put("bundleId", id).put("size", 3).put("url", base + id);
        // Extra arguments are key and value pairs, for example "scope", "web".
        for (int i = 0; i < more.length; i += 2) b.put((String) more[i], more[i + 1]);
        return b.toString();
    }

    private String response(String order, String[]... groups) throws Exception {
        JSONArray array = new JSONArray();
        for (String[] g : groups) {
            // totalSize is 3 per bundle, matching the three-byte bodies.
            array.put(new JSONObject().put("totalSize", 3 * g.length).put("bundles", new JSONArray(Arrays.asList(g))));
        }
        return new JSONObject().put("publishOrderId", order).put("groups", array).toString();
    }

    private String[] group(String... ids) throws Exception {
        String[] g = new String[ids.length];
        for (int i = 0; i < ids.length; i++) g[i] = bundle(ids[i]);
        return g;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to five seconds. The check runs before the looper is idled, so
        // a result posted during idling is seen on the next pass.
        for (boolean ok = false; !ok; Thread.sleep(10)) {
            ok = done.getAsBoolean();
            ShadowLooper.idleMainLooper();
            if (!ok && System.currentTimeMillis() > deadline) fail("timed out");
        }
    }

    private String stored(String id) throws Exception {
        return new String(Files.readAllBytes(new File(dm.getBundleDir(), id).toPath()), UTF_8);
    }

    private boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    private List<String> cycles(int n) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.addAll(Arrays.asList("onStart", "onProgress", "onSuccess"));
        return l;
    }
}
