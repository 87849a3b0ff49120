/*
 * Forwards every audio segment to SecurityManager, and also forwards it as an ASR sample while the
 * flag is on.
 */
package unnamed;

/**
 * Receives audio segments from the host's RecordMonitor and hands them to SecurityManager: each
 * segment as audio data, and also as an ASR sample while ASR is on.
 */
public class SecurityAudioReceiver {
    /**
     * volatile, so a flag set on one thread is seen by the thread that delivers segments.
     */
    public volatile boolean asrEnabled;

    public void setAsrEnabled(boolean asrEnabled) {
        this.asrEnabled = asrEnabled;
    }

    public void onAudioSegment(AudioSegment segment) {
        SecurityManager.getInstance().putAudioData(segment);
        if (asrEnabled) {
            SecurityManager.getInstance().putAsrSampleData(segment);
        }
    }
}
