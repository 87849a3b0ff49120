// Stand-in for the Sophon security SDK's service (outside code that can't be had): init reports
// onLoad to the delegate's callback, activate onStart and deactivate onStop; every piece of data it
// is handed is kept in received, as its name followed by its arguments.
package com.sophon.securitydefence.service;

import com.sophon.securitydefence.bean.GpsInfo;
import com.sophon.securitydefence.bean.OrderInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SecurityDefenceService {
    private static final SecurityDefenceService INSTANCE = new SecurityDefenceService();
    public final List<Object[]> received = new ArrayList<>();
    public SecurityDefenceConfig config;

    public static SecurityDefenceService getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return "1.0.0";
    }

    public void init(SecurityDefenceConfig config) {
        this.config = config;
        config.delegate.callback.onLoad();
    }

    public void activate() {
        config.delegate.callback.onStart();
    }

    public void deactivate() {
        config.delegate.callback.onStop();
    }

    private void take(Object... call) {
        received.add(call);
    }

    public void putAccelerometerData(float[] values, long ts) {
        take("accelerometer", values, ts);
    }

    public void putGyroscopeData(float[] values, long ts) {
        take("gyroscope", values, ts);
    }

    public void putMagneticFieldData(float[] values, long ts) {
        take("magneticField", values, ts);
    }

    public void putAppState(int state, String extra) {
        take("appState", state, extra);
    }

    public void putGpsInfo(GpsInfo info) {
        take("gps", info);
    }

    public void putAudioData(byte[] data, int length, long startTs, long endTs, int segmentIndex) {
        take("audio", data, length, startTs, endTs, segmentIndex);
    }

    public void putAsrSampleData(byte[] data, int length, long startTs, long endTs, int segmentIndex,
                                 String traceId, JSONObject extra) {
        take("asrSample", data, length, startTs, endTs, segmentIndex, traceId, extra);
    }

    public void putOrderInfo(OrderInfo info, long ts) {
        take("order", info, ts);
    }

    public void putAsrResult(String dataId, String result, long ts) {
        take("asrResult", dataId, result, ts);
    }
}
