/*
 * Static holders for the application, the resumed activity and the map activity, written by
 * DriverApplication's lifecycle callbacks. topActivity and newMapActivity read null before they
 * are set and after their activity is destroyed.
 */
package com.bailongma.global;

import android.app.Activity;
import android.app.Application;

import com.bailongma.activity.NewMapActivity;

/**
 * The application, the activity on top and the live map screen, kept current by the application
 * class.
 */
public final class AMapAppGlobal {
    public static Application application;
    public static Activity topActivity;
    public static NewMapActivity newMapActivity;

    public static Application getApplication() {
        return application;
    }

    public static Activity getTopActivity() {
        return topActivity;
    }

    public static NewMapActivity getNewMapActivity() {
        return newMapActivity;
    }
}
