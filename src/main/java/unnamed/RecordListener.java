/*
 * Receives the start and the stop of a recording, each keyed by order id.
 */
package unnamed;

public interface RecordListener {
    void onRecordStart(String orderId);

    void onRecordStop(String orderId);
}
