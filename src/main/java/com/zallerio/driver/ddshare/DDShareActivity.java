/*
 * onCreate builds a delegate from the factory and attaches it, passing this activity as both host
 * and callback; finish and both callbacks then forward to that delegate.
 */
package com.zallerio.driver.ddshare;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import unnamed.ServiceLocator;
import unnamed.ShareActivityCallback;
import unnamed.ShareDelegate;
import unnamed.ShareDelegateFactory;

/**
 * Forwards its lifecycle to a share delegate obtained from the service locator.
 */
public class DDShareActivity extends Activity implements ShareActivityCallback {

    /**
     * Assigned only in onCreate, so finish and the callbacks depend on onCreate having run first.
     */
    public ShareDelegate shareDelegate;

    @Override
    public void finish() {
        // The delegate sees finish before the platform finishes the activity.
        shareDelegate.finish(this);
        super.finish();
    }

    @Override
    public void onNewIntent(Activity activity) {
        shareDelegate.onNewIntent(activity);
    }

    @Override
    public void onComplete(Activity activity) {
        shareDelegate.onComplete(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareDelegate = ServiceLocator.getService(ShareDelegateFactory.class)
                .create(this);
        shareDelegate.attach(savedInstanceState, this, this);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Returning false shows no options panel menu for any feature.
        return false;
    }
}
