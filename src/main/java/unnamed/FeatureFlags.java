/*
 * Holds the monitor switch as a static field that any caller can change; it is off until something
 * sets it.
 */
package unnamed;

/**
 * Feature switches: plain settings.
 */
public final class FeatureFlags {
    public static boolean monitorEnabled = false;

    public static boolean isMonitorEnabled() {
        return monitorEnabled;
    }
}
