/*
 * A checked exception that carries only a message.
 */
package unnamed;

public class CameraException extends Exception {
    public CameraException(String msg) {
        super(msg);
    }
}
