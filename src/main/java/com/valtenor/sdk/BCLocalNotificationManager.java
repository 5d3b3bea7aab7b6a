/*
 * Keeps scheduled local notifications in memory, keyed by ID, saves them to the app's shared
 * preferences, and posts an Android notification when a site's beacons match one of them.
 * Scheduling puts the notification in a concurrent map. It writes it to preferences at once or, if
 * the SDK service has no context yet, writes every in-memory notification when the service-start
 * callback arrives. The site cache manager calls onSiteBeacons with a site and its beacons. The
 * first notification whose categories and proximity match is posted, callbacks registered under
 * its ID are told, and it is then cancelled so it fires once. A separate static map records one
 * background Notification per application context.
 */
package com.valtenor.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.valtenor.sdk.BCBeacon.BCProximity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/***
 * Manages local notifications. Receives user callbacks and raises the local
 * notification according to its requested Id.
 *
 */
public class BCLocalNotificationManager {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "BCLocalNotificationManager";
    /**
     * Callbacks keyed by notification ID; as a WeakHashMap, an entry can vanish once nothing else
     * holds its Integer key, which is why the key set below exists.
     */
    private WeakHashMap<Integer, BCLocalNotificationManagerCallback> mLocalNotificationManagerCallbacks;
    // Keeps the key objects of mLocalNotificationManagerCallbacks strongly reachable.
    private final Set<Integer> mLocalNotificationManagerCallbackKeys = new HashSet<>();
    /**
     * Source of the site and beacon ranging results; the constructor registers the range listener
     * on it.
     */
    private SiteCacheManager mSiteManager;
    /**
     * Scheduled notifications by ID; a second schedule with the same ID replaces the first.
     */
    private Map<Integer, BCLocalNotification> mLocalNotifications;

    /**
     * Registers a BCLocalNotificationManagerCallback. Once the specified notification
     * has been delivered, a user will be notified via the provided callback.
     * @param notificationId LocalNotificationManager assigned ID
     * @param callback a BCLocalNotificationManagerCallback to notify the user
     */
    public void registerLocalNotificationManagerCallback(int notificationId, BCLocalNotificationManagerCallback callback) {
        // A null callback is ignored, so no entry is created for it.
        if (callback != null) {
            // Both the weak map and the key set are only changed while holding this lock, so they
            // stay in step.
            synchronized (mLocalNotificationManagerCallbacks) {
                Integer key = notificationId;
                // Removing first matters: a put on an existing equal key keeps the old key object,
                // and HashSet.add keeps an old equal element, so without both removals the set
                // could hold a different Integer than the one the weak map refers to.
                mLocalNotificationManagerCallbacks.remove(key);
                mLocalNotificationManagerCallbackKeys.remove(key);
                // The set now holds the very object used as the weak map key, keeping that entry
                // alive until it is removed.
                mLocalNotificationManagerCallbackKeys.add(key);
                mLocalNotificationManagerCallbacks.put(key, callback);
            }
        }
    }

    /**
     * Removes an BCLocalNotificationManagerCallback.
     * @param callbackHashCode the notification ID the callback was registered with
     */
    public void removeValteNorSDKCallback(int callbackHashCode) {
        // The int is autoboxed, and both collections match by Integer equality, so any Integer
        // with the same value removes the entry; an unknown ID changes nothing.
        synchronized (mLocalNotificationManagerCallbacks) {
            mLocalNotificationManagerCallbacks.remove(callbackHashCode);
            mLocalNotificationManagerCallbackKeys.remove(callbackHashCode);
        }
    }

    /***
     * Schedules the specified notification and stores its values in the application's
     * shared preferences. The notification will be fired when
     * it's properties are matched (eg. Fire in site, categories,...).
     * @param notification local notification to schedule
     */
    public void scheduleLocalNotification(BCLocalNotification notification) {
        // Same as the two-argument form with storage requested.
        scheduleLocalNotification(notification, true);
    }


    /***
     * Schedules the specified notification. The notification will be fired when
     * it's properties are matched (eg. Fire in site, categories,...). If forStorage is true
     * the notificationProperties (fields) will be also stored in the application storage.
     * @param notification local notification to schedule
     */
    public void scheduleLocalNotification(BCLocalNotification notification, boolean forStorage) {
        BCLog.Log.d(TAG, "scheduleLocalNotification");

        // A missing fire date becomes the current time, so the notification is eligible at once
        // and a FireAfter value is always stored.
        if (notification.getFireAfter() == null) {
            notification.setFireAfter(new Date());
        }

        // The map entry is made before any storage, so the notification can fire even if the write
        // to preferences is deferred.
        mLocalNotifications.put(notification.getID(), notification);

        if (forStorage == true) {
            // Without a service context the preferences cannot be reached; the service-start
            // callback later saves all notifications then in memory, this one included.
            if (ValteNorSDKService.getServiceContext() == null) {
                BCLog.Log.d(TAG,"waiting for valtenor sdk service to start");
                ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
            }
            else {
                // Only this notification is written now; others already stored keep their keys.
                List<BCLocalNotification> localNotifications = new ArrayList<BCLocalNotification>();
                localNotifications.add(notification);
                saveLocalNotificationsToStorage(localNotifications);
            }
        }
    }

    /***
     * Unregisters and remove from the internal storage a specific local
     * notification given its unique ID.
     * @param notificationID local notification unique identifier
     */
    public void cancelLocalNotification(int notificationID) {
        BCLog.Log.d(TAG, "cancelLocalNotification");

        // An ID that was never scheduled is ignored, and nothing is removed from storage for it.
        if (mLocalNotifications.containsKey(notificationID)) {
            // Storage is cleared first while the notification is still in the map; the removal
            // from storage does nothing if the service has no context.
            removeLocalNotificationFromStorage(mLocalNotifications.get(notificationID));
            mLocalNotifications.remove(notificationID);
        }
    }

    /**
     * Unregisters and remove from the internal shared preferences storage all the previous
     * registered local notifications. They will not be available to fire when registered beacons
     * are matched.
     */
    public void cancelAllLocalNotifications() {
        BCLog.Log.d(TAG,"cancelAllLocalNotifications");

        // Each stored notification's keys are removed one by one, with one commit per
        // notification, before the map is emptied.
        for (BCLocalNotification localNotification : mLocalNotifications.values()) {
            removeLocalNotificationFromStorage(localNotification);
        }
        mLocalNotifications.clear();
    }

    /**
     * Retrieves and returns the list of scheduled local notifications.
     * @return a list of scheduled local notifications
     */
    public List<BCLocalNotification> getScheduledLocalNotifications() {
        // A fresh list, so adding to or removing from it leaves the scheduled set unchanged; the
        // notification objects themselves are shared, and the order follows the concurrent map's
        // iteration.
        return new ArrayList<>(mLocalNotifications.values());
    }

    /***
     * Associates the passed {@link android.app.Notification} with the application it came from.
     * @param applicationContext Application context
     * @param notificationID the ID of the Notification
     * @param notification the {@link android.app.Notification} to register
     */
    public static void registerForBackgroundNotifications(Context applicationContext, int notificationID, Notification notification) {
        // The map is created on first use, so getApplicationNotifications returns null until the
        // first registration.
        if (mApplicationNotifications == null) {
            mApplicationNotifications = new ConcurrentHashMap<>();
        }
        AbstractMap.SimpleEntry<Integer, Notification> entry = new AbstractMap.SimpleEntry<>(notificationID, notification);
        // One entry per context: registering again for the same context replaces the earlier ID
        // and notification.
        mApplicationNotifications.put(applicationContext, entry);
    }

    /**
     * Removes any background notification associated with the application.
     * @param applicationContext the application context
     */
    public static void removeBackgroundNotification(Context applicationContext) {
        // Does nothing when no background notification was ever registered.
        if (mApplicationNotifications != null) {
            mApplicationNotifications.remove(applicationContext);
        }
    }

    private static Map<Context, AbstractMap.Entry<Integer, Notification>> mApplicationNotifications;

    public static Map<Context, AbstractMap.Entry<Integer, Notification>> getApplicationNotifications() {
        return mApplicationNotifications;
    }

    /***
     * Stores local notifications within the application storage shared
     * preferences under "BCLocalNotification_LocalNotificationsSet"
     * @param localNotifications list of local notifications to store
     */
    private void saveLocalNotificationsToStorage(List<BCLocalNotification> localNotifications) {
        // The caller must ensure the service context is non-null, as it is dereferenced right
        // away.
        BCLog.Log.d(TAG,"storeLocalNotifications");

        // The preferences file is named after the app's package name and opened in private mode.
        String package_name = ValteNorSDKService.getServiceContext().getPackageName();
        SharedPreferences sharedPreferences = ValteNorSDKService.getServiceContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The set of stored IDs; each notification's fields live in separate keys built from its
        // ID.
        Set<String> notificationsSet = sharedPreferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>());

        for (BCLocalNotification localNotification : localNotifications) {
            // For ID 7, keys take the form "BCLocalNotification_7_FireAfter",
            // "BCLocalNotification_7_AlertContentTitle" and so on.
            String localNotificationID = String.valueOf(localNotification.getID());

            notificationsSet.add(localNotificationID);

            // Each field is written only when it is set; a null field leaves no key.
            if (localNotification.getFireInSite() != null) {
                editor.putString(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationID), localNotification.getFireInSite().getSiteID());
                editor.putString(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationID), localNotification.getFireInSite().getName());
            }

            if (localNotification.getFireAfter() != null) {
                // The fire date is stored as epoch milliseconds from Date.getTime.
                editor.putLong(String.format("BCLocalNotification_%s_FireAfter", localNotificationID), localNotification.getFireAfter().getTime());
            }

            if (localNotification.getFireInCategories() != null) {
                // Categories are stored by name only, as a string set.
                Set<String> categoriesSet = new HashSet<>();
                for (BCCategory category : localNotification.getFireInCategories()) {
                    categoriesSet.add(category.getName());
                }
                editor.putStringSet(String.format("BCLocalNotification_%s_FireInCategories",localNotificationID), categoriesSet);
            }

            if (localNotification.getFireInProximity() != null) {
                // Proximity is stored as the enum's toString value.
                editor.putString(String.format("BCLocalNotification_%s_FireInProximity", localNotificationID), localNotification.getFireInProximity().toString());
            }

            if (localNotification.getAlertContentTitle() != null) {
                editor.putString(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationID), localNotification.getAlertContentTitle());
            }

            if (localNotification.getAlertContentText() != null) {
                editor.putString(String.format("BCLocalNotification_%s_AlertContentText", localNotificationID), localNotification.getAlertContentText());
            }

            if (localNotification.getAlertSmallIcon() != null) {
                // The icon resource ID is stored as its decimal string.
                editor.putString(String.format("BCLocalNotification_%s_AlertSmallIcon", localNotificationID), localNotification.getAlertSmallIcon().toString());
            }

            if (localNotification.getAlertSound() != null) {
                editor.putString(String.format("BCLocalNotification_%s_AlertSound", localNotificationID), localNotification.getAlertSound().toString());
            }

            if (localNotification.getContentIntent() != null) {
                // Only the class name of the intent's component is kept, so the content intent
                // must have a component when it is stored.
                editor.putString(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationID), localNotification.getContentIntent().getComponent().getClassName());
            }

            BCLog.Log.d(TAG, "Stored localNotification " + localNotificationID);
        }

        // The ID set is written after the loop, so all listed notifications land in one commit.
        editor.putStringSet("BCLocalNotification_LocalNotificationsSet", notificationsSet);
        // commit writes synchronously on the calling thread and returns only after the write.
        editor.commit();
    }

    /***
     * Removes a local notification from the application storage shared
     * preferences under "BCLocalNotification_LocalNotificationsSet"
     * @param localNotification local notification to remove
     */
    private void removeLocalNotificationFromStorage(BCLocalNotification localNotification) {
        // Without a service context nothing can be removed, and the stored keys stay as they are.
        if (ValteNorSDKService.getServiceContext() == null)
            return;

        String package_name = ValteNorSDKService.getServiceContext().getPackageName();
        SharedPreferences sharedPreferences = ValteNorSDKService.getServiceContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        String localNotificationID = String.valueOf(localNotification.getID());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationID));
        editor.remove(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationID));
        editor.remove(String.format("BCLocalNotification_%s_FireAfter", localNotificationID));
        editor.remove(String.format("BCLocalNotification_%s_FireInCategories", localNotificationID));
        editor.remove(String.format("BCLocalNotification_%s_FireInProximity", localNotificationID));
        editor.remove(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationID));
        editor.remove(String.format("BCLocalNotification_%s_AlertContentText", localNotificationID));
        editor.remove(String.format("BCLocalNotification_%s_AlertSound", localNotificationID));
        editor.remove(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationID));
        // The stored set is copied before editing, and the copy is written back without this ID.
        Set<String> notificationsSet = new HashSet<>(sharedPreferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));
        notificationsSet.remove(localNotificationID);
        editor.putStringSet("BCLocalNotification_LocalNotificationsSet", notificationsSet);

        // All removals and the new ID set are applied together in this one commit.
        editor.commit();
    }

    /**
     * Registered by scheduleLocalNotification when storage is asked for before the service has
     * started.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            // Saves every notification scheduled so far, covering those that could not be stored
            // earlier.
            BCLog.Log.d(TAG,"onDidStartService");
            if (mLocalNotifications != null) {
                saveLocalNotificationsToStorage(new ArrayList<>(mLocalNotifications.values()));
            }
        }

        // Stop, scan and error events are not used by this manager.
        @Override
        public void onDidStopService() {
        }

        @Override
        public void onScanStart(String s, long timestamp) {
        }

        @Override
        public void onScanStop(String s, long timestamp) {
        }

        @Override
        public void onScanResult(String s) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }
    };

    /**
     * Set as the range listener on the site cache manager in the constructor, so it is called with
     * each site and its beacons.
     */
    private SiteBeaconsCallback mLocalNotificationManagerCallback = new SiteBeaconsCallback() {
        @Override
        public void onSiteBeacons(BCSiteInternal site, List<BCBeaconInternal> beacons) {
            // At most one notification is posted per call, the first one found to match.
            BCLocalNotification localNotification = findFirstLocalNotificationForBeacons(beacons, site);
            if (localNotification != null && ValteNorSDKService.getServiceContext() != null) {

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(ValteNorSDKService.getServiceContext());
                // The content intent and its component must be set, since both are dereferenced to
                // build the back stack for the tap action.
                stackBuilder.addParentStack(localNotification.getContentIntent().getComponent());
                stackBuilder.addNextIntent(localNotification.getContentIntent());
                // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing pending intent
                // has its extras replaced by this intent's extras.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                // Auto-cancel removes the posted notification from the status bar when the user
                // taps it.
                NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(ValteNorSDKService.getServiceContext())
                        .setContentTitle(localNotification.getAlertContentTitle())
                        .setContentText(localNotification.getAlertContentText())
                        .setContentIntent(resultPendingIntent).setAutoCancel(true);

                // Without an icon of its own, the app's launcher icon from its package info is
                // used; if the lookup fails, resource ID 0 is passed.
                if (localNotification.getAlertSmallIcon() == null) {
                    int smallIconResourceId = 0;
                    try {
                        smallIconResourceId = ValteNorSDKService.getServiceContext().getPackageManager().getPackageInfo(ValteNorSDKService.getServiceContext().getPackageName(), 0).applicationInfo.icon;
                    } catch (PackageManager.NameNotFoundException e) {
                        BCLog.Log.e(TAG, e.toString());
                    }
                    notificationCompatBuilder.setSmallIcon(smallIconResourceId);
                } else {
                    notificationCompatBuilder.setSmallIcon(localNotification.getAlertSmallIcon());
                }

                // Without a sound of its own, the device's current default notification ringtone
                // is used.
                if (localNotification.getAlertSound() == null) {
                    notificationCompatBuilder.setSound(RingtoneManager.getActualDefaultRingtoneUri(ValteNorSDKService.getServiceContext(), RingtoneManager.TYPE_NOTIFICATION));
                } else {
                    notificationCompatBuilder.setSound(localNotification.getAlertSound());
                }

                BCLog.Log.d(TAG, "firing local notification");

                NotificationManager notificationManager = (NotificationManager) ValteNorSDKService.getServiceContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // The notification ID doubles as the Android notification ID, so a second post
                // with the same ID replaces the first in the status bar.
                notificationManager.notify(localNotification.getID(), notificationCompatBuilder.build());

                BCLog.Log.d(TAG, "fired local notification");

                synchronized (mLocalNotificationManagerCallbacks) {
                    Iterator<Map.Entry<Integer, BCLocalNotificationManagerCallback>> iterator = mLocalNotificationManagerCallbacks.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<Integer, BCLocalNotificationManagerCallback> entry = iterator.next();
                        // Comparing an Integer with an int unboxes it, so this is a value
                        // comparison of the IDs.
                        if (entry.getKey() == localNotification.getID()) {
                            BCLocalNotificationManagerCallback callback = entry.getValue();
                            // An entry whose callback is null is removed, while the iterator is in
                            // use; matching callbacks are told in turn.
                            if (callback != null) {
                                callback.onDidNotify(localNotification.getID());
                            } else
                                iterator.remove();
                        }
                    }
                }

                // The notification is removed from memory and from storage after it is posted, so
                // each scheduled notification fires at most once.
                cancelLocalNotification(localNotification.getID());
            }
        }
    };

    /**
     * Returns the first candidate with a category name shared by some beacon in range of its
     * requested proximity, or null. Example: a notification with category "Shoes" and proximity
     * NEAR, and a beacon at IMMEDIATE with categories "Shoes" and "Sale": the proximity check
     * passes and "Shoes" matches, so that notification is returned.
     */
    private BCLocalNotification findFirstLocalNotificationForBeacons(List<BCBeaconInternal> beacons, BCSite site) {
        BCLocalNotification result = null;

        // With no notifications, no beacons, or no site, there is nothing to match, and null is
        // returned.
        if (mLocalNotifications.size() <= 0) {
            return result;
        }

        if (beacons == null || beacons.size() <= 0) {
            return result;
        }

        if (site == null) {
            return result;
        }

        // Candidates are first narrowed by ListFilters.filterNotificationsForSite for this site
        // and the current time.
        List<BCLocalNotification> localNotificationResultSet = ListFilters.filterNotificationsForSite(new ArrayList<>(mLocalNotifications.values()), site, new Date());

        if (localNotificationResultSet.size() > 0) {
            Iterator<BCLocalNotification> localNotificationIterator = localNotificationResultSet.iterator();

            while (localNotificationIterator.hasNext()) {
                result = localNotificationIterator.next();

                // A notification with no categories can never match a beacon and is skipped.
                if (result.getFireInCategories() == null || result.getFireInCategories().size() <= 0) {
                    continue;
                }

                Iterator<BCBeaconInternal> beaconIterator = beacons.iterator();

                while (beaconIterator.hasNext()) {
                    BCBeaconInternal beacon = beaconIterator.next();

                    // Beacons with no categories cannot match and are skipped.
                    if (beacon.getCategories() == null || beacon.getCategories().length <= 0) {
                        continue;
                    }

                    // The notification's proximity must not be null: a switch on a null enum
                    // throws NullPointerException.
                    if (shouldNotifyForRequestedProximity(result.getFireInProximity(), beacon.getProximity()) == true) {
                        for (BCCategory category : beacon.getCategories()) {
                            Iterator<BCCategory> categoryIterator = result.getFireInCategories().iterator();

                            while (categoryIterator.hasNext()) {
                                BCCategory categoryToFind = categoryIterator.next();

                                // Categories are matched by name with a case-sensitive equals, not
                                // by object identity.
                                if (categoryToFind.getName().equals(category.getName())) {
                                    BCLog.Log.d(TAG, "found first local notification for beacons");
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no candidate matched.
        return null;
    }

    /**
     * The requested proximity acts as an outer limit: the beacon must be at least that close.
     * UNKNOWN accepts any beacon proximity, IMMEDIATE accepts only IMMEDIATE, NEAR accepts
     * IMMEDIATE or NEAR, and FAR accepts all three. A beacon reported as UNKNOWN passes only when
     * UNKNOWN is requested.
     */
    private boolean shouldNotifyForRequestedProximity(BCProximity firInPROXIMITYForNotification, BCProximity currentBeaconProximity) {
        boolean result = false;

        switch (firInPROXIMITYForNotification) {
            case BC_PROXIMITY_UNKNOWN:
                result = true;
                break;
            case BC_PROXIMITY_IMMEDIATE:
                if (currentBeaconProximity == BCProximity.BC_PROXIMITY_IMMEDIATE) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case BC_PROXIMITY_NEAR:
                if (currentBeaconProximity == BCProximity.BC_PROXIMITY_IMMEDIATE || currentBeaconProximity == BCProximity.BC_PROXIMITY_NEAR) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case BC_PROXIMITY_FAR:
                if (currentBeaconProximity == BCProximity.BC_PROXIMITY_IMMEDIATE
                        || currentBeaconProximity == BCProximity.BC_PROXIMITY_NEAR
                        || currentBeaconProximity == BCProximity.BC_PROXIMITY_FAR) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            // Any other requested value leaves the result false.
            default:
                BCLog.Log.d(TAG, "should not notify for requested proximity");
                break;
        }
        return result;

    }

    /**
     * Builds a separate manager with its own notification map; its constructor also registers its
     * own range listener with the site cache manager.
     */
    public static BCLocalNotificationManager newInstance() {
        return new BCLocalNotificationManager();
    }

    /**
     * The shared instance comes from the holder class.
     */
    public static BCLocalNotificationManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        /**
         * Created once, on the first getInstance call, when the holder class is initialized.
         */
        static final BCLocalNotificationManager instance = new BCLocalNotificationManager();
    }

    private BCLocalNotificationManager() {
        mLocalNotificationManagerCallbacks = new WeakHashMap<>();
        mLocalNotifications = new ConcurrentHashMap<>();
        // Ranging results reach this manager only after this listener is set.
        mSiteManager = ServiceLocator.getInstance().getSiteCacheManager();
        mSiteManager.setRangeListener(mLocalNotificationManagerCallback);
    }
}
