/*
 * Tracks one zone's presence for the zone monitor: its id and site, whether the device is inside
 * or outside, the entry count, and the times of entering, leaving and last ranging beacons. The
 * setters and increaseEntryCount make no checks, so callers decide when a change of state also
 * bumps the count or records a time.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * A zone of a site: the beacons whose custom value names the same zone id. Keeps whether the
 * device is inside it, how often and when it entered, and when it left.
 */
public class BCZone {

    /**
     * Each state carries a fixed int, 0 for outside and 1 for inside, independent of the
     * constant's ordinal.
     */
    public enum BCZoneState {
        BC_ZONE_STATE_OUTSIDE(0),
        BC_ZONE_STATE_INSIDE(1);

        private int mValue;

        BCZoneState(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private String zoneId;

    private BCSite zoneSite;

    private BCZoneState zoneState = BCZoneState.BC_ZONE_STATE_OUTSIDE;

    /**
     * There is no getter for the count, and only increaseEntryCount changes it, by one per call.
     */
    private int entryCount;

    private Date lastEnteredZoneAt;

    private Date exitedZoneAt;

    private Date lastRangedBeaconsInZoneAt;

    public BCZone() {
    }

    public String getIdentifier() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setZoneSite(BCSite zoneSite) {
        this.zoneSite = zoneSite;
    }

    public BCZoneState getZoneState() {
        return zoneState;
    }

    public void setZoneState(BCZoneState zoneState) {
        this.zoneState = zoneState;
    }

    public void increaseEntryCount() {
        entryCount++;
    }

    public void setEnteredZoneAt(Date enteredZoneAt) {
        this.lastEnteredZoneAt = enteredZoneAt;
    }

    /**
     * Entering and re-entering write the same field, so only the latest entry time is kept.
     */
    public void setReenteredZoneAt(Date reenteredZoneAt) {
        this.lastEnteredZoneAt = reenteredZoneAt;
    }

    public Date getLastEnteredZoneAt() {
        return lastEnteredZoneAt;
    }

    public void setExitedZoneAt(Date exitedZoneAt) {
        this.exitedZoneAt = exitedZoneAt;
    }

    public Date getLastRangedBeaconsInZoneAt() {
        return lastRangedBeaconsInZoneAt;
    }

    public void setLastRangedBeaconsInZoneAt(Date lastRangedBeaconsInZoneAt) {
        this.lastRangedBeaconsInZoneAt = lastRangedBeaconsInZoneAt;
    }
}
