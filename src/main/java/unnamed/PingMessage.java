/*
 * A message of type PING that adds no fields of its own.
 */
package unnamed;

public class PingMessage extends BaseMessage {

    public PingMessage() {
        super(Message.MessageType.PING);
    }
}
