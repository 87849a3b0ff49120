/*
 * One shared instance with public fields, so a change made through instance is seen by every
 * reader, BundleInfo.getConfig included.
 */
package unnamed;

/**
 * Hot-update settings: whether this is the one-app build, the key the bundle states are saved under,
 * and the version of the bundles this app holds.
 */
public class AppConfig {
    public static final AppConfig instance = new AppConfig();
    public boolean oneApp = false;
    public String bundleKey = "ajx_bundles";
    public String version = "1";

    public boolean isOneApp() {
        return oneApp;
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public String getVersion() {
        return version;
    }
}
