/*
 * Forwards init, activate, deactivate, sensor readings, app state, GPS, audio, ASR samples and
 * results, and order info to the SecurityDefenceService singleton. Every argument passes through
 * unchanged.
 */
package unnamed;

import com.sophon.securitydefence.bean.GpsInfo;
import com.sophon.securitydefence.bean.OrderInfo;
import com.sophon.securitydefence.service.SecurityDefenceConfig;
import com.sophon.securitydefence.service.SecurityDefenceService;

import org.json.JSONObject;

/**
 * Passes each call to the security SDK.
 */
public final class SecurityDefenceBridge {
    /**
     * Package-private accessor that every forward goes through. The service is fetched afresh each
     * time, so no method here holds its own reference.
     */
    static SecurityDefenceService sdk() {
        return SecurityDefenceService.getInstance();
    }

    /**
     * The only call here that takes configuration; the rest pass data or state.
     */
    public static void init(SecurityDefenceConfig config) {
        sdk().init(config);
    }

    public static void activate() {
        sdk().activate();
    }

    public static void deactivate() {
        sdk().deactivate();
    }

    /**
     * The three sensor forwards share one shape: the reading's values plus a timestamp.
     */
    public static void putAccelerometerData(float[] values, long ts) {
        sdk().putAccelerometerData(values, ts);
    }

    public static void putGyroscopeData(float[] values, long ts) {
        sdk().putGyroscopeData(values, ts);
    }

    public static void putMagneticFieldData(float[] values, long ts) {
        sdk().putMagneticFieldData(values, ts);
    }

    public static void putAppState(int state, String extra) {
        sdk().putAppState(state, extra);
    }

    public static void putGpsInfo(GpsInfo info) {
        sdk().putGpsInfo(info);
    }

    /**
     * The length and the segment index go along beside the array, untouched.
     */
    public static void putAudioData(byte[] data, int length, long startTs, long endTs, int segmentIndex) {
        sdk().putAudioData(data, length, startTs, endTs, segmentIndex);
    }

    /**
     * Sends the same audio fields as putAudioData, plus a trace id and an extra JSON object.
     */
    public static void putAsrSampleData(byte[] data, int length, long startTs, long endTs, int segmentIndex,
                                        String traceId, JSONObject extra) {
        sdk().putAsrSampleData(data, length, startTs, endTs, segmentIndex, traceId, extra);
    }

    public static void putOrderInfo(OrderInfo info, long ts) {
        sdk().putOrderInfo(info, ts);
    }

    /**
     * Links an ASR result text to its data id, with a timestamp.
     */
    public static void putAsrResult(String dataId, String result, long ts) {
        sdk().putAsrResult(dataId, result, ts);
    }
}
