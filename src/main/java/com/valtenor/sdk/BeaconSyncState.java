/*
 * Holds mutable state for one beacon sync job: pending and active flags, last update time, retry
 * count, identifier type, beacon and region ids, and the list of beacons. It contains no logic and
 * no synchronization, so any sharing between threads must be handled by its callers.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

class BeaconSyncState {
    /**
     * Both flags default to false, and retryCount defaults to 0, until they are set.
     */
    private boolean pending;
    private boolean active;
    private Date updatedDate;
    private int retryCount;
    private BCBeaconUpdates.BCBeaconIdentifierType identifierType;
    private String beaconId;
    private String regionId;
    /**
     * setBeacons stores the given list reference itself, so later changes the caller makes to that
     * list show through getBeacons.
     */
    private List<BCBeaconInternal> beacons;


    public boolean getPending() {
        return this.pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean getActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getBeaconId() {
        return this.beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public void setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType identifierType) {
        this.identifierType = identifierType;
    }

    public BCBeaconUpdates.BCBeaconIdentifierType getIdentifierType() {
        return this.identifierType;
    }


    public Date getUpdatedDate() {
        return this.updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public List<BCBeaconInternal> getBeacons() {
        return this.beacons;
    }

    public void setBeacons(List<BCBeaconInternal> beacons) {
        this.beacons = beacons;
    }
}
