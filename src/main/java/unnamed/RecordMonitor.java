/*
 * Lets callers subscribe to recording start and stop, and set or add audio receivers.
 */
package unnamed;

public interface RecordMonitor {
    void addRecordListener(RecordListener listener);

    void setAudioReceiver(SecurityAudioReceiver receiver);

    void addAudioReceiver(SecurityAudioReceiver receiver);
}
