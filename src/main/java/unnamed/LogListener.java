/*
 * A callback that receives a log event as a level, a tag and a message.
 */
package unnamed;

public interface LogListener {
    void logEvent(int level, String tag, String msg);
}
