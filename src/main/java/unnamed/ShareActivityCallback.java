/*
 * Receives the share activity's new intents and its completion, each with that activity.
 */
package unnamed;

import android.app.Activity;

/**
 * What the share activity does for its delegate.
 */
public interface ShareActivityCallback {
    void onNewIntent(Activity activity);

    void onComplete(Activity activity);
}
