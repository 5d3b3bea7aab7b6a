package com.valtenor.sdk;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The BCLocalNotification class describes an notification for a user.
 *
 */
public class BCLocalNotification {
    /**
     * The ID is the notification's only identity. equals and hashCode use nothing else, and the
     * manager uses it as its map key, in its storage keys and as the Android notification id.
     */
    private int mID;
    private BCSite mFireInSite;
    private List<BCCategory> mFireInCategories;
    /**
     * This must not be null when matching runs, because the manager switches on it directly.
     */
    private BCBeacon.BCProximity mFireInProximity;
    /**
     * If this is still null when the notification is scheduled, the manager sets it to the
     * scheduling time.
     */
    private Date mFireAfter;
    private TimeZone mTimeZone;
    private String mAlertContentTitle;
    private String mAlertContentText;
    /**
     * To fire, the intent must name an explicit component. The manager reads getComponent() both
     * to build the back stack and to store the class name.
     */
    private Intent mContentIntent;
    /**
     * Null means the device's default notification ringtone is played.
     */
    private Uri mAlertSound;
    /**
     * Null means the application's own icon is used as the small icon.
     */
    private Integer mAlertSmallIcon;

    /***
     * Retrieve the notification identifier
     * @return notification ID
     */
    public int getID() {
        return mID;
    }

    /***
     * Sets the notification identifier
     * @param ID
     */
    public void setID(int ID) {
        mID = ID;
    }

    /***
     * Retrieve the site where the notification fires
     * @return site
     */
    public BCSite getFireInSite() {
        return mFireInSite;
    }

    /***
     * Sets the site where the notification fires
     * @param fireInSite
     */
    public void setFireInSite(BCSite fireInSite) {
        mFireInSite = fireInSite;
    }

    /***
     * Retrieve the list of categories where the notification fires
     * @return categories
     */
    public List<BCCategory> getFireInCategories() {
        return mFireInCategories;
    }

    /***
     * Sets the list of categories where the notification fires
     * @param fireInCategories
     */
    public void setFireInCategories(List<BCCategory> fireInCategories) {
        mFireInCategories = fireInCategories;
    }

    /***
     * Returns the beacon proximity at which the notification will fire
     * @return BCBeacon.BCProximity
     */
    public BCBeacon.BCProximity getFireInProximity() {
        return mFireInProximity;
    }

    /***
     * Sets the beacon proximity at which the notification will fire
     * @param fireInProximity
     */
    public void setFireInProximity(BCBeacon.BCProximity fireInProximity) {
        mFireInProximity = fireInProximity;
    }

    /**
     * Retrieve the date at which the notification fires
     * @return
     */
    public Date getFireAfter() {
        return mFireAfter;
    }

    /**
     * Sets the date at which the notification fires
     * @param
     */
    public void setFireAfter(Date fireAfter) {
        mFireAfter = fireAfter;
    }

    /**
     * Returns the notification's time zone
     * @return
     */
    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * Sets the notification's Time Zone
     * @param timeZone
     */
    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    /***
     * Retrieves AlertContentTitle of the notification
     * @return alertContentTitle
     */
    public String getAlertContentTitle() {
        return mAlertContentTitle;
    }

    /***
     * Sets the notification's AlertContentTitle
     * @param alertContentTitle
     */
    public void setAlertContentTitle(String alertContentTitle) {
        mAlertContentTitle = alertContentTitle;
    }

    /***
     * Retrieves the AlertContentText of the notification
     * @return alertContentText
     */
    public String getAlertContentText() {
        return mAlertContentText;
    }

    /***
     * Sets the notification's AlertContentText
     * @param alertContentText
     */
    public void setAlertContentText(String alertContentText) {
        mAlertContentText = alertContentText;
    }

    /***
     * Retrieves the intent to be executed when the status bar entry is selected
     * @return
     */
    public Intent getContentIntent() {
        return mContentIntent;
    }

    /***
     * Sets the notification's content intent
     * @param contentIntent
     */
    public void setContentIntent(Intent contentIntent) {
        mContentIntent = contentIntent;
    }

    /***
     * Returns the resource ID of the image to display as the small icon in the
     * notification layout in the status bar
     * @return
     */
    public Integer getAlertSmallIcon() {
        return mAlertSmallIcon;
    }

    /***
     * Sets the notification's small icon
     * @param alertSmallIcon
     */
    public void setAlertSmallIcon(Integer alertSmallIcon) {
        mAlertSmallIcon = alertSmallIcon;
    }

    /***
     *  Retrieves the sound to play when the notification is fired
     * @return alertSound
     */
    public Uri getAlertSound() {
        return mAlertSound;
    }

    /***
     * Sets the sound for the notification
     * @param alertSound
     */
    public void setAlertSound(Uri alertSound) {
        mAlertSound = alertSound;
    }

    /***
     * Initializes a newly allocated local notification and set its id.
     * @param id local notification identifier used to store and retrieve the notification
     */
    public BCLocalNotification(int id) {
        mID = id;
        // UNKNOWN is the default and matches a beacon at any proximity, so a notification with no
        // proximity set fires on category alone.
        mFireInProximity = BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /***
     * Compute hashcode using mID.
     * @return hashcode
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This is 31 * 1 + mID. For example, ID 5 gives 36. It stays consistent with equals
        // because both depend only on mID.
        return prime * result + mID;
    }

    /***
     * Check if two notifications are equal by comparing their mID fields.
     * @param other notification to be compared
     * @return true if equals, otherwise false
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null) {
            return false;
        }
        // This is an exact class comparison, so a subclass instance with the same ID is never
        // equal to this one.
        if (getClass() != other.getClass()) {
            return false;
        }
        BCLocalNotification localNotification = (BCLocalNotification) other;
        // Only the ID is compared. Two notifications with different content but the same ID are
        // equal and replace each other in the manager.
        if (mID != localNotification.mID) {
            return false;
        }
        return true;
    }
}
