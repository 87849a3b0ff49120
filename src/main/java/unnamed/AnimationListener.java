/*
 * Callbacks for the start, end, cancel, repeat and resume of an animation.
 */
package unnamed;

public interface AnimationListener {
    void onAnimationStart();

    void onAnimationEnd();

    void onAnimationCancel();

    void onAnimationRepeat();

    void onAnimationResume();
}
