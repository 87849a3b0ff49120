/*
 * Keeps per-bundle download status in a caller's map keyed by bundleId, plus a list of ids. It
 * fills both from the saved array or from one server entry, and writes the map back as JSON.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * A bundle's id and download status (1 started, 2 done, -1 failed). The saved form of a set of them
 * is a JSON array of {bundleId, status}.
 */
public class BundleInfo {
    public String bundleId;
    public int status;

    public BundleInfo() {
    }

    /** Reads the bundleId of a bundle entry of the server's response. */
    public BundleInfo(String bundleJson) throws JSONException {
        bundleId = new JSONObject(bundleJson).optString("bundleId");
    }

    public void parse(String infoStr, HashMap<String, BundleInfo> infos, List<String> names) throws JSONException {
        JSONArray array = new JSONArray(infoStr);
        // Appends each saved entry. A repeated bundleId keeps only its last entry in the map but
        // appears twice in names, and a missing id or status reads as empty or 0.
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            BundleInfo info = new BundleInfo();
            info.bundleId = item.optString("bundleId");
            info.status = item.optInt("status");
            infos.put(info.bundleId, info);
            names.add(info.bundleId);
        }
    }

    public void add(String bundleJson, HashMap<String, BundleInfo> infos, List<String> names) throws JSONException {
        // A server entry carries no status, so the new info starts at 0, which is neither started
        // nor done.
        BundleInfo info = new BundleInfo(bundleJson);
        infos.put(info.bundleId, info);
        names.add(info.bundleId);
    }

    public String toJson(HashMap<String, BundleInfo> infos) {
        JSONArray array = new JSONArray();
        try {
            // Order follows the HashMap, not names, so the saved array may come out in a different
            // order.
            for (BundleInfo info : infos.values()) {
                array.put(new JSONObject().put("bundleId", info.bundleId).put("status", info.status));
            }
        } catch (JSONException e) {
            // A failed put is logged, and the entries gathered so far are still returned.
            ErrorLogger.log(e);
        }
        return array.toString();
    }

    /** The hot-update settings these bundles belong to. */
    public AppConfig getConfig() {
        return AppConfig.instance;
    }
}
