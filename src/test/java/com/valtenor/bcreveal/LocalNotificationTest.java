package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCLocalNotification;
import com.valtenor.sdk.BCLocalNotificationManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's local notifications as a caller schedules them, in the running app with a stand-in
 * beacon. In a class of its own: the notification manager stays bound to the site cache of the
 * first SDK service in the process, and each test here starts a new one.
 */
public class LocalNotificationTest extends AppTestBase {

    @Test
    public void aScheduledNotificationIsPostedOnceWhenABeaconOfItsCategoryIsRanged() {
        advertiseDoor(-50);
        logInToMain();
        BCCategory entrance = new BCCategory();
        entrance.setName("Entrance");
        // Id 7 ties together the notification, its callback and the system notification that is
        // posted.
        BCLocalNotification notification = new BCLocalNotification(7);
        notification.setFireInCategories(Collections.singletonList(entrance));
        notification.setFireInProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
        notification.setAlertContentTitle("Welcome");
        notification.setAlertContentText("Harbour Store is open");
        notification.setContentIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Synchronized, because the SDK may call back on a thread of its own.
        List<Integer> notified = Collections.synchronizedList(new ArrayList<>());
        // Registered before scheduling, so a notification that fires at once is not missed.
        BCLocalNotificationManager.getInstance().registerLocalNotificationManagerCallback(7, notified::add);
        BCLocalNotificationManager.getInstance().scheduleLocalNotification(notification);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.waitFor(() -> shadowOf(manager).getNotification(7) != null, 40000));
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Welcome", posted.extras.getString(Notification.EXTRA_TITLE));
        // Keeps ranging for 3 more seconds, so a second firing would show up as a second 7 in the
        // list.
        host.waitFor(() -> false, 3000);
        assertEquals(Collections.singletonList(7), notified);
        assertTrue(BCLocalNotificationManager.getInstance().getScheduledLocalNotifications().isEmpty());
    }
}
