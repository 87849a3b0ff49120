package unnamed;

/**
 * Whether debug logging is on: a plain setting, off by default.
 */
public final class DebugLog {
    public static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }
}
