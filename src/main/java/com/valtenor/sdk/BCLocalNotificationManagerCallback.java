package com.valtenor.sdk;

/**
 * Hears that a scheduled local notification was shown.
 */
public interface BCLocalNotificationManagerCallback {
    /**
     * Receives the id of the notification that was shown.
     */
    void onDidNotify(int notificationId);
}
