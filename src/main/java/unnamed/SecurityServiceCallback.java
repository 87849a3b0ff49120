/*
 * Base callback whose load, start, stop and error steps are empty, so a subclass overrides only
 * the steps it needs.
 */
package unnamed;

/**
 * What the security SDK reports to; each step does nothing unless overridden.
 */
public class SecurityServiceCallback {
    public void onLoad() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onError(int code, String msg) {
    }
}
