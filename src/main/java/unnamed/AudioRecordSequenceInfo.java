/*
 * Parses recording metadata from JSON text into public fields.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recording that audio segments belong to, read from JSON with keys named as the fields.
 */
public class AudioRecordSequenceInfo {
    public String orderId;
    public String recordId;
    public int segmentIndex;
    public long startTs;
    public long endTs;
    public long duration;
    public int sampleRate;
    public int channelCount;
    public int audioFormat;

    /** Null for text that is not a JSON object. */
    public static AudioRecordSequenceInfo parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            AudioRecordSequenceInfo info = new AudioRecordSequenceInfo();
            // Missing ids stay null rather than empty, because the fallback given is null.
            info.orderId = object.optString("orderId", null);
            info.recordId = object.optString("recordId", null);
            // Missing or non-numeric numbers read as 0.
            info.segmentIndex = object.optInt("segmentIndex");
            info.startTs = object.optLong("startTs");
            info.endTs = object.optLong("endTs");
            info.duration = object.optLong("duration");
            info.sampleRate = object.optInt("sampleRate");
            info.channelCount = object.optInt("channelCount");
            info.audioFormat = object.optInt("audioFormat");
            return info;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
