/*
 * Runs a singleton that binds to a host, decides when the defence service may start, fetches its
 * model and config, boots it through SecurityDefenceBridge, and then feeds it sensor, location,
 * audio, order and ASR data. Startup runs attach or foreground, then tryInit, init, initWithCity
 * on a worker, innerInit, requestModelAndConfig, handleModelConfigResponse, startAsrService and
 * SecurityDefenceBridge.init, after which securityListener callbacks set the loaded and
 * serviceActive flags. Together with initialized, those flags gate every data feed: isServiceReady
 * only reads them, while checkActive also retries activation. Recording start and stop events from
 * the host monitor switch activation, sensors and the cloud ASR listener on and off. Status and
 * analytics leave as string maps through the host logger's report method.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.autonavi.utils.device.NetworkUtil;
import com.sophon.securitydefence.bean.ASRSampleInfo;
import com.sophon.securitydefence.bean.AudioRecorderAttributes;
import com.sophon.securitydefence.bean.GpsInfo;
import com.sophon.securitydefence.bean.OrderInfo;
import com.sophon.securitydefence.service.SecurityDefenceConfig;
import com.sophon.securitydefence.service.SecurityDefenceDelegate;
import com.sophon.securitydefence.service.SecurityDefenceService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化安全SDK逻辑
 *
 */
public class SecurityManager {
    /**
     * Set in attach and used for the sensor collector, memory lookup, network check and tracker
     * release.
     */
    public Context context;
    /**
     * Source of the logger, settings store, device config, tracker, audio bridge and monitor; only
     * log tolerates it being null, so attach must run before any other call.
     */
    public SecurityHost host;
    // 云控配置缓存
    public SecuritySettings settings;
    /**
     * Taken from openASR in startAsrService; copied into the audio receiver only when that
     * receiver is first created in onLoad.
     */
    public volatile boolean asrEnabled;
    public SensorCollector sensorCollector;
    public SecurityAudioReceiver audioReceiver;
    /**
     * Becomes true only in the onLoad callback; activateSecurity and checkActive do nothing useful
     * until then.
     */
    public volatile boolean loaded;
    /**
     * Set by innerInit once the model request is sent; afterwards tryInit returns false and
     * innerInit returns early.
     */
    public volatile boolean initialized;
    /**
     * Set when the server answers 1006 and the hot update version has not changed;
     * onForegroundRetry consumes it and requests again.
     */
    public volatile boolean modelRetryPending;
    /**
     * True after onStart, false after onStop or onError.
     */
    public volatile boolean serviceActive;
    /**
     * Zero until the first init, so onAppForeground does nothing before startup; restamped by init
     * and startAsrService.
     */
    public volatile long lastActiveTime;
    /**
     * Guards activeRetryCount so concurrent checkActive calls cannot overshoot the ten-attempt
     * cap.
     */
    public final Object retryLock = new Object();
    public int activeRetryCount = 0;
    /**
     * Lets retryRequest send exactly one extra model request; the second failure falls back to
     * starting without a model.
     */
    public final AtomicInteger requestRetryCount = new AtomicInteger(0);
    /**
     * Limits deletion of the decode directory to the first 1002 error.
     */
    public final AtomicInteger errorRetryCount = new AtomicInteger(0);
    /**
     * Result of the latest checkMemory in activateSecurity; starts true so
     * setAudioRecordAsrDisable does not report a memory error before any activation.
     */
    public volatile boolean memoryAvailable = true;
    /**
     * Replaced as a whole by setAudioRecordSequence; while null, both audio feeds log and drop
     * their segments.
     */
    public volatile AudioRecordSequenceInfo audioRecordSequence;
    /**
     * Created once in the first onLoad; the null check keeps a repeated onLoad from adding a
     * second listener to the monitor.
     */
    public RecordListener configListener;
    /**
     * Last state sent per order id, used to drop repeated putOrderInfo calls; cleared when
     * recording stops so the next recording sends states again.
     */
    public final HashMap<String, Integer> orderStates = new HashMap<>();

    /**
     * Passed into the delegate built by startAsrService, so these callbacks are the only place
     * loaded and serviceActive become true.
     */
    public final SecurityServiceCallback securityListener = new SecurityServiceCallback() {
        @Override
        public void onStart() {
            super.onStart();
            log("SecurityManager# 安全SDK激活成功 ");
            serviceActive = true;
            // Reports activation status 0, then pushes the host's current order at once; the
            // dedupe map stops a state already sent from going out twice.
            reportActive(0);
            putCurrentOrderInfo();
        }

        @Override
        public void onStop() {
            super.onStop();
            serviceActive = false;
            log("SecurityManager# 安全SDK停止服务 ");
        }

        @Override
        public void onLoad() {
            super.onLoad();
            log("SecurityManager# 安全SDK初始化成功 SecurityServiceDelegate onLoad currentThread:" + Thread.currentThread());
            // Must be set before recording starts, because activateSecurity returns early while
            // loaded is false.
            loaded = true;
            // Status 0 goes through the same init report used for failures, here with an empty
            // message.
            reportInitFailure(0);
            // Asks for config with status 0; the retry path in handleModelConfigResponse uses
            // status 5 instead.
            requestConfig(0);
            if (configListener == null) {
                configListener = new RecordListener() {

                    @Override
                    public void onRecordStart(String orderId) {
                        log("SecurityManager#onConfigResponse onRecordStart orderId:" + orderId);
                        // 录音开始：激活安全SDK并采集传感器数据
                        activateSecurity();
                        // Cloud ASR messages are listened to only while recording. The listener is
                        // removed when recording stops.
                        registerSensorListener();
                        registerCloudListener();
                    }

                    @Override
                    public void onRecordStop(String orderId) {
                        log("SecurityManager#onConfigResponse onRecordStop orderId:" + orderId);
                        // 录音结束：停用安全SDK并停止传感器
                        deactivate();
                        stopSensorListening();
                        unregisterCloudListener();
                        // Clearing here means the next recording resends every order state, even
                        // one sent earlier.
                        orderStates.clear();
                    }
                };

                getMonitor().addRecordListener(configListener);
            }

            // The receiver takes the ASR flag only at creation, so a later setAsrEnabled does not
            // change this receiver's copy.
            if (audioReceiver == null) {
                audioReceiver = new SecurityAudioReceiver();
                audioReceiver.setAsrEnabled(asrEnabled);
                getMonitor().setAudioReceiver(audioReceiver);
                getMonitor().addAudioReceiver(audioReceiver);
            }
        }

        @Override
        public void onError(int code, String msg) {
            super.onError(code, msg);
            // Clearing the flag makes the next checkActive call attempt reactivation.
            serviceActive = false;
            log("SecurityManager# 安全SDK错误 code: " + code + " msg: " + msg);
            // Short-circuit evaluation means only 1002 errors advance the counter; the first gives
            // 1 and deletes the directory, the second gives 2 and skips it.
            if (code == 1002 && errorRetryCount.incrementAndGet() <= 1) {
                log("SecurityManager# 安全SDK错误 删除 Mode DecoDir 文件");
                FileUtil.delete(SecurityFileManager.getInstance().getModeDecodeDir());
            }
            // Every error is reported, with the numeric code sent as a string.
            EventReporter.report("SDSDK", "activeFail", msg, code + "");
        }
    };

    /**
     * Each callback drops arrays that are null or not exactly three values, and drops samples
     * unless the service is ready; samples are stamped with wall-clock time on arrival.
     */
    public SensorCollector.Listener sensorListener = new SensorCollector.Listener() {
        @Override
        public void onAccelerometerChanged(float[] values) {
            if (values == null || values.length != 3) return;
            // Uses the read-only readiness check, so high-rate sensor events never trigger
            // activation retries.
            if (!isServiceReady()) {
                return;
            }
            SecurityDefenceBridge.putAccelerometerData(values, System.currentTimeMillis());
        }

        @Override
        public void onGyroscopeChanged(float[] values) {
            if (values == null || values.length != 3) return;
            if (!isServiceReady()) {
                return;
            }
            SecurityDefenceBridge.putGyroscopeData(values, System.currentTimeMillis());
        }

        @Override
        public void onMagneticFieldChanged(float[] values) {
            if (values == null || values.length != 3) return;
            if (!isServiceReady()) {
                return;
            }
            SecurityDefenceBridge.putMagneticFieldData(values, System.currentTimeMillis());
        }
    };

    /**
     * The instance is built when the holder class first loads, on the first getInstance call, and
     * the JVM runs that class setup once across threads.
     */
    public static class SingletonHolder {
        public static final SecurityManager INSTANCE = new SecurityManager();

        public static SecurityManager instance() {
            return INSTANCE;
        }
    }

    public static SecurityManager getInstance() {
        return SingletonHolder.instance();
    }
    
    public SecurityManager() {
    }
    
    /**
     * 绑定宿主依赖，满足条件时自动初始化。
     */
    public void attach(Context context, SecurityHost host) {
        this.context = context;
        this.host = host;
        // True only when not yet initialized and the device config reports itself available.
        if (tryInit()) {
            init();
        }
    }
    
    /**
     * 回到前台时，距上次激活超过云控间隔则尝试初始化，
     * 已初始化但SDK未加载时重新拉取模型和配置。
     */
    public void onAppForeground() {
        // Example: lastActiveTime 1,000,000 ms and a 300 s interval give a 300,000 ms threshold;
        // at 1,250,000 nothing happens, at 1,400,000 startup is retried. The 1000L factor keeps
        // the product in long arithmetic.
        if (lastActiveTime > 0 && System.currentTimeMillis() - lastActiveTime > getSettings().reinitIntervalSeconds * 1000L) {
            if (tryInit()) {
                log("SecurityManager# onAppForegroundTryInit init");
                init();
            } else if (initialized && !loaded) {
                log("SecurityManager# onAppForegroundTryInit initSecuritySDK");
                requestModelAndConfig();
            }
        }
    }

    public void onForegroundRetry() {
        // A pending 1006 retry takes priority; the flag is cleared before requesting so a fresh
        // 1006 answer can set it again.
        if (modelRetryPending) {
            modelRetryPending = false;
            requestModelAndConfig();
        } else if (tryInit()) {
            init();
        }
    }

    /**
     * 尝试初始化：检查自身状态和设备状态。
     * @return true 表示准备就绪，可调用 init()
     */
    public final synchronized boolean tryInit() {
        if (initialized) {
            log("SecurityManager# Already initialized ....");
            return false;
        }
        return getDeviceConfig().isAvailable();
    }

    /**
     * 获取云控配置，首次调用时从宿主读取并缓存
     * 
     * @return 配置对象
     */
    public synchronized SecuritySettings getSettings() {
        // The first caller parses the host's stored JSON and caches the result; with no store,
        // defaults are cached instead. Either way host must already be set.
        if (settings != null) {
            return settings;
        }
        SettingsStore prefs = host.getSettingsStore();
        if (prefs != null) {
            settings = SecuritySettings.parse(prefs.getSettingsJson());
        } else {
            settings = new SecuritySettings();
        }
        return settings;
    }
    
    public void reportInitFailure(int state) {
        reportInit(state, "");
    }

    public void log(String message) {
        if (host == null) return;
        SecurityLogger logger = host.getLogger();
        if (logger != null) {
            logger.log(message);
        }
    }

    /**
     * 初始化安全SDK的入口。
     */
    public final void init() {
        // Stamped before the cloud switch is checked, so even the disabled path restarts the
        // interval that onAppForeground measures.
        lastActiveTime = System.currentTimeMillis();
        boolean openCloud = getSettings().isCloudEnable();
        log("SecurityManager#init isCloudEnable: " + openCloud);
        if (openCloud) {
            DeviceConfig deviceConfig = getDeviceConfig();
            // Device config is fetched on the calling thread; the city check and the network
            // request then run on the executor.
            TaskExecutor.getInstance().execute(() -> initWithCity(deviceConfig));
        } else {
            log("SecurityManager# 司机端云控未开启不执行初始化");
            // Cloud switch off reports init status 1 and releases the host tracker.
            reportInitFailure(1);
            getTracker().release(getContext());
        }
    }

    private void initWithCity(DeviceConfig deviceConfig) {
        String cityCode = deviceConfig.getCityCode();
        log("SecurityManager#init cityCode: " + cityCode);
        // Availability is checked again on the worker because it may have changed since tryInit;
        // an empty city code also reports status 2.
        if (deviceConfig.isAvailable() && !TextUtils.isEmpty(cityCode)) {
            innerInit();
            // Runs after innerInit even when innerInit returned early because there was no
            // network.
            SampleUploader.start();
        } else {
            log("SecurityManager# 司机端未登录或未开启位置权限或未获取到城市编码不执行初始化");
            reportInitFailure(2);
        }
    }

    /**
     * 处理模型+配置合并接口返回。
     */
    private void handleModelConfigResponse(String oldVersion, int code, String response) {
        try {
            log("SecurityManager# 服务模型拉取接口返回结果 requestModelAndConfig code: " + code + " response: " + response);
            // Retry stays true unless an accepted code carries a data object, or a 1006 answer
            // arrives while the hot update version is unchanged.
            boolean retry = true;
            if (code == 200) {
                JSONObject json = new JSONObject(response);
                int msgCode = json.optInt("code");
                if (msgCode == 1 || msgCode == 5902 || msgCode == 5900 || msgCode == 5901) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        retry = false;
                        // Starts the service with the raw HTTP code and body, and turns ASR on
                        // only if the data object says so.
                        startAsrService(code, response, data.optBoolean("openASR"));
                    }
                } else if (msgCode == 1006) {
                    // Compares the hot update version now with the one captured when the request
                    // was sent; equal versions defer the retry to onForegroundRetry, different
                    // ones fall through to an immediate retry.
                    String hotVersion = ServiceLocator.get(HotUpdateService.class).getBundleInfo().getConfig().getVersion();
                    if (hotVersion != null && hotVersion.equals(oldVersion)) {
                        modelRetryPending = true;
                        retry = false;
                    }
                } else {
                    // Other codes are reported as a load failure and then retried below.
                    EventReporter.report("SDSDK", "activeFail", "load mode config fail", msgCode + "");
                }
            }
            if (retry) {
                // Reports config status 5, then either requests once more or starts the service
                // without a model.
                getInstance().requestConfig(5);
                retryRequest();
            }
        } catch (Exception e) {
            // Any exception, such as unparsable JSON, reports init status 6 and starts the service
            // with code -1, no response and ASR off.
            getInstance().reportInit(6, e.toString());
            startAsrService(-1, null, false);
            EventReporter.report("SDSDK", "activeFail", ErrorLogger.getStackTraceString(e), "-1");
        }
    }

    public final void retryRequest() {
        // Example: the first failure sets the count to 1 and requests again; the second sets it to
        // 2 and starts with code -1.
        if (requestRetryCount.incrementAndGet() <= 1) {
            log("SecurityManager#retryRequest");
            requestModelAndConfig();
        } else {
            startAsrService(-1, null, false);
        }
    }

    /**
     * Read-only check used by the sensor and GPS feeds; it never triggers activation.
     */
    public final synchronized boolean isServiceReady() {
        return initialized && loaded && serviceActive;
    }

    /**
     * Returns false when not initialized, not loaded or not active; only the inactive case also
     * calls activateSecurity, at most ten times in all.
     */
    public final boolean checkActive() {
        if (!initialized) return false;
        if (!loaded) {
            return false;
        }
        if (!serviceActive) {
            // 未激活时最多重试激活10次
            synchronized (retryLock) {
                if (activeRetryCount < 10) {
                    activeRetryCount++;
                    log("SecurityManager# 安全SDK尝试重新激活 mServiceActive: " + serviceActive + ", mActiveRetryCount: " + activeRetryCount);
                    activateSecurity();
                } else {
                    log("SecurityManager# 安全SDK激活次数到达上限不在尝试重新激活 mServiceActive: " + serviceActive + ", mActiveRetryCount: " + activeRetryCount);
                }
            }
            // False even after a retry, since activation is confirmed later through onStart.
            return false;
        }
        return true;
    }

    public final synchronized void innerInit() {
        log("SecurityManager#innerInit");
        if (initialized) {
            log("SecurityManager# 安全SDK初始化失败了 innerInit mHasInited标记等于true请冷启动重试");
            return;
        }
        // Without network, initialized stays false, so a later tryInit can run init again.
        if (!NetworkUtil.isNetworkConnected(getContext())) {
            log("SecurityManager# 安全SDK初始化，无网");
            return;
        }

        requestModelAndConfig();
        // Set as soon as the request is sent, so response failures are handled by the retry paths
        // rather than by tryInit.
        initialized = true;
    }

    /**
     * Sends the local config MD5, model MD5 and SDK version, and captures the hot update version
     * for the response handler to compare.
     */
    public final synchronized void requestModelAndConfig() {
        String configMd5 = SecurityFileManager.getInstance().getConfigMd5();
        String modeMd5 = SecurityFileManager.getInstance().getModeMd5();
        log("SecurityManager#requestModelAndConfig 本地配置文件MD5 configMd5: " + configMd5 + " 本地模型文件MD5 modeMd5: " + modeMd5 + "," + Thread.currentThread());
        String sdkVersion = SecurityDefenceService.getInstance().getVersion();
        String oldVersion = ServiceLocator.get(HotUpdateService.class).getBundleInfo().getConfig().getVersion();

        getInstance().getAudioBridge().requestModelAndConfig(configMd5, modeMd5, sdkVersion,
                (code, response) -> handleModelConfigResponse(oldVersion, code, response));
    }

    /**
     * Also serves as the fallback start with code -1 and a null response when no model could be
     * fetched.
     */
    public final synchronized void startAsrService(int code, String response, boolean openASR) {
        log("SecurityManager# 开启安全SDK ASR:" + openASR);
        // Turning ASR off here also releases the host tracker.
        setAsrEnabled(openASR);
        lastActiveTime = System.currentTimeMillis();

        AudioRecorderAttributes attributes = new AudioRecorderAttributes(8000, 1, 16);
        ModeInfo modeInfo = new ModeInfo();
        ModelAttributes modelAttributes = new ModelAttributes(code, response);
        SecurityDefenceDelegate delegate = new SecurityDefenceDelegate(modelAttributes, modeInfo, securityListener);
        ASRSampleInfo asrSampleInfo = new ASRSampleInfo();
        asrSampleInfo.enable = openASR;
        SecurityDefenceConfig config = new SecurityDefenceConfig(attributes, delegate, asrSampleInfo, SecurityFileManager.getInstance().getStorageDir());
        // The outcome arrives asynchronously through securityListener's onLoad or onError.
        SecurityDefenceBridge.init(config);
    }

    /**
     * Does nothing until initialized and loaded; memory is checked on every call, and a shortfall
     * reports active status 1 and skips activation.
     */
    public void activateSecurity() {
        if (!initialized) return;
        if (!loaded) return;
        memoryAvailable = checkMemory();
        if (!memoryAvailable) {
            log("SecurityManager#activate isMemoryAvailable: false!");
            reportActive(1);
            return;
        }

        SecurityDefenceBridge.activate();
        Map<String, String> activeData = new HashMap<>();
        activeData.put("action", "security_service_active");
        sendRequest(activeData);
    }

    /**
     * With memory control off, returns true with no report; a null MemoryInfo also returns true
     * without reporting.
     */
    public final boolean checkMemory() {
        boolean memoryControlEnable = getSettings().isMemoryControlEnable();
        if (!memoryControlEnable) {
            log("SecurityManager#activate isMemoryControlEnable: false!");
            return true;
        }
        ActivityManager.MemoryInfo memInfo = MemoryUtil.getMemoryInfo(context);
        boolean result = true;
        if (memInfo != null) {
            // The cast to long comes before multiplying, so a 4096 MB limit gives 4,294,967,296
            // bytes instead of overflowing int; availMem must strictly exceed it.
            long limit = (long) getSettings().memoryLimitMb * 1024 * 1024;
            result = memInfo.availMem > limit;
            Map<String, String> request = new HashMap<>();
            request.put("action", "security_check_memory_available");
            request.put("totalMem", memInfo.totalMem + "");
            request.put("availMem", memInfo.availMem + "");
            request.put("mmLimitAnd", getSettings().memoryLimitMb + "");
            request.put("isMemAvailable", result ? "1" : "0");
            sendRequest(request);
            if (!result) {
                String message = "totalMem: " + memInfo.totalMem + "   availMem: " + memInfo.availMem + "   mmLimitAnd: " + getSettings().memoryLimitMb;
                EventReporter.report("SDSDK", "activeFail", message, "-1");
            }
        }
        return result;
    }

    /**
     * Needs only initialized, unlike activateSecurity, which also needs loaded.
     */
    public void deactivate() {
        log("SecurityManager#deactivate");
        if (!initialized) return;

        SecurityDefenceBridge.deactivate();
        Map<String, String> activeData = new HashMap<>();
        activeData.put("action", "security_service_deactive");
        sendRequest(activeData);
    }

    public void uploadZipFile(String path) {
        Map<String, String> request = new HashMap<>();
        request.put("action", "uploadZipFile");
        request.put("values", path);
        request.put("sdkVersion", SecurityDefenceService.getInstance().getVersion());
        sendRequest(request);
    }

    public void uploadSdkInfo(String data) {
        Map<String, String> request = new HashMap<>();
        request.put("action", "uploadSdkInfo");
        request.put("values", data);
        request.put("sdkVersion", SecurityDefenceService.getInstance().getVersion());
        sendRequest(request);
    }

    public void uploadAsrData(String data) {
        Map<String, String> request = new HashMap<>();
        request.put("action", "uploadAsr");
        request.put("values", data);
        request.put("sdkVersion", SecurityDefenceService.getInstance().getVersion());
        sendRequest(request);
    }

    /**
     * Status is 0 from onLoad and 5 from the response retry path.
     */
    public void requestConfig(int status) {
        Map<String, String> request = new HashMap<>();
        request.put("action", "getConfig");
        request.put("status", String.valueOf(status));
        request.put("sdkVersion", SecurityDefenceService.getInstance().getVersion());
        sendRequest(request);
    }

    /**
     * Shown statuses: 0 on load, 1 cloud off, 2 no city or unavailable device, 6 response
     * exception.
     */
    public void reportInit(int status, String error) {
        Map<String, String> request = new HashMap<>();
        request.put("action", "init");
        request.put("status", String.valueOf(status));
        request.put("sdkVersion", SecurityDefenceService.getInstance().getVersion());
        request.put("msg", error);
        sendRequest(request);
    }

    /**
     * Status 0 comes from onStart and 1 from a failed memory check.
     */
    public void reportActive(int status) {
        Map<String, String> activeData = new HashMap<>();
        activeData.put("action", "active");
        activeData.put("status", String.valueOf(status));
        activeData.put("sdkVersion", SecurityDefenceService.getInstance().getVersion());
        sendRequest(activeData);
    }

    public void onActivityStarted() {
        if (!checkActive()) {
            return;
        }
        log("SecurityManager# onActivityStarted ");
        // The app state code is 2 here and 1 in onActivityStopped.
        SecurityDefenceBridge.putAppState(2, "");
    }

    public void onActivityStopped() {
        if (!checkActive()) {
            return;
        }
        log("SecurityManager# onActivityStopped ");
        SecurityDefenceBridge.putAppState(1, "");
    }

    public void onLocationUpdated(Location location) {
        if (location == null) return;
        // GPS uses the read-only readiness check, so location updates do not trigger activation
        // retries.
        if (!isServiceReady()) {
            return;
        }
        SecurityDefenceBridge.putGpsInfo(new GpsInfo(location, System.currentTimeMillis()));
    }

    public void putAudioData(AudioSegment segment) {
        if (!checkActive()) return;
        AudioRecordSequenceInfo sampleInfo = getAudioRecordSequence();
        if (sampleInfo == null) {
            log("SecurityManager# putAudioData 失败 getAudioRecordSequenceInfo is null ");
            return;
        }

        // The stored index is not advanced here; every segment sent under one sequence carries the
        // same value, for example stored 4 sends 5.
        int segmentIndex = sampleInfo.segmentIndex + 1;
        SecurityDefenceBridge.putAudioData(segment.data, segment.length, segment.startTs,
                segment.endTs, segmentIndex);
    }

    public void putAsrSampleData(AudioSegment segmentInfo) {
        if (!checkActive()) return;
        AudioRecordSequenceInfo audioRecordInfo = getAudioRecordSequence();
        if (audioRecordInfo == null) {
            log("SecurityManager# putASRSampleData 失败 getAudioRecordSequenceInfo is null ");
            return;
        }
        int segmentIndex = audioRecordInfo.segmentIndex + 1;
        String orderId = audioRecordInfo.orderId;

        JSONObject data = new JSONObject();
        try {
            data.put("adcode", SecurityManager.getInstance().getDeviceConfig().getCityCode());
            // Without an order id, the JSON gets a random UUID, while the trace id below still
            // concatenates the null id as text.
            data.put("orderId", orderId != null ? orderId : UUID.randomUUID().toString());
            data.put("segmentIndex", segmentIndex);
            data.put("startTs", segmentInfo.startTs);
            data.put("endTs", segmentInfo.endTs);
            data.put("ts", segmentInfo.endTs);
        } catch (JSONException e) {
            // A failed put is only logged; the possibly partial JSON is still sent.
            log("SecurityManager# putASRSampleData e: " + e.getMessage());
        }
        String traceId = orderId + "_" + UUID.randomUUID().toString();
        SecurityDefenceBridge.putAsrSampleData(segmentInfo.data, segmentInfo.length,
                segmentInfo.startTs, segmentInfo.endTs, segmentIndex,
                traceId, data);
    }

    public void setAsrEnabled(boolean enable) {
        asrEnabled = enable;
        if (!enable) {
            getTracker().release(getContext());
        }
    }

    /**
     * Unlike updateOrderState, it does not check activation, since it is called from onStart; an
     * empty id or state 0 is skipped.
     */
    public final void putCurrentOrderInfo() {
        DeviceConfig config = getDeviceConfig();
        String orderId = config.getOrderId();
        int orderState = config.getOrderState();

        if (TextUtils.isEmpty(orderId) || orderState == 0) {
            log("SecurityManager# putOrderInfo 不执行因为订单ID和订单状态不合法 orderState： " + orderState + " orderId: " + orderId);
            return;
        }
        // Example: state 3 for an order is sent and stored; another 3 is filtered; 4 is sent and
        // replaces it.
        Integer oldOrderState = orderStates.get(orderId);
        if (oldOrderState != null && oldOrderState.equals(orderState)) {
            log("SecurityManager# putOrderInfo 被过滤了因为订单状态重复了 oldOrderState: " + oldOrderState);
            return;
        }
        log("SecurityManager# putOrderInfo orderId: " + orderId + " orderState: " + orderState);
        SecurityDefenceBridge.putOrderInfo(new OrderInfo(orderId, orderState, 0), System.currentTimeMillis());
        orderStates.put(orderId, orderState);
    }

    public void updateOrderState(String orderId, int orderState) {
        // Requires checkActive, which may itself start a reactivation attempt; there is no
        // empty-id check here.
        if (!checkActive()) {
            log("SecurityManager#onAjxOrderStateChange putOrderInfo 失败了因为安全SDK未激活 orderState： " + orderState);
            return;
        }
        Integer oldOrderState = orderStates.get(orderId);
        if (oldOrderState != null && oldOrderState.equals(orderState)) {
            log("SecurityManager#onAjxOrderStateChange putOrderInfo 被过滤了因为订单状态重复了 oldOrderState: " + oldOrderState);
            return;
        }
        log("SecurityManager#onAjxOrderStateChange putOrderInfo orderId: " + orderId + " orderState: " + orderState);
        SecurityDefenceBridge.putOrderInfo(new OrderInfo(orderId, orderState, 0), System.currentTimeMillis());
        orderStates.put(orderId, orderState);
    }

    public DeviceConfig getDeviceConfig() {
        return host.getDeviceConfig();
    }

    public Context getContext() {
        return context;
    }

    public AudioTracker getTracker() {
        return host.getTracker();
    }

    public void setAudioRecordAsrDisable(String orderId) {
        // Reports only when init ran and ASR was wanted; the first failing flag sets the error
        // type: not loaded 1, no memory 2, inactive 3.
        if (!initialized || !asrEnabled) return;
        int errorType = -1;
        if (!loaded) {
            errorType = 1;
        } else if (!memoryAvailable) {
            errorType = 2;
        } else if (!serviceActive) {
            errorType = 3;
        }
        // Example: loaded true and memoryAvailable false give type 2; with every flag true,
        // nothing is uploaded.
        if (errorType == -1) return;
        AudioRecordSequenceInfo sampleInfo = AudioRecordSequenceInfo.parse(orderId);
        if (sampleInfo == null) return;
        log("SecurityManager# setAudioRecordASRDisable: " + orderId);
        AsrSampleRecord asrSample = new AsrSampleRecord();
        asrSample.orderId = sampleInfo.orderId;
        asrSample.recordId = sampleInfo.recordId;
        asrSample.startTs = sampleInfo.startTs;
        asrSample.endTs = sampleInfo.endTs;
        asrSample.duration = sampleInfo.duration;
        asrSample.sampleRate = sampleInfo.sampleRate;
        asrSample.channelCount = sampleInfo.channelCount;
        asrSample.audioFormat = sampleInfo.audioFormat;
        asrSample.asrEnabled = false;
        // Uses the same stored-index-plus-one rule as the audio feeds.
        asrSample.segmentIndex = sampleInfo.segmentIndex + 1;
        asrSample.errorType = errorType;
        asrSample.timestamp = System.currentTimeMillis();
        asrSample.type = "ASR";
        SampleUploader.upload(asrSample, null);
    }

    public AudioRecordSequenceInfo getAudioRecordSequence() {
        return audioRecordSequence;
    }

    public void setAudioRecordSequence(String json) {
        audioRecordSequence = AudioRecordSequenceInfo.parse(json);
    }

    /**
     * 交给宿主上报事件
     */
    public void sendRequest(Map<String, String> request) {
        // Unlike log, this reads host directly, so it needs attach to have run.
        SecurityLogger logger = host.getLogger();
        if (logger != null) {
            logger.report(request);
        }
    }

    public final void registerSensorListener() {
        // The collector is created once and restarted on each recording start.
        if (sensorCollector == null) {
            sensorCollector = new SensorCollector(context);
        }
        sensorCollector.start(sensorListener);
    }

    public final void stopSensorListening() {
        if (sensorCollector != null) {
            sensorCollector.stop();
        }
    }

    public AudioBridge getAudioBridge() {
        return host.getAudioBridge();
    }

    public RecordMonitor getMonitor() {
        return host.getMonitor();
    }

    public AsrConfig getAsrConfig() {
        return host.getAsrConfig();
    }

    /**
     * One fixed instance, so the remove call matches the earlier add.
     */
    public final CloudMessageListener cloudMessageListener = data -> handleAsrResult(data);

    public final void registerCloudListener() {
        ServiceLocator.get(MessageService.class).addMessageListener(cloudMessageListener);
    }

    public final void unregisterCloudListener() {
        ServiceLocator.get(MessageService.class).removeMessageListener(cloudMessageListener);
    }

    private void handleAsrResult(String str) {
        try {
            JSONObject message = new JSONObject(str);
            String ctx = message.optString("context");
            // The context field is itself a JSON string and is parsed a second time.
            JSONObject resultObject = new JSONObject(ctx);
            JSONObject ccrcResults = resultObject.optJSONObject("ccrcResults");
            String dataId = ccrcResults.optString("dataId");
            // getJSONObject throws when extras, localCroAsr or asr_res is missing, and a missing
            // ccrcResults fails on the next call; each case ends in the catch below.
            JSONObject extras = ccrcResults.getJSONObject("extras");
            long ts = extras.optLong("ts");
            JSONObject localCroAsr = ccrcResults.getJSONObject("localCroAsr");
            JSONObject asrRes = localCroAsr.getJSONObject("asr_res");
            String result = asrRes.optString("result");
            log("SecurityManager#CRO ASR识别结果 result: " + result + ", ts: " + ts + " dataId: " + dataId);
            // The result is logged before the activation check, so it is seen even when the
            // service is not active.
            if (!checkActive()) {
                return;
            }
            log("SecurityManager#CRO ASR识别结果发送给安全SDK result: " + result + ", ts: " + ts + " dataId: " + dataId);
            SecurityDefenceBridge.putAsrResult(dataId, result, ts);
        } catch (Exception e) {
            log("SecurityManager#CRO ASR识别结果解析异常: " + e.getMessage());
        }
    }

}
