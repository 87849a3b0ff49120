/*
 * Unchecked wrapper that carries another throwable as its cause under a fixed message.
 */
package unnamed;

public final class UnexpectedException extends RuntimeException {
    private static final long serialVersionUID = -7530898992688511851L;
    public UnexpectedException(Throwable cause) {
        super("Unexpected exception thrown by non-Glide code", cause);
    }
}
