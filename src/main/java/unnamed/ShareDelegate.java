/*
 * Steps a share activity hands its delegate: attach with saved state and a callback, then new
 * intents, completion and finishing.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Does the work of a share activity.
 */
public interface ShareDelegate {
    void attach(Bundle savedInstanceState, Activity activity, ShareActivityCallback callback);

    void onNewIntent(Activity activity);

    void onComplete(Activity activity);

    void finish(Activity activity);
}
