/*
 * Message whose type is fixed when it is built.
 */
package unnamed;

public class BaseMessage implements Message {
    public final MessageType type;

    public BaseMessage(MessageType type) {
        this.type = type;
    }
}
