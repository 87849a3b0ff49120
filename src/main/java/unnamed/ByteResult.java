/*
 * Immutable pairing of a boolean flag with a byte array; the array reference is stored as given,
 * not copied.
 */
package unnamed;

public final class ByteResult {

    public final boolean flag;
    public final byte[] bytes;

    public ByteResult(boolean flag, byte[] bytes) {
        this.flag = flag;
        this.bytes = bytes;
    }

    public boolean isFlag() {
        return flag;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
