/*
 * Checks start-up under Robolectric: the application class, what the map screen registers during
 * setup, its notification channel group, that each listed screen inflates its matching layout, and
 * that the share screen takes its result and closes.
 */
package com.zallerio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;

import com.bailongma.activity.NewMapActivity;
import com.bailongma.global.AMapAppGlobal;
import com.zallerio.driver.ddshare.DDShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DDShareDelegate;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsOnTheMapScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DriverApplication);
        NewMapActivity activity = Robolectric.setupActivity(NewMapActivity.class);
        // Setup registers the activity both as the top activity and as AMapAppGlobal's map
        // activity.
        assertSame(activity, AMapAppGlobal.getTopActivity());
        assertSame(activity, AMapAppGlobal.getNewMapActivity());
        // The map state manager must hold the same map that the activity's view owns.
        assertSame(activity.mapView.getMap(), unnamed.MapStateManager.getInstance().getMapInstance());
        assertNotNull(activity.mapView.getParent());
        // The group ROUTE must exist once setup ends, and its name must be Orders.
        NotificationChannelGroup group = activity.getSystemService(NotificationManager.class)
                .getNotificationChannelGroup("ROUTE");
        assertEquals("Orders", group.getName());
    }

    @Test
    public void everyScreenShowsItsOwnLayout() throws Exception {
        String[] screens = {"a0.A0", "a0.B1", "a0.C2", "b1.B1", "b1.C2", "b1.D3", "c2.C2", "c2.D3", "c2.E4",
                "d3.D3", "d3.E4", "d3.F5", "e4.E4", "e4.F5", "e4.G6", "ab26.Ab26", "ab26.Bb27", "ab26.Cb28",
                "bb27.Bb27", "bb27.Cb28", "bb27.Db29", "cb28.Cb28", "cb28.Db29", "cb28.Eb30", "db29.Db29",
                "db29.Eb30", "db29.Fb31"};
        for (String screen : screens) {
            // An entry such as "ab26.Bb27" means class ab26.Bb27Activity in the driver package and
            // a layout field ending in ab26_activity_bb27.
            String pkg = screen.substring(0, screen.indexOf('.'));
            String name = screen.substring(screen.indexOf('.') + 1);
            Class<? extends Activity> type = Class.forName("com.zallerio.driver." + screen + "Activity")
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.setupActivity(type);
            int layout = R.layout.class.getField("blm_com_zallerio_driver_" + pkg + "_activity_" + name.toLowerCase())
                    .getInt(null);
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The content frame's first child must come from that layout; the entry string names
            // any screen that fails.
            assertEquals(screen, layout, content.getChildAt(0).getSourceLayoutResId());
        }
    }

    @Test
    public void shareScreenTakesTheResultAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DDShareActivity.class)
                .putExtra("errCode", 0);
        // Only create runs, so storing the result and finishing both happen during onCreate.
        DDShareActivity activity = Robolectric.buildActivity(DDShareActivity.class, intent).create().get();
        DDShareDelegate delegate = (DDShareDelegate) activity.shareDelegate;
        // The -1 default tells a missing extra apart from the expected 0.
        assertEquals(0, delegate.result.getInt("errCode", -1));
        assertTrue(activity.isFinishing());
        // The delegate drops its callback once it is done.
        assertEquals(null, delegate.callback);
    }
}
