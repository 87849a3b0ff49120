/*
 * Reports one of two outcomes, finished or cancelled, through separate methods.
 */
package unnamed;

/**
 * Handed in by the caller of a route draw: told how the camera fit after the draw ended.
 */
public interface RouteCallback {
    void onFinish();

    void onCancel();
}
