/*
 * Models a site as the API-owned fields plus local bookkeeping (cache time, sync time and sync
 * status) and moves it through Parcels. writeToParcel and the private Parcel constructor share one
 * field order, and copy() relies on that order to clone a site. copyApiPropertiesFromSite
 * refreshes a cached instance from a fresh API one and leaves the bookkeeping alone. Equality and
 * hashing follow the site id alone, so sets and maps treat two instances with the same id as one
 * site.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A site as the API sends it and the SDK caches it. Sites are equal when their ids are.
 */
class BCSiteInternal extends BCSiteApi implements BCSite {

    private String name;

    private String notes;

    private BCAddress address;

    private BCSiteAccessType siteAccessType;

    private BCMap[] maps;

    private int beaconCount;

    private Date createdAt;

    private Date modifiedAt;

    private Date cachedAt;

    private Date syncedAt;

    /**
     * A new site starts as not synced; within this class only the parcel constructor and
     * setSyncStatus change the status.
     */
    private BCBeacon.BCSyncStatus syncStatus = BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;

    public BCSiteInternal() {
        super();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Moving, adding or dropping
     * a read on one side without the other shifts every later field and corrupts the result.
     */
    private BCSiteInternal(Parcel parcel) {
        super();
        this.id = parcel.readString();
        this.teamID = parcel.readString();
        this.customValues = parcel.createTypedArray(BCCustomValue.CREATOR);
        this.name = parcel.readString();
        this.notes = parcel.readString();
        this.address = parcel.readParcelable(BCAddress.class.getClassLoader());
        this.siteAccessType = parcel.readParcelable(BCSiteAccessType.class.getClassLoader());
        this.maps = parcel.createTypedArray(BCMap.CREATOR);
        this.beaconCount = parcel.readInt();
        this.createdAt = readDate(parcel);
        this.modifiedAt = readDate(parcel);
        this.cachedAt = readDate(parcel);
        this.syncedAt = readDate(parcel);
        // The status was written as a Serializable, so the cast restores the enum; a null status
        // that was written out reads back as null.
        this.syncStatus = (BCBeacon.BCSyncStatus) parcel.readSerializable();
    }

    /**
     * Undoes writeDate: the sentinel Long.MIN_VALUE becomes null, and any other value becomes a
     * Date at that many epoch milliseconds, so 0 gives the epoch itself rather than null.
     */
    private static Date readDate(Parcel parcel) {
        long time = parcel.readLong();
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    /**
     * A long slot cannot hold null, so a missing date is written as Long.MIN_VALUE; a Date whose
     * time is exactly Long.MIN_VALUE would therefore read back as null.
     */
    private static void writeDate(Parcel parcel, Date date) {
        parcel.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public BCAddress getAddress() {
        return address;
    }

    public void setAddress(BCAddress address) {
        this.address = address;
    }

    public BCSiteAccessType getSiteAccessType() {
        return siteAccessType;
    }

    public void setSiteAccessType(BCSiteAccessType siteAccessType) {
        this.siteAccessType = siteAccessType;
    }

    public BCMap[] getMaps() {
        return maps;
    }

    public void setMaps(BCMap[] maps) {
        this.maps = maps;
    }

    public int getBeaconCount() {
        return beaconCount;
    }

    public void setBeaconCount(int beaconCount) {
        this.beaconCount = beaconCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public Date getCachedAt() {
        return cachedAt;
    }

    public void setCachedAt(Date cachedAt) {
        this.cachedAt = cachedAt;
    }

    public Date getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(Date syncedAt) {
        this.syncedAt = syncedAt;
    }

    public BCBeacon.BCSyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(BCBeacon.BCSyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * True for SYNCED and RESTORED, and false for every other status, including null.
     */
    public boolean isSyncedOrRestored() {
        return syncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED
                || syncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED;
    }

    /**
     * Where the address places the site, or null when it has no coordinates.
     */
    public Location getLocation() {
        return address == null ? null : address.getLocation();
    }

    /**
     * Takes the fields the API owns from the given site; the cache and sync times and the sync
     * status stay as they are.
     */
    public void copyApiPropertiesFromSite(BCSiteInternal site) {
        // The site id, team id and custom values go through the setters, and the rest are assigned
        // directly. The address, access type and maps array are the same objects as the source's,
        // not copies, so later changes to the source's maps array contents show here too.
        setSiteID(site.getSiteID());
        setTeamID(site.getTeamID());
        setCustomValues(site.getCustomValues());
        this.name = site.name;
        this.notes = site.notes;
        this.address = site.address;
        this.siteAccessType = site.siteAccessType;
        this.maps = site.maps;
        this.beaconCount = site.beaconCount;
        this.createdAt = site.createdAt;
        this.modifiedAt = site.modifiedAt;
    }

    /**
     * An independent copy, made through a Parcel, so that changes to it never reach this site.
     */
    public BCSiteInternal copy() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data, so it must be rewound to 0
            // before the constructor reads, or it would read past what was written.
            parcel.setDataPosition(0);
            return CREATOR.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the Parcel to the pool even when reading throws.
            parcel.recycle();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BCSiteInternal)) {
            return false;
        }
        // A site with a null id is equal only to itself, because then the identity check above is
        // the only way to true.
        String siteID = getSiteID();
        return siteID != null && siteID.equals(((BCSiteInternal) other).getSiteID());
    }

    @Override
    public int hashCode() {
        String siteID = getSiteID();
        // A null id hashes to 0, and equal ids give equal hashes, which keeps hashCode consistent
        // with equals.
        return siteID == null ? 0 : siteID.hashCode();
    }

    public static final Parcelable.Creator<BCSiteInternal> CREATOR = new Parcelable.Creator<BCSiteInternal>() {
        public BCSiteInternal createFromParcel(Parcel in) {
            return new BCSiteInternal(in);
        }

        public BCSiteInternal[] newArray(int size) {
            return new BCSiteInternal[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the contract with the Parcel constructor and with copy(); change
        // both together.
        dest.writeString(getSiteID());
        dest.writeString(getTeamID());
        dest.writeTypedArray(getCustomValues(), flags);
        dest.writeString(name);
        dest.writeString(notes);
        dest.writeParcelable(address, flags);
        dest.writeParcelable(siteAccessType, flags);
        dest.writeTypedArray(maps, flags);
        dest.writeInt(beaconCount);
        writeDate(dest, createdAt);
        writeDate(dest, modifiedAt);
        writeDate(dest, cachedAt);
        writeDate(dest, syncedAt);
        dest.writeSerializable(syncStatus);
    }
}
