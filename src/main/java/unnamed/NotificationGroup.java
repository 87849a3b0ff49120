/*
 * Defines notification channel groups, of which ROUTE_GROUP is the only one. initNotificationGroup
 * must run before createNotificationGroups, because it is the only place that sets the group's
 * display name from a string resource. Without that call, the group is registered with a null
 * name.
 */
package unnamed;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.autonavi.minimap.common.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationGroup {
    public String id;
    public String name;

    /**
     * Shared instance whose id is fixed at "ROUTE" and whose name stays null until
     * initNotificationGroup fills it.
     */
    public static final NotificationGroup ROUTE_GROUP = new NotificationGroup("ROUTE");


    public NotificationGroup(String id) {
        this.id = id;
    }

    public static void initNotificationGroup(Context context) {
        String name = context.getString(R.string.noti_group_order);
        ROUTE_GROUP.setName(name);
    }

    public static void createNotificationGroups(NotificationManager notificationManager) {
        // Channel groups exist only from API 26 (O), so on older versions this method registers
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannelGroup> groupList = new ArrayList<>();
            groupList.add(new NotificationChannelGroup(ROUTE_GROUP.id, ROUTE_GROUP.name));
            notificationManager.createNotificationChannelGroups(groupList);
        }
    }

    public String getId() {
        return id;
    }


    public final void setName(String name) {
        this.name = name;
    }
}
