/*
 * Wraps a byte array so that it can key a cache by its content.
 */
package unnamed;

import java.util.Arrays;

/**
 * The cache key that stands for a byte array model: equal arrays give equal keys.
 */
public final class ByteArrayStream {
    public final byte[] bytes;

    public ByteArrayStream(byte[] bytes) {
        // The array is not copied, so changing it after it is used as a key changes its hash.
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayStream && Arrays.equals(bytes, ((ByteArrayStream) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
