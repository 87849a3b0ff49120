/*
 * Flat record of one ASR sample, written out as a JSON object with one key per field.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ASR sample as SampleUploader uploads it.
 */
public class AsrSampleRecord {
    public String orderId;
    public String recordId;
    public long startTs;
    public long endTs;
    public long duration;
    public int sampleRate;
    public int channelCount;
    public int audioFormat;
    public boolean asrEnabled;
    public int segmentIndex;
    public int errorType;
    public long timestamp;
    public String type;

    public String toJson() {
        try {
            // Keys match the field names; a null string field such as type is left out, because
            // JSONObject.put with a null value removes the key.
            return new JSONObject().put("orderId", orderId).put("recordId", recordId).put("startTs", startTs)
                    .put("endTs", endTs).put("duration", duration).put("sampleRate", sampleRate)
                    .put("channelCount", channelCount).put("audioFormat", audioFormat).put("asrEnabled", asrEnabled)
                    .put("segmentIndex", segmentIndex).put("errorType", errorType).put("timestamp", timestamp)
                    .put("type", type).toString();
        } catch (JSONException e) {
            // On a JSON error the record becomes an empty object instead of throwing.
            return "{}";
        }
    }
}
