/*
 * Answers a static switch that any caller can change; isEnabled ignores the Context it is given.
 */
package unnamed;

import android.content.Context;

/**
 * Whether the route line may be drawn: a plain setting, on by default.
 */
public final class FeatureToggle {
    public static boolean enabled = true;

    public static boolean isEnabled(Context context) {
        return enabled;
    }
}
