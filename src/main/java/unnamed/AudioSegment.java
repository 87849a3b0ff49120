/*
 * Immutable holder of an audio buffer, its length and its start and end times; the array is stored
 * as given, not copied.
 */
package unnamed;

/**
 * A piece of recorded audio and the time it covers.
 */
public class AudioSegment {
    public final byte[] data;
    public final int length;
    public final long startTs;
    public final long endTs;

    public AudioSegment(byte[] data, int length, long startTs, long endTs) {
        this.data = data;
        this.length = length;
        this.startTs = startTs;
        this.endTs = endTs;
    }
}
