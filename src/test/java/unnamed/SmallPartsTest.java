/*
 * Robolectric tests that drive a set of small app helpers through their public calls and check the
 * results against Android's shadows and the stubbed SDK classes. Each test builds its own objects.
 * What they share is the application context and static state such as SCTXConfig.productId, which
 * the product-id test leaves set. Some checks depend on timing. The byte loader test expects its
 * callbacks to have run before loadData returns. The task pool test polls with deadlines and
 * counts runs to tell finished tasks from interrupted ones.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;

import com.amap.sctx.SCTXConfig;
import com.bailongma.photograph.LaunchOnlyGalleryPage;
import com.zallerio.driver.a0.A0Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    /**
     * Robolectric's application, used for system services and to resolve the string that the
     * notification group's name must match.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void notificationGroupIsNamedAndCreated() {
        // initNotificationGroup is called with the context before createNotificationGroups. The
        // manager is Robolectric's, so the groups it creates can be read back.
        NotificationGroup.initNotificationGroup(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationGroup.createNotificationGroups(manager);
        // Only the first group is checked, so ROUTE must come first in the list the manager
        // returns.
        NotificationChannelGroup group = manager.getNotificationChannelGroups().get(0);
        assertEquals("ROUTE", group.getId());
        assertEquals(context.getString(com.autonavi.minimap.common.R.string.noti_group_order), group.getName());
    }

    @Test
    public void cloudStrategyAnswersStrategyAndNetwork() throws Exception {
        // An empty string gives a JSON answer with a records key, while the text "{}" comes back
        // exactly as given.
        assertTrue(new JSONObject(new CloudStrategy("").cloudStrategy()).has("records"));
        assertEquals("{}", new CloudStrategy("{}").cloudStrategy());
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // The shadow's active network decides the status: mobile gives 1 and wifi gives 2. The
        // strategy text is null here because only the status is asserted.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, new CloudStrategy(null).currentNetworkStatus());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, new CloudStrategy(null).currentNetworkStatus());
    }

    @Test
    public void productIdReachesTheSdk() {
        // The static field stays set after this test, so later tests in the same run see
        // driver-42.
        ProductIdSetter.setProductId("driver-42");
        assertEquals("driver-42", SCTXConfig.productId);
    }

    @Test
    public void byteArrayLoaderHandsOutTheCallersBytes() throws Exception {
        byte[] bytes = {1, 2, 3};
        List<Object> ready = new ArrayList<>();
        // Both factories get a fresh Registry. The width and height of 1 passed to buildLoadData
        // are never asserted on.
        ModelLoader<byte[], ByteBuffer> buffers = new ByteArrayLoader.ByteBufferFactory().build(new Registry());
        ModelLoader<byte[], InputStream> streams = new ByteArrayLoader.InputStreamFactory().build(new Registry());
        assertTrue(buffers.handles(bytes));
        DataFetcher<ByteBuffer> fetcher = buffers.buildLoadData(bytes, 1, 1, new Options()).fetcher;
        assertEquals(DataSource.LOCAL, fetcher.getDataSource());
        // ready is read straight after the two loadData calls, so both fetchers must hand over
        // their data within the call. Index 0 is the buffer and index 1 is the stream.
        fetcher.loadData(Priority.NORMAL, ready::add);
        streams.buildLoadData(bytes, 1, 1, new Options()).fetcher.loadData(Priority.NORMAL, ready::add);
        // assertSame on array() means the buffer wraps the caller's own array rather than a copy
        // of it.
        assertSame(bytes, ((ByteBuffer) ready.get(0)).array());
        byte[] read = new byte[4];
        // Reading into 4 bytes returns 3, the whole array, so the stream holds exactly the
        // caller's bytes and ends there.
        assertEquals(3, ((InputStream) ready.get(1)).read(read));
        assertArrayEquals(bytes, java.util.Arrays.copyOf(read, 3));
    }

    @Test
    public void byteStringsRoundTrip() {
        assertEquals("中文", ByteStrings.toString(ByteStrings.getBytes("中文")));
        // UTF-16LE takes two bytes per character and writes no byte order mark, so "ab" becomes 4
        // bytes.
        assertEquals(4, ByteStrings.getBytes("ab", "UTF-16LE").length);
        assertEquals("ab", ByteStrings.toString(ByteStrings.getBytes("ab", "UTF-16LE"), "UTF-16LE"));
        // Null passes through in both directions as null rather than throwing.
        assertNull(ByteStrings.getBytes(null));
        assertNull(ByteStrings.toString(null));
        // An unknown charset name comes out as IllegalStateException in both directions.
        assertThrows(IllegalStateException.class, () -> ByteStrings.getBytes("a", "no-such-charset"));
        assertThrows(IllegalStateException.class, () -> ByteStrings.toString(new byte[1], "no-such-charset"));
    }

    @Test
    public void optionsCompareByKeyAndDigestTheirKey() throws Exception {
        List<Object> updates = new ArrayList<>();
        // The updater records the key, decoded as UTF-8, and the value it is handed. Its digest
        // argument is not used.
        Option<Integer> option = Option.of("size", 1, (key, value, digest) -> {
            updates.add(new String(key, java.nio.charset.StandardCharsets.UTF_8));
            updates.add(value);
        });
        // Equality and hashing go by key alone. So "size" with value 1 equals "size" with value 2
        // and hashes like keyOnly("size").
        assertEquals(option, Option.withValue("size", 2));
        assertEquals(option.hashCode(), Option.<Integer>keyOnly("size").hashCode());
        assertNotEquals(option, Option.keyOnly("width"));
        assertNull(Option.keyOnly("size").getValue());
        // updateDigest hands the updater the value 7 given here, not the option's own default of
        // 1.
        option.updateDigest(7, MessageDigest.getInstance("MD5"));
        assertEquals(List.of("size", 7), updates);
        assertThrows(IllegalArgumentException.class, () -> Option.keyOnly(""));
    }

    /**
     * Builds a task that counts one run, signals started, then waits up to 5 seconds on release.
     * If it is interrupted it adds onInterrupt to runs, so the final total shows which tasks were
     * interrupted.
     */
    private static Task blockingTask(CountDownLatch started, CountDownLatch release, AtomicInteger runs, int onInterrupt) {
        return new Task(() -> {
            runs.incrementAndGet();
            started.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                runs.addAndGet(onInterrupt);
            }
        });
    }

    @Test
    public void taskPoolRunsTracksCancelsAndShutsDown() throws Exception {
        TaskExecutor pool = new TaskExecutor();
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        Task task = blockingTask(new CountDownLatch(1), release, runs, 0);
        // The same task is submitted twice while it blocks. The total of 1001 checked below (this
        // task plus the 1000 quick ones) means it runs only once.
        pool.submitTask(task);
        pool.submitTask(task);
        assertTrue(pool.containsTask(task));
        release.countDown();
        for (int i = 0; i < 1000; i++) {
            pool.submitTask(new Task(runs::incrementAndGet));
        }
        long deadline = System.currentTimeMillis() + 5000;
        // Polls until every run is counted and the pool has dropped all finished futures, giving
        // up after 5 seconds.
        while ((runs.get() < 1001 || !pool.futures.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // The extra 50 ms gives a late second run of the shared task time to show up before the
        // exact count is checked.
        Thread.sleep(50);
        assertTrue(pool.futures.isEmpty());
        assertEquals(1001, runs.get());

        // The latch of 2 makes sure both tasks are running before removal. Their release latches
        // are never counted down, so only an interrupt ends them early.
        CountDownLatch started = new CountDownLatch(2);
        Task removed = blockingTask(started, new CountDownLatch(1), runs, 10);
        pool.submitTask(removed);
        pool.submitTask(blockingTask(started, new CountDownLatch(1), runs, 100));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Removing with true must interrupt the first task (+10), and destroy must interrupt the
        // second (+100). That gives 1001 + 2 runs + 10 + 100 = 1113.
        pool.removeTask(removed, true);
        pool.destroy();
        pool.awaitTermination(5, TimeUnit.SECONDS);
        assertTrue(pool.executor.isTerminated());
        assertEquals(1113, runs.get());
        // After destroy a submission is dropped: nothing is tracked and the count stays at 1113.
        pool.submitTask(new Task(runs::incrementAndGet));
        assertTrue(pool.futures.isEmpty());
        assertEquals(1113, runs.get());
    }

    @Test
    public void pingMessageCarriesPing() {
        assertEquals(Message.MessageType.PING, new PingMessage().type);
    }

    @Test
    public void galleryPageLaunchesThePickerAndHandsBackTheImage() {
        Activity activity = Robolectric.setupActivity(A0Activity.class);
        List<Object> picked = new ArrayList<>();
        // Building the bridge around the page starts the picker for a result, which Robolectric
        // records instead of launching.
        GalleryPageBridge bridge = new GalleryPageBridge(new LaunchOnlyGalleryPage(activity, objs -> picked.add(objs[0])));
        IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, launched.intent.getAction());
        assertEquals("image/*", launched.intent.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The cancelled result delivers nothing. The OK result with a Uri delivers that Uri
        // exactly once to the callback.
        bridge.onActivityResult(launched.requestCode, Activity.RESULT_CANCELED, null);
        bridge.onActivityResult(launched.requestCode, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(List.of(image), picked);
        // Back is consumed and returns true; other keys, such as menu, return false.
        assertTrue(bridge.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(bridge.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        bridge.onDestroy();
        // After onDestroy the same OK result is ignored, so the picked list stays at one entry.
        bridge.onActivityResult(launched.requestCode, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, picked.size());
    }
}
