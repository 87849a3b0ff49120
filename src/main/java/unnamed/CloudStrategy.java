/*
 * Supplies the native ALC layer with a cloud strategy JSON string and a network status code
 * through IALCCloudStrategy. A built-in JSON is used by default, and a non-empty constructor
 * argument replaces it whole. The network code is computed on each call from the network type that
 * ServiceLocator reports.
 */
package unnamed;

import android.text.TextUtils;

import com.autonavi.jni.alc.inter.IALCCloudStrategy;

public class CloudStrategy implements IALCCloudStrategy {


    /**
     * Public and mutable, so cloudStrategy returns whatever was last assigned here; the text is
     * passed through as-is and is not parsed or checked here.
     */
    public String strategyJson =
            "{\n" +
                    "  \"records\": {\n" +
                    "    \"e\": {\n" +
                    "      \"size\": 102400000,\n" +
                    "      \"timing\": 7,\n" +
                    "      \"groups\": \"paas.main\",\n" +
                    "      \"network\": 1\n" +
                    "    },\n" +
                    "    \"f\": {\n" +
                    "      \"size\": 102400000,\n" +
                    "      \"timing\": 6,\n" +
                    "      \"groups\": \"paas.main\",\n" +
                    "      \"network\": 1\n" +
                    "    },\n" +
                    "    \"w\": {\n" +
                    "      \"size\": 51200000,\n" +
                    "      \"timing\": 6,\n" +
                    "      \"groups\": \"paas.main\",\n" +
                    "      \"network\": 1\n" +
                    "    },\n" +
                    "    \"i\": {\n" +
                    "      \"size\": 51200000,\n" +
                    "      \"timing\": 6,\n" +
                    "      \"groups\": \"paas.main\",\n" +
                    "      \"network\": 1\n" +
                    "    }\n" +
                    "  },\n" +
                    "  \"storge\": \"i,w,e,f\"\n" +
                    "}\n";

    public CloudStrategy(String strategy) {
        // Null and "" both keep the built-in JSON, since TextUtils.isEmpty is true for either.
        if (!TextUtils.isEmpty(strategy)) {
            strategyJson = strategy;
        }
    }

    @Override
    public String cloudStrategy() {
        return strategyJson;
    }

    @Override
    public int currentNetworkStatus() {
        int type = ServiceLocator.get(NetworkStatus.class).getNetworkType();
        // Any non-zero type returns 2 and only type 0 returns 1; e.g. a type of 3 gives 2.
        return type != 0 ? 2 : 1;
    }

}
