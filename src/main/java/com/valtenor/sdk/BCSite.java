/*
 * Declares the site contract: editable details such as name, notes, address, access type and
 * custom values, read-only timestamps and sync status, and asynchronous beacon, category and
 * update calls that report through a BCSiteCallback.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcelable;

import java.util.Date;

/**
 * Parcelable site model; implementations must be able to cross process or Bundle boundaries, as
 * BCSiteApi does with the "ValteNorSDK_SITE" key.
 */
public interface BCSite extends Parcelable {

    /**
     * Presence of the device relative to a site; BCSiteActivityMonitor starts at UNKNOWN and moves
     * between INSIDE and OUTSIDE on enter and exit.
     */
    public enum BCSiteState
    {
        BC_SITE_STATE_UNKNOWN("Unknown"),
        BC_SITE_STATE_INSIDE("Inside"),
        BC_SITE_STATE_OUTSIDE("Outside");

        /**
         * Returns the same label whatever the plural flag.
         */
        public String getDisplayName(boolean plural)
        {
            return mDisplayName;
        }

        private String mDisplayName;

        BCSiteState(String displayName)
        {
            mDisplayName = displayName;
        }
    }

    String getTeamID();

    void setTeamID(String value);

    void setAddress(BCAddress address);

    BCAddress getAddress();

    void setNotes(String notes);

    String getNotes();

    void setSiteAccessType(BCSiteAccessType siteAccessType);

    BCSiteAccessType getSiteAccessType();

    void setCustomValues(BCCustomValue[] customValues);

    BCCustomValue[] getCustomValues();

    Location getLocation();

    BCMap[] getMaps();

    /**
     * Returns nothing; the beacons are delivered to siteCallback, and useCache allows cached data
     * to answer instead of a request.
     */
    void getBeacons(boolean useCache, BCSiteCallback siteCallback);

    void getCategories(boolean useCache, BCSiteCallback siteCallback);

    void updateSite(BCSite bcSite, BCSiteCallback siteCallback);

    Date getCachedAt();

    String getSiteID();

    String getName();

    BCBeacon.BCSyncStatus getSyncStatus();

    void setName(String name);

    int getBeaconCount();

    void setBeaconCount(int beaconCount);

    Date getCreatedAt();

    Date getModifiedAt();

    Date getSyncedAt();
    
    boolean isSyncedOrRestored();

    BCSite copy();
}
