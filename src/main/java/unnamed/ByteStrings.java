/*
 * Converts between strings and byte arrays, defaulting to UTF-8. Null passes straight through, and
 * an unknown charset name becomes an unchecked error.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;

public class ByteStrings {

    public static byte[] getBytes(@Nullable String src) {
        return getBytes(src, "UTF-8");
    }

    public static byte[] getBytes(@Nullable String src, @NonNull String charsetName) {
        // Null input gives null output rather than an exception.
        if(src == null) return null;

        try {
            return src.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw unsupportedEncoding(charsetName, e);
        }
    }

    public static IllegalStateException unsupportedEncoding(String charsetName, UnsupportedEncodingException e) {
        // The original exception is folded into the message text rather than attached as the
        // cause, so its stack trace is lost.
        return new IllegalStateException(charsetName + ": " + e);
    }

    @Nullable
    public static String toString(@Nullable byte[] src) {
        return toString(src, "UTF-8");
    }

    @Nullable
    public static String toString(@Nullable byte[] src, @NonNull String charsetName) {
        if(src == null) return null;
        try {
            return new String(src, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw unsupportedEncoding(charsetName, e);
        }
    }

}
