/*
 * Holds the full state of one beacon: identity, configuration, ranging measurements and sync and
 * verification status. Each field declared here sits behind its own lock object, and the remaining
 * fields are inherited from BCBeaconUpdates. Instances cross process boundaries through Android's
 * Parcel, where writeToParcel and the private Parcel constructor must write and read the same
 * fields in the same order. copy builds a new instance through the getters and setters, while
 * copyApiPropertiesFromBeacon merges a fetched beacon into this one and moves its sync status
 * forward. Beacon commands go to the beacon cache obtained from ServiceLocator, and equality
 * depends on the id alone.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adds the per-field locked properties to the inherited ones and implements the parcelling that
 * both sets share.
 */
final class BCBeaconInternal extends BCBeaconUpdates implements Parcelable, BCBeacon
{
    /**
     * Log tag used when writeToParcel reports how many ad data entries it found.
     */
    private static final String TAG = "BCBeacon";

    /**
     * Each property has its own lock, so reading or writing one property does not wait on another.
     * Each lock guards only the matching getter and setter.
     */
    private final Object mNameLock = new Object();
    private final Object mMessageLock = new Object();
    private final Object mBluetoothAddressLock = new Object();
    private final Object mMeasuredPowerAt1MeterLock = new Object();
    private final Object mSerialNumberLock = new Object();
    private final Object mCreatedAtLock = new Object();
    private final Object mModifiedAtLock = new Object();
    private final Object mBeaconRegionLock = new Object();
    private final Object mBeaconModeLock = new Object();
    private final Object mBatteryStatusLock = new Object();
    private final Object mMapPointLock = new Object();
    private final Object mLastRangedAtLock = new Object();
    private final Object mFirstRangedAtLock = new Object();
    private final Object mCachedAtLock = new Object();
    private final Object mSyncedAtLock = new Object();
    private final Object mAccuracyLock = new Object();
    private final Object mRSSILock = new Object();
    private final Object mProximityLock = new Object();
    private final Object mNetworkAccessLock = new Object();
    private final Object mEddystoneLock = new Object();
    private final Object mCacheIdentifierLock = new Object();
    private final Object mUptimeLock = new Object();
    private final Object mFeatureBitMaskLock = new Object();

    /**
     * Besides the locked accessors, the Parcel constructor, writeToParcel and getIBeaconKey read
     * or assign these fields directly, without taking the locks.
     */
    private volatile String name;
    private volatile String message;
    private volatile String bluetoothAddress;
    private volatile Integer measuredPowerAt1Meter;
    private volatile String serialNumber;
    private volatile Date createdAt;
    private volatile Date modifiedAt;
    private volatile BCBeaconRegion beaconRegion;
    private volatile BCBeaconMode beaconMode;
    private volatile BCBatteryStatus batteryStatus;
    private volatile BCMapPoint mapPoint;
    private volatile Date lastRangedAt;
    private volatile Date firstRangedAt;
    private volatile Date cachedAt;
    private volatile Date syncedAt;
    /**
     * The public constructor sets this to -1.0, but the Parcel constructor can leave it null.
     */
    private volatile Double accuracy;
    private volatile Integer rssi;
    private volatile BCBeacon.BCProximity proximity;
    private volatile BCNetworkAccess networkAccess;
    /**
     * Neither writeToParcel nor the Parcel constructor handles this field, so an instance rebuilt
     * from a parcel has it null.
     */
    private volatile BCEddystone eddystone;
    /**
     * The cache identifier and uptime are also outside the parcel layout and come back null after
     * a round trip; copy carries both of them over.
     */
    private volatile String mCacheIdentifier;
    private volatile String mUptime;
    private volatile Integer featureBitmask;

    /**
     * Sets the starting state: an empty ad data map, NOT_SYNCED, NOT_VERIFIED, accuracy -1.0 and
     * an empty reassembled block list.
     */
    public BCBeaconInternal()
    {
        super();

        // writeToParcel calls keySet on this map without a null check, so every construction path
        // must create it.
        mAdData = new HashMap<String, Map<String, String>>();
        syncStatus = BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
        verificationStatus = BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
        accuracy = -1.0d;

        // Starts as an empty list rather than null, so code that reads the block data right after
        // construction gets a list it can iterate.
        reassembledBlockData = new ArrayList<>();
    }

    /**
     * Rebuilds a beacon in exactly the order writeToParcel writes it. A field added to one method
     * must go into the other at the same position, or every later read picks up the wrong value.
     */
    private BCBeaconInternal(Parcel parcel)
    {
        super();
        id = parcel.readString();
        name = parcel.readString();
        message = parcel.readString();
        teamID = parcel.readString();
        siteID = parcel.readString();
        siteName = parcel.readString();
        bluetoothAddress = parcel.readString();
        // Normalises the address that was just read. For example, "aa:bb:cc:dd:ee:ff" becomes
        // "AA:BB:CC:DD:EE:FF", and a null address stays null.
        setBluetoothAddressUpperCase();
        // readValue returns null when null was written, so a missing value stays distinct from 0.
        measuredPowerAt1Meter = (Integer) parcel.readValue(Integer.class.getClassLoader());
        firmwareVersion = parcel.readString();
        latestFirmwareVersion = parcel.readString();
        modelNumber = parcel.readString();
        serialNumber = parcel.readString();
        // The boolean travels as an int: 1 reads back as true and any other value as false.
        upgradableOTA = parcel.readInt() == 1;
        privacyDuration = (Integer) parcel.readValue(Integer.class.getClassLoader());
        lastKnownBatteryLevel = (Integer) parcel.readValue(Integer.class.getClassLoader());
        version = parcel.readString();
        pendingVersion = parcel.readString();

        // Dates travel as epoch milliseconds boxed in a Long. A null Long leaves the Date field
        // unset instead of building a Date.
        Long createdAtVal = (Long) parcel.readValue(Long.class.getClassLoader());
        if (createdAtVal != null)
        {
            createdAt = new Date(createdAtVal);
        }

        Long modifiedAtVal = (Long) parcel.readValue(Long.class.getClassLoader());
        if (modifiedAtVal != null)
            modifiedAt = new Date(modifiedAtVal);

        featureBitmask = (Integer) parcel.readValue(Integer.class.getClassLoader());
        beaconRegion = parcel.readParcelable(BCBeaconRegion.class.getClassLoader());
        beaconMode = parcel.readParcelable(BCBeaconMode.class.getClassLoader());
        batteryStatus = parcel.readParcelable(BCBatteryStatus.class.getClassLoader());
        beaconLoudness = parcel.readParcelable(BCBeaconLoudness.class.getClassLoader());
        targetSpeed = parcel.readParcelable(BCTargetSpeed.class.getClassLoader());
        mapPoint = parcel.readParcelable(BCMapPoint.class.getClassLoader());
        // createTypedArray returns null when writeTypedArray was given null, so a missing category
        // or custom value array stays null.
        categories = (BCCategory[]) parcel.createTypedArray(BCCategory.CREATOR);
        customValues = (BCCustomValue[]) parcel.createTypedArray(BCCustomValue.CREATOR);
        peripheralIdentifier = parcel.readString();

        Long firstDiscoveredValue = (Long) parcel.readValue(Long.class.getClassLoader());
        if (firstDiscoveredValue != null)
            firstDiscoveredAt = new Date(firstDiscoveredValue);

        Long lastDiscoveredValue = (Long) parcel.readValue(Long.class.getClassLoader());
        if (lastDiscoveredValue != null)
            lastDiscoveredAt = new Date(lastDiscoveredValue);

        // The parcel holds at most one ad data entry: a company name followed by a bundle of
        // string pairs.
        String companyName = parcel.readString();
        Map<String, String> writeBundle = new HashMap<String, String>();
        mAdData = new HashMap<String, Map<String, String>>();
        Bundle readBundle = parcel.readBundle();
        // Copies each bundle entry into a plain map. getString yields null for a key whose value
        // is not a String.
        for (String key : readBundle.keySet())
        {
            writeBundle.put(key, readBundle.getString(key));
        }

        // A null name means the writer had no ad data, so the map stays empty and the bundle read
        // before is dropped.
        if (companyName != null)
            mAdData.put(companyName, writeBundle);

        proximityUUID = parcel.readString();
        // Upper-cases the UUID the same way the address is normalised above.
        setProximityUUIDStringUpperCase();
        major = (Integer) parcel.readValue(Integer.class.getClassLoader());
        minor = (Integer) parcel.readValue(Integer.class.getClassLoader());

        Long lastRangedAtVal = (Long) parcel.readValue(Long.class.getClassLoader());
        if (lastRangedAtVal != null)
            lastRangedAt = new Date(lastRangedAtVal);

        Long firstRangedAtVal = (Long) parcel.readValue(Long.class.getClassLoader());
        if (firstRangedAtVal != null)
            firstRangedAt = new Date(firstRangedAtVal);

        Long cachedAtVal = (Long) parcel.readValue(Long.class.getClassLoader());
        if (cachedAtVal != null)
            cachedAt = new Date(cachedAtVal);

        Long syncedAtVal = (Long) parcel.readValue(Long.class.getClassLoader());
        if (syncedAtVal != null)
            syncedAt = new Date(syncedAtVal);

        // Enum values travel as Serializable and come back null if null was written.
        syncStatus = (BCBeacon.BCSyncStatus) parcel.readSerializable();
        // Unlike the public constructor's -1.0, accuracy here is whatever was written, null
        // included.
        accuracy = (Double) parcel.readValue(Double.class.getClassLoader());
        rssi = (Integer) parcel.readValue(Integer.class.getClassLoader());
        proximity = (BCBeacon.BCProximity) parcel.readSerializable();

        Long verifiedAtValue = (Long) parcel.readValue(Long.class.getClassLoader());
        if (verifiedAtValue != null)
            verifiedAt = new Date(verifiedAtValue);

        verificationStatus = (BCBeacon.BCVerificationStatus) parcel.readSerializable();
        networkAccess = parcel.readParcelable(BCNetworkAccess.class.getClassLoader());
    }

    /**
     * This getter and setter pair, like all the others below, synchronises on the lock for its own
     * field only.
     */
    @Override
    public String getName()
    {
        synchronized (mNameLock)
        {
            return name;
        }
    }

    @Override
    public void setName(String name)
    {
        synchronized (mNameLock)
        {
            this.name = name;
        }
    }

    @Override
    public String getMessage()
    {
        synchronized (mMessageLock)
        {
            return message;
        }
    }

    public void setMessage(String message)
    {
        synchronized (mMessageLock)
        {
            this.message = message;
        }
    }

    @Override
    public String getBluetoothAddress()
    {
        synchronized (mBluetoothAddressLock)
        {
            return bluetoothAddress;
        }
    }

    public void setBluetoothAddress(String bluetoothAddress)
    {
        synchronized (mBluetoothAddressLock)
        {
            this.bluetoothAddress = bluetoothAddress;
        }
    }

    /**
     * Runs the null check and the rewrite under the address lock, so a concurrent
     * setBluetoothAddress cannot slip in between them. Locale.US keeps the case mapping the same
     * whatever the device locale is.
     */
    public void setBluetoothAddressUpperCase()
    {
        synchronized (mBluetoothAddressLock)
        {
            if (bluetoothAddress != null)
            {
                bluetoothAddress = bluetoothAddress.toUpperCase(Locale.US);
            }
        }
    }

    @Override
    public Integer getMeasuredPowerAt1Meter()
    {
        synchronized (mMeasuredPowerAt1MeterLock)
        {
            return measuredPowerAt1Meter;
        }
    }

    @Override
    public void setMeasuredPowerAt1Meter(Integer measuredPower)
    {
        synchronized (mMeasuredPowerAt1MeterLock)
        {
            this.measuredPowerAt1Meter = measuredPower;
        }
    }

    @Override
    public String getSerialNumber()
    {
        synchronized (mSerialNumberLock)
        {
            return serialNumber;
        }
    }

    public void setSerialNumber(String serialNumber)
    {
        synchronized (mSerialNumberLock)
        {
            this.serialNumber = serialNumber;
        }
    }

    public Date getCreatedAt()
    {
        synchronized (mCreatedAtLock)
        {
            return createdAt;
        }
    }

    public void setCreatedAt(Date createdAt)
    {
        synchronized (mCreatedAtLock)
        {
            this.createdAt = createdAt;
        }
    }

    public Date getModifiedAt()
    {
        synchronized (mModifiedAtLock)
        {
            return modifiedAt;
        }
    }

    public void setModifiedAt(Date modifiedAt)
    {
        synchronized (mModifiedAtLock)
        {
            this.modifiedAt = modifiedAt;
        }
    }

    @Override
    public BCBeaconRegion getBeaconRegion()
    {
        synchronized (mBeaconRegionLock)
        {
            return beaconRegion;
        }
    }

    @Override
    public void setBeaconRegion(BCBeaconRegion beaconRegion)
    {
        synchronized (mBeaconRegionLock)
        {
            this.beaconRegion = beaconRegion;
        }
    }

    @Override
    public BCBeaconMode getBeaconMode()
    {
        synchronized (mBeaconModeLock)
        {
            return beaconMode;
        }
    }

    @Override
    public void setBeaconMode(BCBeaconMode beaconMode)
    {
        synchronized (mBeaconModeLock)
        {
            this.beaconMode = beaconMode;
        }
    }

    @Override
    public BCBatteryStatus getBatteryStatus()
    {
        synchronized (mBatteryStatusLock)
        {
            return batteryStatus;
        }
    }

    @Override
    public void setBatteryStatus(BCBatteryStatus batteryStatus)
    {
        synchronized (mBatteryStatusLock)
        {
            this.batteryStatus = batteryStatus;
        }
    }

    @Override
    public BCMapPoint getMapPoint()
    {
        synchronized (mMapPointLock)
        {
            return mapPoint;
        }
    }

    public void setMapPoint(BCMapPoint mapPoint)
    {
        synchronized (mMapPointLock)
        {
            this.mapPoint = mapPoint;
        }
    }

    public Date getLastRangedAt()
    {
        synchronized (mLastRangedAtLock)
        {
            return lastRangedAt;
        }
    }

    public void setLastRangedAt(Date lastRangedAt)
    {
        synchronized (mLastRangedAtLock)
        {
            this.lastRangedAt = lastRangedAt;
        }
    }

    public Date getFirstRangedAt()
    {
        synchronized (mFirstRangedAtLock)
        {
            return firstRangedAt;
        }
    }

    public void setFirstRangedAt(Date firstRangedAt)
    {
        synchronized (mFirstRangedAtLock)
        {
            this.firstRangedAt = firstRangedAt;
        }
    }

    @Override
    public Date getCachedAt()
    {
        synchronized (mCachedAtLock)
        {
            return cachedAt;
        }
    }

    public void setCachedAt(Date cachedAt)
    {
        synchronized (mCachedAtLock)
        {
            this.cachedAt = cachedAt;
        }
    }

    @Override
    public Date getSyncedAt()
    {
        synchronized (mSyncedAtLock)
        {
            return syncedAt;
        }
    }

    public void setSyncedAt(Date syncedAt)
    {
        synchronized (mSyncedAtLock)
        {
            this.syncedAt = syncedAt;
        }
    }

    /**
     * Returns -1.0 until a measurement is set on a freshly constructed beacon, and it can return
     * null on a beacon rebuilt from a parcel.
     */
    @Override
    public Double getAccuracy()
    {
        synchronized (mAccuracyLock)
        {
            return accuracy;
        }
    }

    @Override
    public void setAccuracy(Double accuracy)
    {
        synchronized (mAccuracyLock)
        {
            this.accuracy = accuracy;
        }
    }

    @Override
    public Integer getRSSI()
    {
        synchronized (mRSSILock)
        {
            return rssi;
        }
    }

    @Override
    public void setRSSI(Integer rssi)
    {
        synchronized (mRSSILock)
        {
            this.rssi = rssi;
        }
    }

    @Override
    public BCBeacon.BCProximity getProximity()
    {
        synchronized (mProximityLock)
        {
            return proximity;
        }
    }

    @Override
    public void setProximity(BCBeacon.BCProximity proximity)
    {
        synchronized (mProximityLock)
        {
            this.proximity = proximity;
        }
    }

    public BCNetworkAccess getNetworkAccess()
    {
        synchronized (mNetworkAccessLock)
        {
            return networkAccess;
        }
    }

    public void setNetworkAccess(BCNetworkAccess networkAccess)
    {
        synchronized (mNetworkAccessLock)
        {
            this.networkAccess = networkAccess;
        }
    }

    @Override
    public BCEddystone getEddystone()
    {
        synchronized (mEddystoneLock)
        {
            return eddystone;
        }
    }

    @Override
    public void setEddystone(BCEddystone eddystone)
    {
        synchronized (mEddystoneLock)
        {
            this.eddystone = eddystone;
        }
    }


    @Override
    public String getCacheIdentifier()
    {
        synchronized (mCacheIdentifierLock)
        {
            return mCacheIdentifier;
        }
    }

    public void setCacheIdentifier(String cacheIdentifier)
    {
        synchronized (mCacheIdentifierLock)
        {
            this.mCacheIdentifier = cacheIdentifier;
        }
    }

    public String getUptime()
    {
        synchronized (mUptimeLock)
        {
            return mUptime;
        }
    }

    public void setUptime(String uptime)
    {
        synchronized (mUptimeLock)
        {
            this.mUptime = uptime;
        }
    }

    public Integer getFeatureBitMask()
    {
        synchronized (mFeatureBitMaskLock)
        {
            return featureBitmask;
        }
    }

    public void setFeatureBitMask(Integer featureBitMask)
    {
        synchronized (mFeatureBitMaskLock)
        {
            this.featureBitmask = featureBitMask;
        }
    }

    /**
     * Creates a new beacon with the same values; only the category and custom value arrays are cloned.
     * @return An instance of BCBeaconInternal with its members set equal to those of the current instance.
     */
    @Override
    public BCBeaconInternal copy()
    {
        // Starts from the public constructor, so the defaults are in place before each property is
        // overwritten. Dates, region, mode and other objects are shared by reference with this
        // beacon.
        BCBeaconInternal copiedBeacon = new BCBeaconInternal();

        copiedBeacon.setCacheIdentifier(getCacheIdentifier());
        copiedBeacon.setUptime(getUptime());
        copiedBeacon.setBeaconID(getBeaconID());
        copiedBeacon.setName(getName());
        copiedBeacon.setMessage(getMessage());
        copiedBeacon.setTeamID(getTeamID());
        copiedBeacon.setSiteID(getSiteID());
        copiedBeacon.setSiteName(getSiteName());
        copiedBeacon.setBluetoothAddress(getBluetoothAddress());
        copiedBeacon.setMeasuredPowerAt1Meter(getMeasuredPowerAt1Meter());
        copiedBeacon.setFirmwareVersion(getFirmwareVersion());
        copiedBeacon.setLatestFirmwareVersion(getLatestFirmwareVersion());
        copiedBeacon.setModelNumber(getModelNumber());
        copiedBeacon.setSerialNumber(getSerialNumber());
        copiedBeacon.setUpgradableOTA(getUpgradableOTA());
        copiedBeacon.setPrivacyDuration(getPrivacyDuration());
        copiedBeacon.setVersion(getVersion());
        copiedBeacon.setPendingVersion(getPendingVersion());
        copiedBeacon.setCreatedAt(getCreatedAt());
        copiedBeacon.setModifiedAt(getModifiedAt());
        copiedBeacon.setBeaconRegion(getBeaconRegion());
        copiedBeacon.setBeaconMode(getBeaconMode());
        copiedBeacon.setBatteryStatus(getBatteryStatus());
        copiedBeacon.setBeaconLoudness(getBeaconLoudness());
        copiedBeacon.setTargetSpeed(getTargetSpeed());
        copiedBeacon.setMapPoint(getMapPoint());

        // clone gives a new array holding the same category objects. A null array is skipped and
        // stays null on the copy.
        if(getCategories() != null)
            copiedBeacon.setCategories(getCategories().clone());

        if(getCustomValues() != null)
            copiedBeacon.setCustomValues(getCustomValues().clone());

        copiedBeacon.setPeripheralIdentifier(getPeripheralIdentifier());
        copiedBeacon.setFirstDiscoveredAt(getFirstDiscoveredAt());
        copiedBeacon.setLastDiscoveredAt(getLastDiscoveredAt());
        // Ad data goes through copyAdData rather than a setter, so the copy does not keep this
        // beacon's map instance.
        copiedBeacon.copyAdData(getAdData());
        copiedBeacon.setReassembledBlockData(getReassembledBlockData());
        copiedBeacon.setProximityUUIDString(getProximityUUIDString());
        copiedBeacon.setMajor(getMajor());
        copiedBeacon.setMinor(getMinor());
        copiedBeacon.setLastRangedAt(getLastRangedAt());
        copiedBeacon.setFirstRangedAt(getFirstRangedAt());
        copiedBeacon.setCachedAt(getCachedAt());
        copiedBeacon.setSyncedAt(getSyncedAt());
        copiedBeacon.setSyncStatus(getSyncStatus());
        copiedBeacon.setAccuracy(getAccuracy());
        copiedBeacon.setRSSI(getRSSI());
        copiedBeacon.setProximity(getProximity());
        copiedBeacon.setVerifiedAt(getVerifiedAt());
        copiedBeacon.setVerificationStatus(getVerificationStatus());
        copiedBeacon.setNetworkAccess(getNetworkAccess());
        copiedBeacon.setEddystone(getEddystone());
        copiedBeacon.setFeatureBitMask(getFeatureBitMask());

        return copiedBeacon;
    }

    @Override
    public void copyApiPropertiesFromBeacon(BCBeacon updatingBeacon)
    {

        // An argument that is not a BCBeaconInternal throws ClassCastException here.
        BCBeaconInternal updatingBeaconInternal = (BCBeaconInternal) updatingBeacon;
        // A non-null creation date marks the source as a full record. Only then are the profile
        // and configuration fields overwritten, syncedAt set to now and the status set to SYNCED.
        if (updatingBeaconInternal.getCreatedAt() != null)
        {
            setSyncedAt(new Date());
            setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);

            setName(updatingBeaconInternal.getName());
            setMessage(updatingBeaconInternal.getMessage());

            setSiteName(updatingBeaconInternal.getSiteName());

            setCreatedAt(updatingBeaconInternal.getCreatedAt());
            setModifiedAt(updatingBeaconInternal.getModifiedAt());

            setBatteryStatus(updatingBeaconInternal.getBatteryStatus());
            setBeaconLoudness(updatingBeaconInternal.getBeaconLoudness());
            setTargetSpeed(updatingBeaconInternal.getTargetSpeed());
            setBeaconMode(updatingBeaconInternal.getBeaconMode());

            setBeaconRegion(updatingBeaconInternal.getBeaconRegion());

            // Unlike copy, the arrays are taken as they are, so both beacons share the same array
            // instances.
            setCategories(updatingBeaconInternal.getCategories());

            setCustomValues(updatingBeaconInternal.getCustomValues());

            setMapPoint(updatingBeaconInternal.getMapPoint());

            setVersion(updatingBeaconInternal.getVersion());
            setPendingVersion(updatingBeaconInternal.getPendingVersion());

            setMeasuredPowerAt1Meter(updatingBeaconInternal.getMeasuredPowerAt1Meter());
            setFirmwareVersion(updatingBeaconInternal.getFirmwareVersion());
            setLatestFirmwareVersion(updatingBeaconInternal.getLatestFirmwareVersion());
            setModelNumber(updatingBeaconInternal.getModelNumber());
            setUpgradableOTA(updatingBeaconInternal.getUpgradableOTA());
            setPrivacyDuration(updatingBeaconInternal.getPrivacyDuration());
            setLastKnownBatteryLevel(updatingBeaconInternal.getLastKnownBatteryLevel());
            setEddystone(updatingBeaconInternal.getEddystone());
            setFeatureBitMask(updatingBeaconInternal.getFeatureBitMask());
        }

        // Copied unconditionally, so a null or blank ID from the source replaces the current one.
        setBeaconID(updatingBeaconInternal.getBeaconID());

        // Runs after the ID is replaced above, so the check is made on the source's ID.
        if (!TextUtils2.isBlank(getBeaconID()))
        {

            setSyncedAt(new Date());
            // SYNCED and RESTORED are kept, and any other status becomes ACCESS_SYNCED. For
            // example, a NOT_SYNCED beacon merged with a source that has an ID but no creation
            // date ends up ACCESS_SYNCED. With a creation date it is already SYNCED from the step
            // above and stays that way.
            if (!(getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED)
                    && !(getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED))
            {
                setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED);
            }
        }

        // Identity and placement fields are always taken from the source, null values included.
        setSerialNumber(updatingBeaconInternal.getSerialNumber());
        setBluetoothAddress(updatingBeaconInternal.getBluetoothAddress());
        setProximityUUIDString(updatingBeaconInternal.getProximityUUIDString());
        setMajor(updatingBeaconInternal.getMajor());
        setMinor(updatingBeaconInternal.getMinor());
        setSiteID(updatingBeaconInternal.getSiteID());
        setTeamID(updatingBeaconInternal.getTeamID());

        if (updatingBeaconInternal.getNetworkAccess() != null)
        { //avoid overwriting a valid nwAccess with null
            setNetworkAccess(updatingBeaconInternal.getNetworkAccess());
        }
    }

    /**
     * Casts to BCBeaconApi and calls the overload. A beacon that does not implement BCBeaconApi
     * throws ClassCastException.
     */
    @Override
    public void updateBeacon(BCBeacon updatedBeacon, BCBeaconCallback callback)
    {
        updateBeacon((BCBeaconApi) updatedBeacon, callback);
    }

    /**
     * Passes this beacon, the command buffers and the callback to the cache's sendBufferCommand.
     * The cache carries out the command.
     */
    public void requestDataArrayFromBeaconEndpoint(BCBeaconEndpoint beaconEndpoint, List<ByteBuffer> command, BCBeaconCommandCallback callback)
    {
        ServiceLocator.getInstance().getBeaconCache().sendBufferCommand(this, command, callback);
    }

    /**
     * Sends the given beacon's settings through the cache's sendUpdateCommand, which receives the
     * callback.
     */
    private void updateSettingsInBeacon(BCBeacon beacon, BCBeaconCommandCallback callback)
    {
        ServiceLocator.getInstance().getBeaconCache().sendUpdateCommand(beacon, callback);
    }

    /**
     * Calls processCommandQueue on the cache and does nothing else.
     */
    private void cancelRunningBeaconCommand()
    {
        ServiceLocator.getInstance().getBeaconCache().processCommandQueue();
    }

    /**
     * Looks up the cache's stored instance for the given beacon. A beacon that is not a
     * BCBeaconInternal throws ClassCastException.
     */
    private BCBeacon getCachedBeaconForBeacon(BCBeacon beacon)
    {
        return ServiceLocator.getInstance().getBeaconCache().findCachedBeacon((BCBeaconInternal) beacon);
    }

    /**
     * Matches the exact enum constant names, case-sensitively. Any other text, such as
     * "bc_proximity_near", gives BC_PROXIMITY_UNKNOWN. A null argument throws
     * NullPointerException.
     */
    public static BCBeacon.BCProximity getProximityFromString(String str)
    {
        if (str.equals("BC_PROXIMITY_IMMEDIATE"))
        {
            return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;

        }
        else if (str.equals("BC_PROXIMITY_NEAR"))
        {
            return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;

        }
        else if (str.equals("BC_PROXIMITY_FAR"))
        {
            return BCBeacon.BCProximity.BC_PROXIMITY_FAR;

        }
        else
        {
            return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
        }
    }

    /**
     * Only SYNCED counts here. RESTORED returns false, unlike isSyncedOrRestored.
     */
    public boolean isSynced()
    {
        if ((getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isSyncedOrRestored()
    {
        // Reads the status twice, so a status changed between the two reads can be checked against
        // two different values.
        return ((getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) || (getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED));
    }

    /**
     * Reads the UUID, major and minor fields directly and passes them to BeaconUtils.buildKey.
     */
    public String getIBeaconKey()
    {
        return BeaconUtils.buildKey(proximityUUID, major, minor);
    }

    /**
     * Identity is the id alone. Two beacons with null ids are equal, and the getClass check makes
     * a subclass instance unequal even when the ids match.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        else if (o == null)
        {
            return false;
        }
        else if (getClass() != o.getClass())
        {
            return false;
        }
        else
        {
            BCBeaconInternal other = (BCBeaconInternal) o;
            if (id == null)
            {
                return (other.id == null);
            }
            else
            {
                return id.equals(other.id);
            }
        }
    }

    @Override
    public int hashCode()
    {
        // Matches equals: a null id hashes to 31, and otherwise the hash is 31 plus id.hashCode().
        return 31 + ((id == null) ? 0 : id.hashCode());
    }

    /**
     * The parcel carries no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the exact sequence that the Parcel constructor reads. It reads fields directly,
     * without their locks, so concurrent setters can leave a mix of old and new values in the
     * parcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(message);
        parcel.writeString(teamID);
        parcel.writeString(siteID);
        parcel.writeString(siteName);
        parcel.writeString(bluetoothAddress);
        parcel.writeValue(measuredPowerAt1Meter);
        parcel.writeString(firmwareVersion);
        parcel.writeString(latestFirmwareVersion);
        parcel.writeString(modelNumber);
        parcel.writeString(serialNumber);
        parcel.writeInt(upgradableOTA ? 1 : 0);
        parcel.writeValue(privacyDuration);
        parcel.writeValue(lastKnownBatteryLevel);
        parcel.writeString(version);
        parcel.writeString(pendingVersion);
        // Each Date is written as its millisecond value, or as null when unset, so the reader can
        // tell the two apart.
        parcel.writeValue(createdAt == null ? null : createdAt.getTime());
        parcel.writeValue(modifiedAt == null ? null : modifiedAt.getTime());
        parcel.writeValue(featureBitmask);
        parcel.writeParcelable(beaconRegion, flags);
        parcel.writeParcelable(beaconMode, flags);
        parcel.writeParcelable(batteryStatus, flags);
        parcel.writeParcelable(beaconLoudness, flags);
        parcel.writeParcelable(targetSpeed, flags);
        parcel.writeParcelable(mapPoint, flags);
        parcel.writeTypedArray(categories, flags);
        parcel.writeTypedArray(customValues, flags);
        parcel.writeString(peripheralIdentifier);
        parcel.writeValue(firstDiscoveredAt == null ? null : firstDiscoveredAt.getTime());
        parcel.writeValue(lastDiscoveredAt == null ? null : lastDiscoveredAt.getTime());

        // Logs the entry count before the entries are written.
        BCLog.Log.d(TAG, "there are " + mAdData.keySet().size() + " entries in _adData of this Beacon.");
        Iterator<String> iterator = mAdData.keySet().iterator();

        // only the first ad data entry is written
        if (iterator.hasNext())
        {
            // The first key comes from HashMap iteration order, so when there are several
            // companies, which entry is kept is not fixed.
            String recordKey = iterator.next();
            parcel.writeString(recordKey);

            Map<String, String> writeBundle = mAdData.get(recordKey);
            Bundle readBundle = new Bundle();
            // A null inner map still writes an empty bundle, so the reader finds the two items it
            // expects.
            if (writeBundle != null)
            {
                for (String s : writeBundle.keySet())
                {
                    readBundle.putString(s, writeBundle.get(s));
                }
            }

            parcel.writeBundle(readBundle);
        }
        else
        {
            // A null name and an empty bundle keep the layout aligned. The reader sees the null
            // name and skips adding an entry.
            parcel.writeString(null);
            parcel.writeBundle(new Bundle());
        }

        parcel.writeString(proximityUUID);
        parcel.writeValue(major);
        parcel.writeValue(minor);
        parcel.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
        parcel.writeValue(firstRangedAt == null ? null : firstRangedAt.getTime());
        parcel.writeValue(cachedAt == null ? null : cachedAt.getTime());
        parcel.writeValue(syncedAt == null ? null : syncedAt.getTime());
        // Statuses and proximity go in as Serializable to match readSerializable in the
        // constructor.
        parcel.writeSerializable(syncStatus);
        parcel.writeValue(accuracy);
        parcel.writeValue(rssi);
        parcel.writeSerializable(proximity);
        parcel.writeValue(verifiedAt == null ? null : verifiedAt.getTime());
        parcel.writeSerializable(verificationStatus);
        parcel.writeParcelable(networkAccess, flags);
    }

    /**
     * Required by Parcelable. Parcel readers use this to call the private constructor and to size
     * arrays of beacons.
     */
    public static final Parcelable.Creator<BCBeaconInternal> CREATOR = new Parcelable.Creator<BCBeaconInternal>()
    {
        @Override
        public BCBeaconInternal createFromParcel(Parcel parcel)
        {
            return new BCBeaconInternal(parcel);
        }

        @Override
        public BCBeaconInternal[] newArray(int size)
        {
            return new BCBeaconInternal[size];
        }
    };
}
