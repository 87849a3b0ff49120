/*
 * Starts the system image picker as soon as it is built, and hands the chosen image's Uri to the
 * callback once the host passes the activity result on.
 */
package com.bailongma.photograph;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import unnamed.Callback;

/**
 * A page that only launches the system image picker and hands the picked image's Uri to its
 * caller.
 */
public class LaunchOnlyGalleryPage {
    public static final int REQUEST_CODE = 1001;
    public Activity activity;
    public Callback callback;

    public LaunchOnlyGalleryPage(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        // The host activity must route its onActivityResult here, because the result comes back to
        // that activity under REQUEST_CODE.
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes, missing data and results that arrive after
        // onDestroy are all dropped without a call.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && callback != null) {
            callback.callback(data.getData());
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports only the back key as handled.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    public void onDestroy() {
        callback = null;
        activity = null;
    }
}
