/*
 * Tracks one site's monitoring and ranging flags, its inside/outside state, the time of each
 * transition, and the beacons from the latest ranging pass. Ranging depends on monitoring:
 * starting to range turns monitoring on if it is off, and stopping monitoring also stops ranging.
 * Through these methods, ranging is therefore never left on without monitoring. Each start, stop,
 * enter, exit and ranging result stamps the current time in its own field, and those fields stay
 * null until the matching call.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class BCSiteActivityMonitor {
    private static final String TAG = "BCSiteActivityMonitor";

    private String mSiteID;
    private boolean mIsMonitoringSite;
    private boolean mIsRangingBeacons;
    private BCSite.BCSiteState mSiteState;
    private Date mStartedMonitoringSiteAt; // last time started site monitoring
    private Date mStoppedMonitoringSiteAt; // last time stopped site monitoring
    private Date mStartedRangingBeaconsAt; // last time the engine started ranging for beacons
    private Date mStoppedRangingBeaconsAt; // last time the engine stopped ranging for beacons
    private Date mExitedSiteAt; // last time the site was exited
    private Date mEnteredSiteAt; // last time the site was entered
    private Date mLastRangedBeaconsAt; // last time the site completed ranging with the engine found or not found any beacons
    private Date mLastRangedAndFoundBeaconsAt; // last time the site completed ranging with the engine and found beacons
    private List<BCBeaconInternal> mLastRangedBeacons; // last beacons found while ranging

    public String getSiteID() {
        return mSiteID;
    }

    public boolean isMonitoringSite() {
        return mIsMonitoringSite;
    }

    public boolean isRangingBeacons() {
        return mIsRangingBeacons;
    }

    public BCSite.BCSiteState getSiteState() {
        return mSiteState;
    }

    public Date getStartedMonitoringSiteAt() {
        return mStartedMonitoringSiteAt;
    }

    public Date getStoppedMonitoringSiteAt() {
        return mStoppedMonitoringSiteAt;
    }

    public Date getStartedRangingBeaconsAt() {
        return mStartedRangingBeaconsAt;
    }

    public Date getStoppedRangingBeaconsAt() {
        return mStoppedRangingBeaconsAt;
    }

    public Date getExitedSiteAt() {
        return mExitedSiteAt;
    }

    public Date getEnteredSiteAt() {
        return mEnteredSiteAt;
    }

    public Date getLastRangedBeaconsAt() {
        return mLastRangedBeaconsAt;
    }

    public Date getLastRangedAndFoundBeaconsAt() {
        return mLastRangedAndFoundBeaconsAt;
    }

    public List<BCBeaconInternal> getLastRangedBeacons() {
        return mLastRangedBeacons;
    }

    public BCSiteActivityMonitor(String siteID) {
        mSiteID = siteID;
        mIsMonitoringSite = false;
        mIsRangingBeacons = false;
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        // Starts as an empty synchronized list so that getLastRangedBeacons returns a list, not
        // null, before the first ranging result.
        mLastRangedBeacons = Collections.synchronizedList(new ArrayList<BCBeaconInternal>());
    }

    public void startMonitoringSite() {
        BCLog.Log.d(TAG, "Started monitoring site " + mSiteID);
        mStartedMonitoringSiteAt = new Date();
        mIsMonitoringSite = true;
    }

    /**
     * Ranging is stopped first so that its stop time is recorded as well.
     */
    public void stopMonitoringSite() {
        if (mIsRangingBeacons) {
            stopRangingBeacons();
        }
        mIsMonitoringSite = false;
        mStoppedMonitoringSiteAt = new Date();
    }

    /**
     * Sets ranging to true even if it already was, which refreshes the start time.
     */
    public void startRangingBeacons() {
        if (!mIsMonitoringSite) {
            startMonitoringSite();
        }
        BCLog.Log.d(TAG, "Started ranging beacons for " + mSiteID);
        mIsRangingBeacons = true;
        mStartedRangingBeaconsAt = new Date();
    }

    public void stopRangingBeacons() {
        mIsRangingBeacons = false;
        mStoppedRangingBeaconsAt = new Date();
    }

    /**
     * Exit and enter only move the state and stamp the time; they leave the monitoring and ranging
     * flags untouched.
     */
    public void exitedSite() {
        BCLog.Log.d(TAG, "exited site " + mSiteID);
        mExitedSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE;

    }

    public void enteredSite() {
        BCLog.Log.d(TAG, "entered site " + mSiteID);
        mEnteredSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;

    }

    /**
     * Stores the caller's list object itself, replacing the synchronized list, and beacons must be
     * non-null. An empty list updates the last-ranged time but leaves the last-found time
     * unchanged, so the gap between the two shows how long ranging has found nothing.
     */
    public void setRangedBeacons(List<BCBeaconInternal> beacons) {
        mLastRangedBeaconsAt = new Date();
        mLastRangedBeacons = beacons;

        if (beacons.size() > 0) {
            mLastRangedAndFoundBeaconsAt = new Date();
        }
    }
}
