/*
 * Builds SecuritySettings from JSON text. It starts from the field defaults and overwrites each
 * field only when its key is present.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud settings of the security SDK. parse reads cloudEnable, reinitIntervalSeconds,
 * memoryControlEnable and memoryLimitMb; a missing key keeps its default, and text that does not
 * parse gives all defaults.
 */
public class SecuritySettings {
    public boolean cloudEnable;
    /**
     * Defaults: 600 seconds between reinits and a 300 MB limit; both switches start off.
     */
    public long reinitIntervalSeconds = 600;
    public boolean memoryControlEnable;
    public int memoryLimitMb = 300;

    public static SecuritySettings parse(String json) {
        SecuritySettings settings = new SecuritySettings();
        try {
            // Malformed text throws JSONException here, and the catch also takes
            // NullPointerException. Either way, the untouched defaults are returned.
            JSONObject object = new JSONObject(json);
            settings.cloudEnable = object.optBoolean("cloudEnable", settings.cloudEnable);
            // optLong also turns a numeric string such as "30" into 30; a value that can't be
            // turned into a number keeps the default.
            settings.reinitIntervalSeconds = object.optLong("reinitIntervalSeconds", settings.reinitIntervalSeconds);
            settings.memoryControlEnable = object.optBoolean("memoryControlEnable", settings.memoryControlEnable);
            settings.memoryLimitMb = object.optInt("memoryLimitMb", settings.memoryLimitMb);
        } catch (JSONException | NullPointerException e) {
            ErrorLogger.log(e);
        }
        return settings;
    }

    public boolean isCloudEnable() {
        return cloudEnable;
    }

    public boolean isMemoryControlEnable() {
        return memoryControlEnable;
    }
}
