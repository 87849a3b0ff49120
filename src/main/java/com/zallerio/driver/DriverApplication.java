/*
 * Sets up process-wide state at app start. It stores itself in AMapAppGlobal and tracks the
 * resumed activity and the live map activity through lifecycle callbacks. It then registers one
 * service implementation per type with ServiceLocator and sets up the notification groups.
 */
package com.zallerio.driver;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Bundle;

import com.bailongma.activity.NewMapActivity;
import com.bailongma.global.AMapAppGlobal;

import unnamed.DDShareDelegate;
import unnamed.HotUpdateService;
import unnamed.LocalPagService;
import unnamed.LogService;
import unnamed.MessageService;
import unnamed.NetworkStatus;
import unnamed.NotificationGroup;
import unnamed.PagService;
import unnamed.ServiceLocator;
import unnamed.ShareDelegateFactory;

/**
 * The start: keeps AMapAppGlobal current, creates the notification groups and registers one
 * implementation of each service that the code looks up.
 */
public class DriverApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so AppContextHolder and DownloadManager's folders can reach the
        // application.
        AMapAppGlobal.application = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only a NewMapActivity is kept, and a second one replaces the first.
                if (activity instanceof NewMapActivity) {
                    AMapAppGlobal.newMapActivity = (NewMapActivity) activity;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Pause and stop are not handled, so topActivity stays on an activity that has
                // left the front until another one resumes or it is destroyed.
                AMapAppGlobal.topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is still the one held, so a newer
                // activity already stored is not lost.
                if (AMapAppGlobal.topActivity == activity) {
                    AMapAppGlobal.topActivity = null;
                }
                if (AMapAppGlobal.newMapActivity == activity) {
                    AMapAppGlobal.newMapActivity = null;
                }
            }
        });
        // The share factory ignores its activity and builds a fresh DDShareDelegate each time,
        // while every other service is one shared instance.
        ServiceLocator.register(ShareDelegateFactory.class, activity -> new DDShareDelegate());
        ServiceLocator.register(NetworkStatus.class, new NetworkStatus());
        ServiceLocator.register(MessageService.class, new MessageService());
        ServiceLocator.register(PagService.class, new LocalPagService());
        ServiceLocator.register(HotUpdateService.class, new HotUpdateService());
        ServiceLocator.register(LogService.class, new LogService());
        // Groups are set up with this context first, then created through the system notification
        // manager.
        NotificationGroup.initNotificationGroup(this);
        NotificationGroup.createNotificationGroups(getSystemService(NotificationManager.class));
    }
}
