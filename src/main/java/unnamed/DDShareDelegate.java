/*
 * Handles a share result as soon as it is attached, and again on each new intent.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * The registered share delegate. The DingTalk app opens the share activity with the share result
 * in its intent's extras: the delegate takes that result, reports it, and completes, which closes
 * the activity.
 */
public class DDShareDelegate implements ShareDelegate {
    public Bundle result;
    public ShareActivityCallback callback;

    @Override
    public void attach(Bundle savedInstanceState, Activity activity, ShareActivityCallback callback) {
        this.callback = callback;
        // The callback must be stored first, because onNewIntent calls it at once.
        onNewIntent(activity);
    }

    @Override
    public void onNewIntent(Activity activity) {
        result = activity.getIntent().getExtras();
        // Missing extras are reported as the text "null".
        EventReporter.report("ddshare", String.valueOf(result));
        callback.onComplete(activity);
    }

    @Override
    public void onComplete(Activity activity) {
        activity.finish();
    }

    @Override
    public void finish(Activity activity) {
        // Only drops the callback; onComplete is what closes the activity.
        callback = null;
    }
}
