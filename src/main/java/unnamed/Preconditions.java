/*
 * Checks arguments and returns them unchanged, so a check can wrap an assignment.
 */
package unnamed;

import android.text.TextUtils;

/**
 * Argument checks that throw on bad input.
 */
public final class Preconditions {

    public static String checkNotEmpty(String string) {
        // TextUtils.isEmpty treats null and zero-length text alike; text made only of spaces
        // passes.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Must not be null or empty");
        }
        return string;
    }

    public static <T> T checkNotNull(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }
}
