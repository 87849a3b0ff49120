/*
 * Exercises the SecurityManager singleton and the SDK singleton, whose received list captures each
 * call by name. A single Host implements every host interface and records logs, reports, model
 * requests and registered listeners. Both singletons outlive a test, so reset() restores every
 * manager field and the static uploader and app-version state; some tests call it again for a
 * second scenario. attach() asks the host for model and config off the test thread. request() and
 * answer() take that request from a blocking queue and complete it, which drives initialization,
 * loading or the fallback. Recording, foreground and activity events then decide what reaches the
 * SDK.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.autonavi.utils.encrypt.MD5Util;
import com.sophon.securitydefence.bean.OrderInfo;
import com.sophon.securitydefence.service.SecurityDefenceService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {
    /**
     * A successful config answer: code 1 with openASR true, which enables ASR sampling.
     */
    static final String OK = "{\"code\":1,\"data\":{\"openASR\":true}}";

    /**
     * One object serves as every host interface, so each getter returns this and each callback
     * only records what it got.
     */
    static class Host implements SecurityHost, SettingsStore, SecurityLogger, DeviceConfig, AudioTracker,
            AudioBridge, RecordMonitor, AsrConfig {
        /**
         * Defaults allow initialization (cloud enabled, non-empty city code); tests change them
         * before attach.
         */
        volatile String settings = "{\"cloudEnable\":true}", city = "110100";
        /**
         * Counts release calls, made when initialization stops or falls back.
         */
        volatile int released;
        volatile SecurityAudioReceiver receiver;
        final List<String> logs = new CopyOnWriteArrayList<>();
        final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
        /**
         * Model and config requests as {configMd5, modeMd5, sdkVersion, callback, calling thread}.
         * It is a blocking queue because the request arrives from another thread.
         */
        final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<>();
        /**
         * Record listeners and audio receivers in registration order; index 0 is the record
         * listener.
         */
        final List<Object> monitored = new CopyOnWriteArrayList<>();

        public SettingsStore getSettingsStore() { return this; }
        public SecurityLogger getLogger() { return this; }
        public DeviceConfig getDeviceConfig() { return this; }
        public AudioTracker getTracker() { return this; }
        public AudioBridge getAudioBridge() { return this; }
        public RecordMonitor getMonitor() { return this; }
        public AsrConfig getAsrConfig() { return this; }
        public String getSettingsJson() { return settings; }
        public void log(String message) { logs.add(message); }
        public void report(Map<String, String> request) { reports.add(request); }
        public boolean isAvailable() { return true; }
        public String getCityCode() { return city; }
        public String getOrderId() { return "o1"; }
        public int getOrderState() { return 2; }
        public void release(Context context) { released++; }
        public void requestModelAndConfig(String configMd5, String modeMd5, String sdkVersion, ResponseCallback cb) {
            requests.add(new Object[]{configMd5, modeMd5, sdkVersion, cb, Thread.currentThread()});
        }
        public void addRecordListener(RecordListener listener) { monitored.add(listener); }
        public void setAudioReceiver(SecurityAudioReceiver r) { receiver = r; }
        public void addAudioReceiver(SecurityAudioReceiver r) { monitored.add(r); }
    }

    /**
     * Both singletons are shared across tests, which is why reset() rewrites their state.
     */
    final SecurityManager m = SecurityManager.getInstance();
    final SecurityDefenceService sdk = SecurityDefenceService.getInstance();
    final Application app = RuntimeEnvironment.getApplication();
    Host host;

    /**
     * Restores every field the tests rely on, including retry counters, order states and the SDK's
     * captured calls, and swaps in a fresh Host.
     */
    @Before
    public void reset() {
        m.initialized = m.loaded = m.serviceActive = m.modelRetryPending = m.asrEnabled = false;
        // memoryAvailable is the one flag whose starting value is true.
        m.memoryAvailable = true;
        m.settings = null;
        m.configListener = null;
        m.audioReceiver = null;
        m.sensorCollector = null;
        m.audioRecordSequence = null;
        m.lastActiveTime = 0;
        m.activeRetryCount = 0;
        m.requestRetryCount.set(0);
        m.errorRetryCount.set(0);
        m.orderStates.clear();
        m.context = app;
        sdk.received.clear();
        sdk.config = null;
        // Uploader state is static; clearing it lets tests wait for a fresh start and count only
        // new uploads.
        SampleUploader.started = false;
        SampleUploader.pending.clear();
        AppConfig.instance.version = "1";
        host = new Host();
    }

    /**
     * Waits up to 5 s for the next model and config request, failing if none comes.
     */
    Object[] request() throws InterruptedException {
        Object[] r = host.requests.poll(5, TimeUnit.SECONDS);
        assertNotNull("model and config requested", r);
        return r;
    }

    /**
     * Completes the next request through its callback with the given HTTP code and body.
     */
    void answer(int code, String response) throws InterruptedException {
        ((AudioBridge.ResponseCallback) request()[3]).onResponse(code, response);
    }

    /**
     * Attaches and answers with OK, leaving the manager initialized and loaded.
     */
    void start() throws InterruptedException {
        m.attach(app, host);
        answer(200, OK);
    }

    /**
     * Polls the condition every 5 ms and fails once 5 s pass without it turning true.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited too long", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * True when some report has this action and, unless status is null, this status.
     */
    boolean reported(String action, String status) {
        for (Map<String, String> r : host.reports) {
            if (action.equals(r.get("action")) && (status == null || status.equals(r.get("status")))) return true;
        }
        return false;
    }

    /**
     * The values of every uploadAsr report, in report order; each is a JSON sample.
     */
    List<String> uploads() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : host.reports) {
            if ("uploadAsr".equals(r.get("action"))) out.add(r.get("values"));
        }
        return out;
    }

    /**
     * Names of the calls the SDK received, in order, as a list string such as [order, asrResult].
     */
    String names() {
        List<Object> names = new ArrayList<>();
        for (Object[] call : sdk.received) names.add(call[0]);
        return names.toString();
    }

    MessageService messages() {
        return ServiceLocator.get(MessageService.class);
    }

    /**
     * Sets the shadow's available memory in megabytes: << 20 multiplies by 1,048,576, so 200
     * becomes 209,715,200 bytes.
     */
    void memory(long availMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = availMb << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    static void sense(SensorManager sm, Sensor sensor, float[] values) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /**
     * The request carries the MD5 of the stored config file, an empty model MD5 and SDK version
     * 1.0.0, and it is made off the test thread. An OK answer initializes and loads, enables ASR
     * sampling and reports init and getConfig with status 0. onLoad registers the record listener,
     * then the audio receiver that was handed to setAudioReceiver. No cloud message listener is
     * added before recording, and nothing is released.
     */
    @Test
    public void attachInitsAndStartsTheSdk() throws Exception {
        Files.write(new File(SecurityFileManager.getInstance().getStorageDir(), "config").toPath(), "cfg".getBytes());
        m.attach(app, host);
        Object[] r = request();
        assertArrayEquals(new Object[]{MD5Util.getStringMD5("cfg"), "", "1.0.0"}, new Object[]{r[0], r[1], r[2]});
        assertNotSame(Thread.currentThread(), r[4]);
        ((AudioBridge.ResponseCallback) r[3]).onResponse(200, OK);
        assertTrue(m.initialized && m.loaded && sdk.config.asrSampleInfo.enable);
        assertTrue(reported("init", "0") && reported("getConfig", "0"));
        sdk.config.delegate.callback.onLoad();
        assertEquals(2, host.monitored.size());
        assertSame(host.receiver, host.monitored.get(1));
        assertTrue(messages().listeners.isEmpty());
        assertEquals(0, host.released);
    }

    /**
     * Three cases stop before any request. Cloud disabled reports init status 1 and releases once,
     * and an empty city reports status 2 asynchronously. With no active network the uploader still
     * starts but nothing is requested. After the network returns, onForegroundRetry requests again
     * and completes initialization.
     */
    @Test
    public void initStopsWithoutCloudCityOrNetwork() throws Exception {
        host.settings = "{\"cloudEnable\":false}";
        m.attach(app, host);
        assertTrue(reported("init", "1"));
        assertEquals(1, host.released);

        reset();
        host.city = "";
        m.attach(app, host);
        await(() -> reported("init", "2"));

        reset();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        m.attach(app, host);
        await(() -> {
            synchronized (SampleUploader.class) {
                return SampleUploader.started;
            }
        });
        assertFalse(m.initialized);
        assertTrue(host.requests.isEmpty());
        shadowOf(cm).setActiveNetworkInfo(network);
        m.onForegroundRetry();
        answer(200, OK);
        assertTrue(m.initialized && m.loaded);
    }

    /**
     * An HTTP 500 reports getConfig status 5 and retries once. A second failure, here code 9, ends
     * the retries and falls back: model code -1, ASR sampling off, loaded set and the host
     * released. An unparsable body reports init status 6, is not retried and takes the same
     * fallback.
     */
    @Test
    public void failedAnswerRetriesOnceThenStartsFallback() throws Exception {
        m.attach(app, host);
        answer(500, "");
        assertTrue(reported("getConfig", "5"));
        answer(200, "{\"code\":9}");
        assertTrue(host.requests.isEmpty());
        assertEquals(-1, sdk.config.delegate.modelAttributes.code);
        assertFalse(sdk.config.asrSampleInfo.enable);
        assertTrue(m.loaded);
        assertEquals(1, host.released);

        reset();
        m.attach(app, host);
        answer(200, "<html>");
        assertTrue(reported("init", "6") && host.requests.isEmpty());
        assertEquals(-1, sdk.config.delegate.modelAttributes.code);
    }

    /**
     * Code 1006 defers the retry, with nothing requested and no SDK config set until
     * onForegroundRetry clears the flag and asks again. After the app version changes to 2, a
     * second 1006 is followed at once by a new request, with no pending flag. onAppForeground asks
     * again only once more than reinitIntervalSeconds (60 s) have passed since lastActiveTime.
     * Moving that back 61 s triggers the request, whose OK answer loads.
     */
    @Test
    public void code1006WaitsForForegroundRetry() throws Exception {
        host.settings = "{\"cloudEnable\":true,\"reinitIntervalSeconds\":60}";
        m.attach(app, host);
        answer(200, "{\"code\":1006}");
        assertTrue(m.modelRetryPending);
        assertTrue(host.requests.isEmpty());
        assertNull(sdk.config);
        m.onForegroundRetry();
        assertFalse(m.modelRetryPending);
        AppConfig.instance.version = "2";
        answer(200, "{\"code\":1006}");
        request();
        assertFalse(m.modelRetryPending);
        m.onAppForeground();
        assertTrue(host.requests.isEmpty());
        m.lastActiveTime -= 61_000;
        m.onAppForeground();
        answer(200, OK);
        assertTrue(m.loaded);
    }

    /**
     * 200 MB available is above the 100 MB limit, so recording start activates the service,
     * reports the memory check and active status 0, and adds the cloud message listener. While
     * active, the order, three-axis sensors, location, app state (2 on start, 1 on stop), changed
     * order states and audio reach the SDK. A location sent before start, the two-value sensor
     * event and the repeated order state 2 do not.
     */
    @Test
    public void recordingFeedsTheSdkWhileActive() throws Exception {
        host.settings = "{\"cloudEnable\":true,\"memoryControlEnable\":true,\"memoryLimitMb\":100}";
        memory(200);
        start();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = new ArrayList<>();
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) {
            sensors.add(ShadowSensor.newInstance(type));
            shadowOf(sm).addSensor(sensors.get(sensors.size() - 1));
        }
        Location location = new Location("gps");
        m.onLocationUpdated(location);
        RecordListener recording = (RecordListener) host.monitored.get(0);
        recording.onRecordStart("o1");
        assertTrue(m.serviceActive);
        sense(sm, sensors.get(0), new float[2]);
        assertTrue(reported("security_check_memory_available", null) && reported("active", "0"));
        assertEquals(List.of(m.cloudMessageListener), messages().listeners);
        for (Sensor s : sensors) {
            sense(sm, s, new float[]{1, 2, 3});
        }
        m.onLocationUpdated(location);
        m.onActivityStarted();
        m.onActivityStopped();
        m.updateOrderState("o1", 2);
        m.updateOrderState("o1", 3);
        m.setAudioRecordSequence("{\"orderId\":\"o1\",\"segmentIndex\":4}");
        host.receiver.onAudioSegment(new AudioSegment(new byte[4], 4, 10, 20));
        assertEquals("[order, accelerometer, gyroscope, magneticField, gps, appState, appState, order, audio, asrSample]", names());
        List<Object[]> got = sdk.received;
        assertEquals(2, ((OrderInfo) got.get(0)[1]).orderState);
        assertEquals(List.of(2, 1), List.of(got.get(5)[1], got.get(6)[1]));
        assertEquals(3, ((OrderInfo) got.get(7)[1]).orderState);
        // The audio and asrSample calls both carry 5 at index 5, one more than the segmentIndex 4
        // set above.
        assertEquals(5, got.get(8)[5]);
        assertEquals(5, got.get(9)[5]);

        // Stopping unregisters the sensors and the message listener, and a location sent while
        // stopped is not replayed on the next start.
        recording.onRecordStop("o1");
        assertFalse(m.serviceActive);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertTrue(messages().listeners.isEmpty());
        sdk.received.clear();
        m.onLocationUpdated(location);
        recording.onRecordStart("o1");
        assertEquals("[order]", names());
    }

    /**
     * A cloud ASR message reaches the SDK only while recording, and only when its context parses
     * into ccrcResults. The forwarded call carries dataId, the result text and ts as a long (7L).
     */
    @Test
    public void cloudAsrResultReachesTheSdkWhileRecording() throws Exception {
        start();
        String asr = new JSONObject().put("ccrcResults", new JSONObject().put("dataId", "d1")
                .put("extras", new JSONObject().put("ts", 7))
                .put("localCroAsr", new JSONObject().put("asr_res", new JSONObject().put("result", "hi")))).toString();
        String message = new JSONObject().put("context", asr).toString();
        RecordListener recording = (RecordListener) host.monitored.get(0);
        messages().onCloudMessage(message);
        recording.onRecordStart("o1");
        messages().onCloudMessage(message);
        messages().onCloudMessage("{\"context\":\"{}\"}");
        messages().onCloudMessage("no json");
        recording.onRecordStop("o1");
        messages().onCloudMessage(message);
        assertFalse(m.serviceActive);
        assertEquals("[order, asrResult]", names());
        assertArrayEquals(new Object[]{"asrResult", "d1", "hi", 7L}, sdk.received.get(1));
    }

    /**
     * 50 MB available is below the 100 MB limit, so recording start leaves the service inactive
     * and reports active status 1. Each setAudioRecordAsrDisable while inactive uploads a sample
     * with segmentIndex 3 (one more than the 2 sent), recordId r1 and asrEnabled false. The error
     * types are 3 before the recording starts, 2 after the memory check fails and 1 once loaded is
     * cleared. With memory back, onActivityStarted activates the service, and the same call
     * uploads nothing.
     */
    @Test
    public void asrDisabledSamplesAndErrorsAreReported() throws Exception {
        host.settings = "{\"cloudEnable\":true,\"memoryControlEnable\":true,\"memoryLimitMb\":100}";
        memory(50);
        start();
        String seq = "{\"orderId\":\"o1\",\"recordId\":\"r1\",\"segmentIndex\":2}";
        m.setAudioRecordAsrDisable(seq);
        ((RecordListener) host.monitored.get(0)).onRecordStart("o1");
        assertFalse(m.serviceActive);
        assertTrue(reported("active", "1"));
        m.setAudioRecordAsrDisable(seq);
        m.loaded = false;
        m.setAudioRecordAsrDisable(seq);
        await(() -> uploads().size() == 3);
        int[] types = {3, 2, 1};
        for (int i = 0; i < 3; i++) {
            JSONObject sample = new JSONObject(uploads().get(i));
            assertEquals(types[i], sample.getInt("errorType"));
            assertEquals(3, sample.getInt("segmentIndex"));
            assertEquals("r1", sample.getString("recordId"));
            assertFalse(sample.getBoolean("asrEnabled"));
        }
        m.loaded = true;
        memory(200);
        m.onActivityStarted();
        assertTrue(m.serviceActive);
        m.setAudioRecordAsrDisable(seq);
        assertEquals(3, uploads().size());

        // Decode error 1002 stops the service each time; the first one deletes the model decode
        // directory, and the second leaves it in place.
        File decode = SecurityFileManager.getInstance().getModeDecodeDir();
        for (int i = 0; i < 2; i++) {
            decode.mkdirs();
            Files.write(new File(decode, "m").toPath(), new byte[1]);
            sdk.config.delegate.callback.onError(1002, "decode");
            assertFalse(m.serviceActive);
            assertEquals(i == 0, !decode.exists());
        }
    }
}
