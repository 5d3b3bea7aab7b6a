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
import com.valtenor.stubs.BeaconStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's local notifications as a caller schedules them, in the running app with a stand-in
 * beacon. In a class of its own: the notification manager stays bound to the site cache of the
 * first SDK service in the process, and each test here starts a new one.
 */
public class LocalNotificationTest extends AppTestBase {

    private BeaconStandIn beacons;

    @Before
    public void advertise() {
        beacons = new BeaconStandIn();
        beacons.add(new BeaconStandIn.Beacon("00:11:22:33:44:01", "Door",
                UUID.fromString("61687109-905F-4436-91F8-E602F514C96D"), 1, 1, -50));
        beacons.start();
    }

    @After
    public void stopAdvertising() {
        beacons.stop();
    }

    @Test
    public void aScheduledNotificationIsPostedOnceWhenABeaconOfItsCategoryIsRanged() {
        logInToMain();
        BCCategory entrance = new BCCategory();
        entrance.setName("Entrance");
        BCLocalNotification notification = new BCLocalNotification(7);
        notification.setFireInCategories(Collections.singletonList(entrance));
        notification.setFireInProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
        notification.setAlertContentTitle("Welcome");
        notification.setAlertContentText("Harbour Store is open");
        notification.setContentIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        List<Integer> notified = Collections.synchronizedList(new ArrayList<>());
        BCLocalNotificationManager.getInstance().registerLocalNotificationManagerCallback(7, notified::add);
        BCLocalNotificationManager.getInstance().scheduleLocalNotification(notification);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.waitFor(() -> shadowOf(manager).getNotification(7) != null, 40000));
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Welcome", posted.extras.getString(Notification.EXTRA_TITLE));
        host.waitFor(() -> false, 3000);
        assertEquals(Collections.singletonList(7), notified);
        assertTrue(BCLocalNotificationManager.getInstance().getScheduledLocalNotifications().isEmpty());
    }
}
