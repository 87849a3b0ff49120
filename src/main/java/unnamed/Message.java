/*
 * Declares message types; PING is the only type defined.
 */
package unnamed;

/**
 * A message with its type.
 */
public interface Message {
    enum MessageType {
        PING
    }
}
