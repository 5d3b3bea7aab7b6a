/*
 * Keeps the state of one beacon as it is seen through Bluetooth advertisements, and decides
 * whether the beacon needs a settings update or a firmware upgrade. Most fields have their own
 * lock object, used by the field's getter and setter, so single reads and writes are serialized
 * but no group of fields changes together. Ads arrive through setAdData. It sends block-data
 * chunks to reassembly, stores a copy of each ad by type, and runs spoof verification in
 * updatedToAdData. Most queries read a value from the newest ad, judged by its timestamp field,
 * among a list of ad types, and the firmware version found this way gates shouldUpdate and the
 * availability checks. needsToRediscoverPeripheral wipes the discovery state, and canRediscover
 * holds off rediscovery for a short time after that.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extends BCBeaconApi and inherits mBeaconCallback and mOperationCallback, which downloadOTAFile
 * uses.
 */
class BCBeaconUpdates extends BCBeaconApi {

    /**
     * Log tag passed to every BCLog call in this class.
     */
    private static final String TAG = "BCBeaconUpdates";
    /**
     * The newest ad among these types supplies every ValteNor-only value, including the firmware
     * version used by all of the version gates.
     */
    private static List<String> valtenorAdDataTypeKeys =
            Arrays.asList("BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY",
                    "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY",
                    "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY");
    /**
     * Ad types searched by the iBeacon getters. The newest ValteNor or Apple iBeacon ad supplies
     * the value, so a key found only in the older of the two ads gives null.
     */
    private static List<String> ibeaconAdDataTypeKeys =
            Arrays.asList("BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY",
                    "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY");
    /**
     * The ValteNor iBeacon key appears twice. The repeat only means that type is looked at twice
     * when searching for the newest ad; it does not change the result.
     */
    private static List<String> allAdDataTypeKeys =
            Arrays.asList("BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY",
                    "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY",
                    "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY",
                    "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY",
                    "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY");
    /**
     * These fields are volatile and each has its own lock below. Getters and setters lock one
     * field at a time, so reading major and then minor can give values from two different updates.
     */
    protected volatile String peripheralIdentifier;
    protected volatile String proximityUUID;
    protected volatile Integer major;
    protected volatile Integer minor;
    protected volatile String modelNumber;
    protected volatile String latestFirmwareVersion;
    protected volatile String firmwareVersion;
    protected volatile String version;
    protected volatile BCBeacon.BCSyncStatus syncStatus;
    protected volatile Integer privacyDuration;
    protected volatile Integer lastKnownBatteryLevel;
    protected volatile Date firstDiscoveredAt;
    protected volatile Date lastDiscoveredAt;
    /**
     * The outer key is an ad-type key such as BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY. The inner map
     * holds that type's latest ad fields as strings, including the timestamp under
     * BC_AD_DATA_TIMESTAMP_KEY that picks the newest ad. Guarded by mAdDataLock.
     */
    protected volatile Map<String, Map<String, String>> mAdData;
    /**
     * Finished block-data payloads in the order they were completed, each one a map built in
     * reassembleBlockDataWithAdData. It must be non-null before any payload completes, because
     * completion appends to it.
     */
    protected volatile List<Map<String, String>> reassembledBlockData;
    /**
     * The one payload being collected right now: identifier, type, encoding and count strings,
     * plus the chunk map under BC_INDEXED_BLOCK_DATA_KEY. Null when no payload is in progress.
     */
    protected volatile Map<String, Object> partialBlockData;
    protected volatile BCBeaconLoudness beaconLoudness;
    protected volatile BCTargetSpeed targetSpeed;
    /**
     * When the secure-ad rolling sequence number last changed. updatedToAdData uses it to flag a
     * sequence number that stays the same for too long.
     */
    protected volatile Date sequenceNumberChangedAt;
    protected volatile Date verifiedAt;
    /**
     * When rediscovery was last requested. canRediscover reads this value and clears it.
     */
    protected volatile Date needsToRediscoverAt;
    protected volatile BCBeacon.BCVerificationStatus verificationStatus;
    protected volatile String pendingVersion;
    protected volatile boolean upgradableOTA;
    private BCAvailabilityStatus mVersionUpdateAvailabilityStatus;
    /**
     * shouldUpgradeFirmware returns true only when this is BC_AVAILABILITY_STATUS_AVAILABLE.
     */
    private BCAvailabilityStatus mFirmwareUpgradeAvailabilityStatus;
    private BCAvailabilityStatus mOpcodeControlAvailabilityStatus;
    private BCAvailabilityStatus mSphynxModeAvailabilityStatus;
    /**
     * One lock object per field, so getters and setters of unrelated fields never block each
     * other.
     */
    private final Object mProximityUUIDStringLock = new Object();
    private final Object mMajorLock = new Object();
    private final Object mMinorLock = new Object();
    private final Object mBeaconLoudnessLock = new Object();
    private final Object mTargetSpeedLock = new Object();
    private final Object mModelNumberLock = new Object();
    private final Object mLatestFirmwareVersionLock = new Object();
    private final Object mFirmwareVersionLock = new Object();
    private final Object mVersionLock = new Object();
    private final Object mPeripheralIdentifierLock = new Object();
    private final Object mSyncStatusLock = new Object();
    private final Object mUpgradableOTALock = new Object();
    private final Object mPrivacyDurationLock = new Object();
    private final Object mLastKnownBatteryLevelLock = new Object();
    private final Object mFirstDiscoveredAtLock = new Object();
    private final Object mLastDiscoveredAtLock = new Object();
    private final Object mVerifiedAtLock = new Object();
    private final Object mNeedsToRediscoverAtLock = new Object();
    private final Object mVerificationStatusLock = new Object();
    private final Object mPendingVersionLock = new Object();
    private final Object mSequenceNumberChangedAtLock = new Object();
    /**
     * Guards mAdData. getStringFromLatestAdDataForKey holds it while calling
     * getAdDataForAdDataTypeKey, which takes it again; this works because Java monitors are
     * reentrant.
     */
    private final Object mAdDataLock = new Object();
    private final Object mReassembledBlockDataLock = new Object();
    private final Object mPartialBlockDataLock = new Object();

    public BCBeaconUpdates() {
    }

    public String getProximityUUIDString() {
        synchronized (mProximityUUIDStringLock) {
            return proximityUUID;
        }
    }

    public void setProximityUUIDString(String newProximityUUID) {
        synchronized (mProximityUUIDStringLock) {
            proximityUUID = newProximityUUID;
        }
    }

    /**
     * Upper-cases the UUID in place using Locale.US, so the result does not depend on the device
     * locale. The Turkish locale, for example, would turn "i" into a dotted capital I. A null UUID
     * stays null.
     */
    public void setProximityUUIDStringUpperCase() {
        synchronized (mProximityUUIDStringLock) {
            proximityUUID = proximityUUID != null ?
                    proximityUUID.toUpperCase(Locale.US) : null;
        }
    }

    public Integer getMajor() {
        synchronized (mMajorLock) {
            return major;
        }
    }

    public void setMajor(Integer newMajor) {
        synchronized (mMajorLock) {
            major = newMajor;
        }
    }

    public Integer getMinor() {
        synchronized (mMinorLock) {
            return minor;
        }
    }

    public void setMinor(Integer newMinor) {
        synchronized (mMinorLock) {
            minor = newMinor;
        }
    }

    public BCBeaconLoudness getBeaconLoudness() {
        synchronized (mBeaconLoudnessLock) {
            return beaconLoudness;
        }
    }

    public void setBeaconLoudness(BCBeaconLoudness newBeaconLoudness) {
        synchronized (mBeaconLoudnessLock) {
            beaconLoudness = newBeaconLoudness;
        }
    }

    public BCTargetSpeed getTargetSpeed() {
        synchronized (mTargetSpeedLock) {
            return targetSpeed;
        }
    }

    public void setTargetSpeed(BCTargetSpeed newTargetSpeed) {
        synchronized (mTargetSpeedLock) {
            targetSpeed = newTargetSpeed;
        }
    }

    public String getModelNumber() {
        synchronized (mModelNumberLock) {
            return modelNumber;
        }
    }

    public void setModelNumber(String newModelNumber) {
        synchronized (mModelNumberLock) {
            modelNumber = newModelNumber;
        }
    }

    public String getLatestFirmwareVersion() {
        synchronized (mLatestFirmwareVersionLock) {
            return latestFirmwareVersion;
        }
    }

    public void setLatestFirmwareVersion(String newLatestFirmwareVersion) {
        synchronized (mLatestFirmwareVersionLock) {
            latestFirmwareVersion = newLatestFirmwareVersion;
        }
    }

    public String getFirmwareVersion() {
        synchronized (mFirmwareVersionLock) {
            return firmwareVersion;
        }
    }

    public void setFirmwareVersion(String newFirmwareVersion) {
        synchronized (mFirmwareVersionLock) {
            firmwareVersion = newFirmwareVersion;
        }
    }

    public String getVersion() {
        synchronized (mVersionLock) {
            return version;
        }
    }

    public void setVersion(String newVersion) {
        synchronized (mVersionLock) {
            version = newVersion;
        }
    }

    public String getPeripheralIdentifier() {
        synchronized (mPeripheralIdentifierLock) {
            return peripheralIdentifier;
        }
    }

    public void setPeripheralIdentifier(String newPeripheralIdentifier) {
        synchronized (mPeripheralIdentifierLock) {
            peripheralIdentifier = newPeripheralIdentifier;
        }
    }

    public BCBeacon.BCSyncStatus getSyncStatus() {
        synchronized (mSyncStatusLock) {
            return syncStatus;
        }
    }

    public void setSyncStatus(BCBeacon.BCSyncStatus newStatus) {
        synchronized (mSyncStatusLock) {
            syncStatus = newStatus;
        }
    }

    public boolean getUpgradableOTA() {
        synchronized (mUpgradableOTALock) {
            return upgradableOTA;
        }
    }

    public void setUpgradableOTA(boolean upgradeable) {
        synchronized (mUpgradableOTALock) {
            upgradableOTA = upgradeable;
        }
    }

    public Integer getPrivacyDuration() {
        synchronized (mPrivacyDurationLock) {
            return privacyDuration;
        }
    }

    public void setPrivacyDuration(Integer newPrivacyDuration) {
        synchronized (mPrivacyDurationLock) {
            privacyDuration = newPrivacyDuration;
        }
    }

    public Integer getLastKnownBatteryLevel() {
        synchronized (mLastKnownBatteryLevelLock) {
            return lastKnownBatteryLevel;
        }
    }

    /**
     * Battery level from the newest ValteNor ad. Returns null when that ad lacks the key or its
     * value is not an integer. It is separate from lastKnownBatteryLevel, which changes only
     * through its setter.
     */
    public Integer getBatteryLevelFromBCAdData() {
        return getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_BATTERY_LEVEL_KEY);
    }

    /**
     * Searches every iBeacon and ValteNor ad type, so an Apple iBeacon ad that is newer than any
     * ValteNor ad supplies the value.
     */
    public Integer getMeasuredPowerAt1MeterFromAdData() {
        return getIntegerFromLatestAdDataForKey(BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY, allAdDataTypeKeys);
    }

    public String getBluetoothAddressFromValteNorAdData() {
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY);
    }

    public void setLastKnownBatteryLevel(Integer newBatteryLevel) {
        synchronized (mLastKnownBatteryLevelLock) {
            lastKnownBatteryLevel = newBatteryLevel;
        }
    }

    public Date getFirstDiscoveredAt() {
        synchronized (mFirstDiscoveredAtLock) {
            return firstDiscoveredAt;
        }
    }

    public void setFirstDiscoveredAt(Date newFirstDiscoveredAt) {
        synchronized (mFirstDiscoveredAtLock) {
            firstDiscoveredAt = newFirstDiscoveredAt;
        }
    }

    public Date getLastDiscoveredAt() {
        synchronized (mLastDiscoveredAtLock) {
            return lastDiscoveredAt;
        }
    }

    public void setLastDiscoveredAt(Date newLastDiscoveredAt) {
        synchronized (mLastDiscoveredAtLock) {
            lastDiscoveredAt = newLastDiscoveredAt;
        }
    }

    public Date getVerifiedAt() {
        synchronized (mVerifiedAtLock) {
            return verifiedAt;
        }
    }

    public void setVerifiedAt(Date newVerifiedAt) {
        synchronized (mVerifiedAtLock) {
            verifiedAt = newVerifiedAt;
        }
    }

    public Date getNeedsToRediscoverAt() {
        synchronized (mNeedsToRediscoverAtLock) {
            return needsToRediscoverAt;
        }
    }

    public void setNeedsToRediscoverAt(Date newNeedsToRediscoverAt) {
        synchronized (mNeedsToRediscoverAtLock) {
            needsToRediscoverAt = newNeedsToRediscoverAt;
        }
    }

    /**
     * Checks the rediscovery hold and clears it under one lock. Example:
     * needsToRediscoverPeripheral runs at time T. A call at T+4 s returns false and keeps the
     * stamp. A call at T+7 s clears the stamp and returns true, and so does every later call until
     * the next request.
     */
    public boolean canRediscover() {
        boolean canRediscover = true;
        synchronized (mNeedsToRediscoverAtLock) {
            if (needsToRediscoverAt != null) {
                // Rediscovery is allowed again six seconds after it was requested.
                if (new Date().getTime() - needsToRediscoverAt.getTime() > 6000L) {
                    needsToRediscoverAt = null;
                } else {
                    canRediscover = false;
                }
            }
            return canRediscover;
        }
    }

    public BCBeacon.BCVerificationStatus getVerificationStatus() {
        synchronized (mVerificationStatusLock) {
            return verificationStatus;
        }
    }

    public void setVerificationStatus(BCBeacon.BCVerificationStatus newStatus) {
        synchronized (mVerificationStatusLock) {
            verificationStatus = newStatus;
        }
    }

    public String getPendingVersion() {
        synchronized (mPendingVersionLock) {
            return pendingVersion;
        }
    }

    public void setPendingVersion(String newPendingVersion) {
        synchronized (mPendingVersionLock) {
            pendingVersion = newPendingVersion;
        }
    }

    public Date getSequenceNumberChangedAt() {
        synchronized (mSequenceNumberChangedAtLock) {
            return sequenceNumberChangedAt;
        }
    }

    public void setSequenceNumberChangedAt(Date newSequenceNumberChangedAt) {
        synchronized (mSequenceNumberChangedAtLock) {
            sequenceNumberChangedAt = newSequenceNumberChangedAt;
        }
    }

    /**
     * Returns the stored outer map itself, not a copy.
     */
    public Map<String, Map<String, String>> getAdData() {
        synchronized (mAdDataLock) {
            return mAdData;
        }
    }

    public List<Map<String, String>> getReassembledBlockData() {
        synchronized (mReassembledBlockDataLock) {
            return reassembledBlockData;
        }
    }

    public void setReassembledBlockData(List<Map<String, String>> newReassembledBlockData) {
        synchronized (mReassembledBlockDataLock) {
            reassembledBlockData = newReassembledBlockData;
        }
    }

    public Map<String, Object> getPartialBlockData() {
        synchronized (mPartialBlockDataLock) {
            return partialBlockData;
        }
    }

    public void setPartialBlockData(Map<String, Object> newPartialBlockData) {
        synchronized (mPartialBlockDataLock) {
            partialBlockData = newPartialBlockData;
        }
    }

    /**
     * Discovery is judged only by firstDiscoveredAt, which needsToRediscoverPeripheral clears.
     */
    public boolean isDiscovered() {
        return getFirstDiscoveredAt() != null;
    }

    /**
     * Returns false when the newest ValteNor ad reports firmware below 0.3.0 or reports no
     * firmware version. Otherwise a pending settings update or firmware upgrade makes it true. The
     * settings check runs with fileAvailable set to false.
     */
    public boolean shouldUpdate() {
        // Don't offer any updates for old firmware.
        BCLog.Log.d(TAG, "Beacon.shouldUpdate()??");

        if (!isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_030)) {
            return false;
        }

        // shouldUpgradeFirmware runs only when the settings check returns false, because ||
        // short-circuits.
        return shouldUpdateVersionCrowdSourced(false) || shouldUpgradeFirmware();
    }

    /**
     * Decides whether the beacon's settings differ from the synced ones. Nothing is offered unless
     * getVersionUpdateAvailabilityStatus is AVAILABLE, and a pending version then always gives
     * true. Firmware 0.2.0 and newer compares version numbers. Older firmware compares advertised
     * iBeacon fields with stored ones when fileAvailable is false, and returns false when
     * fileAvailable is true.
     */
    public boolean shouldUpdateVersionCrowdSourced(boolean fileAvailable) {
        boolean shouldUpdateVC = false;

        if (getVersionUpdateAvailabilityStatus() == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {
            if (getPendingVersion() != null) {
                shouldUpdateVC = true;
            } else {
                if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_020)) {
                    String configVersion = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_VERSION_KEY);
                    try {
                        // Both strings are parsed as doubles, so "1.50" and "1.5" count as the
                        // same version, while "1.5" against an advertised "1.6" gives true. A null
                        // or non-numeric value on either side throws, and the catch turns that
                        // into false.
                        double versionDouble = Double.parseDouble(this.version);
                        double configVersionDouble = Double.parseDouble(configVersion);
                        shouldUpdateVC = configVersionDouble != versionDouble;
                    } catch (Exception e) {
                        BCLog.Log.d(TAG, "shouldUpdateVersionCrowdSourced-fw020: " + e.toString());
                    }
                } else if (!fileAvailable) {
                    // Only an iBeacon 2 ad is compared field by field. Any other ValteNor ad type,
                    // including unknown, goes to the else branch and asks for an update.
                    if (getAdDataTypeFromValteNorAdData() == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2) {
                        // Major, minor and UUID are compared only from firmware 0.1.1 on. A null
                        // on either side counts as a match, so a field missing from the ad never
                        // triggers an update.
                        if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_011)) {
                            Integer advertisedMajor = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_MAJOR_KEY);
                            if ((advertisedMajor != null) && (getMajor() != null) && (getMajor().intValue() != advertisedMajor.intValue())) {
                                // If the major doesn't equal the advertised major.
                                shouldUpdateVC = true;
                            } else {
                                Integer advertisedMinor = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_MINOR_KEY);

                                if ((advertisedMinor != null) && (getMinor() != null) && (getMinor().intValue() != advertisedMinor.intValue())) {
                                    // If the minor doesn't equal the advertised minor.
                                    shouldUpdateVC = true;
                                } else {
                                    String advertisedProximityUUID = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_PROXIMITY_UUID_STRING_KEY);

                                    // UUIDs are compared without regard to case, so an upper-cased
                                    // stored UUID matches the same UUID advertised in lower case.
                                    if ((advertisedProximityUUID != null) && (getProximityUUIDString() != null) && !getProximityUUIDString().equalsIgnoreCase(advertisedProximityUUID)) {
                                        // If the proximity doesn't equal the advertised proximity.
                                        shouldUpdateVC = true;
                                    }
                                }
                            }
                        }
                        // Loudness and target speed are checked whenever the identity fields
                        // showed no difference. This includes firmware below 0.1.1, where the
                        // identity check is skipped.
                        if (!shouldUpdateVC) {
                            Integer advertisedBeaconLoudnessLevel = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY);

                            if ((advertisedBeaconLoudnessLevel != null) && (getBeaconLoudness() != null) && (getBeaconLoudness().getLevel() != advertisedBeaconLoudnessLevel.intValue())) {
                                shouldUpdateVC = true;
                            } else {
                                Integer advertisedTargetSpeedInMilliseconds = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY);

                                if ((advertisedTargetSpeedInMilliseconds != null) && (getTargetSpeed() != null) && (getTargetSpeed().getMilliseconds() != advertisedTargetSpeedInMilliseconds)) {
                                    shouldUpdateVC = true;
                                }
                            }
                        }
                    } else {
                        // Reached for any ad type other than iBeacon 2 on firmware below 0.2.0.
                        shouldUpdateVC = true;
                    }
                }
            }
        }
        return shouldUpdateVC;
    }

    /**
     * Needs upgrade status AVAILABLE, a non-blank latest firmware version and a non-blank
     * advertised one. Example with latest "0.6.0": advertised "0.5.3" gives true. Advertised
     * "0.6.0" gives true only when the stored firmwareVersion is blank or differs from "0.6.0" and
     * no pending version is set. All comparisons ignore case.
     */
    private boolean shouldUpgradeFirmware() {
        boolean shouldUpgradeFW = false;

        if (mFirmwareUpgradeAvailabilityStatus == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE && !TextUtils2.isBlank(getLatestFirmwareVersion())) {
            String firmwareVersion = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

            if (!TextUtils2.isBlank(firmwareVersion)) {
                if (!getLatestFirmwareVersion().equalsIgnoreCase(firmwareVersion)) {
                    shouldUpgradeFW = true;
                } else if (TextUtils2.isBlank(getFirmwareVersion()) && getPendingVersion() == null) {
                    shouldUpgradeFW = true;
                } else if (!getLatestFirmwareVersion().equalsIgnoreCase(getFirmwareVersion()) && getPendingVersion() == null) {
                    shouldUpgradeFW = true;
                }
            }
        }
        return shouldUpgradeFW;
    }

    /**
     * Reads the firmware version from the newest ValteNor ad and orders it against otherVersion by
     * the sign of TextUtils2.compareVersions. With no advertised version, all four version gates
     * return false, so "greater or equal" and "less than" can both be false at once.
     */
    public boolean isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(String otherVersion) {
        String advertisedFirmwareVersionKey = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);
        return advertisedFirmwareVersionKey != null && (TextUtils2.compareVersions(advertisedFirmwareVersionKey, otherVersion) >= 0);
    }

    public boolean isFirmwareVersionFromAdDataGreaterThanVersion(String otherVersion) {
        String advertisedFirmwareVersionKey = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);
        return advertisedFirmwareVersionKey != null && (TextUtils2.compareVersions(advertisedFirmwareVersionKey, otherVersion) > 0);
    }

    public boolean isFirmwareVersionFromAdDataLessThanOrEqualVersion(String otherVersion) {
        String advertisedFirmwareVersionKey = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);
        return advertisedFirmwareVersionKey != null && (TextUtils2.compareVersions(advertisedFirmwareVersionKey, otherVersion) <= 0);
    }

    public boolean isFirmwareVersionFromAdDataLessThanVersion(String otherVersion) {
        String advertisedFirmwareVersionKey = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);
        return advertisedFirmwareVersionKey != null && (TextUtils2.compareVersions(advertisedFirmwareVersionKey, otherVersion) < 0);
    }

    /**
     * NOT_DETERMINED until the beacon is discovered and its sync status is SYNCED. After that it
     * is AVAILABLE from advertised firmware 0.0.2 on, and NOT_AVAILABLE below that or when no
     * firmware version is advertised.
     */
    public BCAvailabilityStatus getVersionUpdateAvailabilityStatus() {
        BCAvailabilityStatus availabilityStatus;

        if (isDiscovered() && (getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED)) {
            if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_002)) {
                availabilityStatus = BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
            } else {
                availabilityStatus = BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
            }
        } else {
            availabilityStatus = BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        }

        return availabilityStatus;
    }

    /**
     * The callback is stored before any check, so the failure path and the download result reach
     * the same caller. The result of the operation arrives through mOperationCallback.
     */
    public void downloadOTAFile(Double specificVersion, BCBeaconCallback completionBlock) {
        mBeaconCallback = completionBlock;

        // The requested version is not used; the latest firmware version is downloaded.
        if (specificVersion != null) {
            Double.valueOf(0.0);
        }

        // Always downloads latestFirmwareVersion for the current model. A null or empty latest
        // version reaches the error callback.
        if (getLatestFirmwareVersion() != null && getLatestFirmwareVersion().length() > 0) {
            // Builds the path from the model number and latest firmware fields. Example:
            // modelNumber "M1" with latest version "0.6.0" gives "beaconModels/M1/firmware/0.6.0".
            String urlPart = "beaconModels/" + this.modelNumber + "/firmware/" + this.latestFirmwareVersion;

            GetObjectsOperation getFileOperation = new GetObjectsOperation();
            getFileOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE);
            getFileOperation.setUrl(urlPart);

            getFileOperation.start(mOperationCallback);
        } else {
            mBeaconCallback.onDidFailWithError(getErrorWithDescription("Firmware version missing."));
        }
    }

    /**
     * Wraps the description in a BCError with code -1 and a userInfo map of one entry, keyed by
     * the fixed string "com.valtenor.BCBeacon+Updates".
     */
    public BCError getErrorWithDescription(String description) {
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("com.valtenor.BCBeacon+Updates", description);

        return new BCError(-1, description, userInfo);
    }

    /**
     * Drops everything tied to the current Bluetooth peripheral: identity, discovery times, stored
     * ads and verification. Even a detected attack is reset to NOT_VERIFIED, so the next ValteNor
     * ad can verify the beacon afresh. isDiscovered turns false, and the time stamp starts the
     * hold that canRediscover checks.
     */
    public void needsToRediscoverPeripheral() {
        this.peripheralIdentifier = null;
        this.firstDiscoveredAt = null;
        this.lastDiscoveredAt = null;
        this.removeAllAdData();
        this.verifiedAt = null;
        this.verificationStatus = BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;

        this.setNeedsToRediscoverAt(new Date());
        BCLog.Log.d(TAG, "Beacon.needsToRediscoverPeripheral()!");
    }

    public void removeAllAdData() {
        synchronized (mAdDataLock) {
            // Inner maps are cleared before the outer map, so a caller still holding one of them,
            // for example from getAdDataForAdDataTypeKey, sees it empty as well.
            for (Map<String, String> adDataDict : this.mAdData.values()) {
                adDataDict.clear();
            }
            this.mAdData.clear();
        }
    }

    /**
     * Returns the stored inner map itself rather than a copy. removeAllAdData empties that map,
     * while setAdData replaces it with a new one. Returns null when the type has not been seen
     * since the last removeAllAdData.
     */
    public Map<String, String> getAdDataForAdDataTypeKey(String adDataTypeKey) {
        synchronized (mAdDataLock) {
            return this.mAdData.get(adDataTypeKey);
        }
    }

    /**
     * Block-data ads go to reassembly first, outside mAdDataLock. The stored entry is a copy, so
     * later changes to the caller's map do not reach mAdData. updatedToAdData gets the caller's
     * map together with the previous stored one, so it can compare sequence numbers.
     */
    public void setAdData(Map<String, String> adData, String adDataTypeKey) {
        if (BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY.equals(adDataTypeKey)) {
            reassembleBlockDataWithAdData(adData);
        }

        synchronized (mAdDataLock) {
            // Read before the put so updatedToAdData can compare the new ad with the one it
            // replaces. Null for the first ad of this type.
            Map<String, String> prevAdData = this.mAdData.get(adDataTypeKey);

            this.mAdData.put(adDataTypeKey, new HashMap<>(adData));

            this.updatedToAdData(adData, prevAdData, adDataTypeKey);
        }
    }

    /**
     * Collects the chunks of one payload by identifier and joins them once as many distinct
     * indices as the chunk's count have arrived. A chunk with a new identifier throws away any
     * unfinished payload. Chunks that repeat the identifier of the last finished payload are
     * ignored, so rebroadcasts are not reassembled twice. Example: identifier "7" sent with count
     * "3" and indices 0, 1, 2 completes on the third chunk.
     */
    private void reassembleBlockDataWithAdData(Map<String, String> adData) {
        String indexString = adData.get(BC_BLOCK_DATA_INDEX_KEY);
        String countString = adData.get(BC_BLOCK_DATA_COUNT_KEY);
        String identifier = adData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
        String typeString = adData.get(BC_BLOCK_DATA_TYPE_KEY);
        String encoding = adData.get(BC_BLOCK_DATA_ENCODING_KEY);
        Map<String, String> lastBlockData = null;

        int index;
        int count;
        try {
            // A missing index or count reaches parseInt as null and throws NumberFormatException,
            // so that chunk is logged and dropped.
            index = Integer.parseInt(indexString);
            count = Integer.parseInt(countString);
        } catch (NumberFormatException e) {
            BCLog.Log.d(TAG, "block index/count: " + e.toString());
            return;
        }
        // Count must be positive and the index must be from 0 to count. Any other chunk is logged
        // and dropped.
        if (count <= 0 || index < 0 || index > count) {
            BCLog.Log.d(TAG, "block index " + index + " out of range for count " + count);
            return;
        }

        if (this.reassembledBlockData != null && this.reassembledBlockData.size() > 0) {
            lastBlockData = this.reassembledBlockData.get(this.reassembledBlockData.size() - 1);
        }

        // Only the most recently finished payload is checked. An identifier that finished earlier
        // and comes back after another payload is reassembled again.
        if (lastBlockData != null) {
            String lastIdentifier = lastBlockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
            if (lastIdentifier != null && lastIdentifier.equals(identifier)) {
                return;
            }
        }

        BCLog.Log.d(TAG, indexString + " of " + countString + " block(s) for data id " + identifier);

        // The first chunk of a payload, or the first chunk after a completion, starts a fresh
        // partial record that already holds that chunk.
        if (this.partialBlockData == null) {
            setPartialBlockData(makePartialBlockDataWithAdData(adData));
        } else {
            String blockIdentifier = (String) this.partialBlockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);

            // A different identifier, or no recorded one, replaces the unfinished payload, and its
            // chunks are lost.
            if (blockIdentifier == null || blockIdentifier.equals(identifier) == false) {
                setPartialBlockData(makePartialBlockDataWithAdData(adData));
            } else {
                @SuppressWarnings("unchecked")
                Map<String, String> indexedBlockData = (Map<String, String>) this.partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);
                if (indexedBlockData != null) {
                    // Same identifier: the chunk is stored under its index string. A repeated
                    // index overwrites the earlier chunk, so duplicates do not count toward
                    // completion.
                    indexedBlockData.put(indexString, adData.get(BC_BLOCK_DATA_KEY));
                }
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, String> indexedBlockData = (Map<String, String>) this.partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);
        if (indexedBlockData != null) {
            // Completion uses the count from the current chunk, not the one saved in the partial
            // record. A count of 1 completes on the chunk that started the record.
            if (indexedBlockData.size() >= count) {
                // Done!
                StringBuilder concatData = new StringBuilder();

                // The chunks are joined in TreeMap order, which sorts the index keys by their
                // numeric value. For example, the keys "0", "1", "2", "10" are joined as 0, 1, 2, 10.
                for (String key : indexedBlockData.keySet()) {
                    concatData.append(indexedBlockData.get(key));
                }

                BCLog.Log.d(TAG, "block data: " + concatData.toString() + ", id: " + identifier);

                Map<String, String> combined = new HashMap<>();
                combined.put(BC_BLOCK_DATA_KEY, concatData.toString());
                combined.put(BC_BLOCK_DATA_IDENTIFIER_KEY, identifier);
                combined.put(BC_BLOCK_DATA_TYPE_KEY, typeString);
                combined.put(BC_BLOCK_DATA_ENCODING_KEY, encoding);
                // Completion time in epoch milliseconds, stored as a decimal string.
                combined.put(BC_BLOCK_DATA_REASSEMBLED_AT_KEY, String.valueOf(new Date().getTime()));

                this.reassembledBlockData.add(combined);

                // Cleared so the next chunk starts a new record. The identifier check above keeps
                // late copies of this payload out.
                this.partialBlockData = null;
            }
        }
    }

    /**
     * Starts a fresh partial record from the first chunk seen for an identifier. The index map is
     * a TreeMap so that the joined payload follows numeric index order.
     */
    private Map<String, Object> makePartialBlockDataWithAdData(Map<String, String> adData) {
        Map<String, Object> partialBlockData = new HashMap<>();
        partialBlockData.put(BC_BLOCK_DATA_IDENTIFIER_KEY, adData.get(BC_BLOCK_DATA_IDENTIFIER_KEY));
        partialBlockData.put(BC_BLOCK_DATA_TYPE_KEY, adData.get(BC_BLOCK_DATA_TYPE_KEY));
        partialBlockData.put(BC_BLOCK_DATA_ENCODING_KEY, adData.get(BC_BLOCK_DATA_ENCODING_KEY));
        partialBlockData.put(BC_BLOCK_DATA_COUNT_KEY, adData.get(BC_BLOCK_DATA_COUNT_KEY));

        // Keys here are index strings that parseInt in reassembleBlockDataWithAdData has already
        // accepted, so the comparator's own parse succeeds for them.
        Map<String, String> indexedBlockData = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
            }
        });
        indexedBlockData.put(adData.get(BC_BLOCK_DATA_INDEX_KEY), adData.get(BC_BLOCK_DATA_KEY));

        partialBlockData.put(BC_INDEXED_BLOCK_DATA_KEY, indexedBlockData);

        return partialBlockData;
    }

    /**
     * Iterates over a snapshot copy of the list. Results keep completion order, oldest first.
     */
    public List<Map<String, String>> reassembledBlockDataWithDataType(BCBlockDataType desiredBlockDataType) {
        List<Map<String, String>> retrieved = new ArrayList<>();
        for (Map<String, String> blockData : new ArrayList<>(this.reassembledBlockData)) {
            String blockDataTypeString = blockData.get(BC_BLOCK_DATA_TYPE_KEY);

            if (isBlockDataTypeString(blockDataTypeString, desiredBlockDataType)) {
                retrieved.add(blockData);
            }
        }

        return retrieved;
    }

    /**
     * Scans the snapshot from the end, so it returns the newest payload of the wanted type, or
     * null when none matches.
     */
    public Map<String, String> lastReassembledBlockDataWithDataType(BCBlockDataType desiredBlockDataType) {
        Map<String, String> lastBlockData;

        List<Map<String, String>> tempArray = new ArrayList<>(this.reassembledBlockData);

        for (int i = tempArray.size() - 1; i >= 0; i--) {
            lastBlockData = tempArray.get(i);

            String blockDataTypeString = lastBlockData.get(BC_BLOCK_DATA_TYPE_KEY);

            if (isBlockDataTypeString(blockDataTypeString, desiredBlockDataType)) {
                return lastBlockData;
            }
        }

        return null;
    }

    /**
     * Matches the stored type string, read as a decimal number, against the enum's value. For
     * example, "15" matches BC_BLOCK_DATA_TEMP_IN_CELCIUS and "0" matches
     * BC_BLOCK_DATA_TYPE_CUSTOM. A missing or non-numeric type matches nothing.
     */
    private boolean isBlockDataTypeString(String blockDataTypeString, BCBlockDataType desiredBlockDataType) {
        if (blockDataTypeString == null) {
            return false;
        }
        try {
            return Integer.parseInt(blockDataTypeString) == desiredBlockDataType.getValue();
        } catch (NumberFormatException e) {
            BCLog.Log.d(TAG, "block data type: " + e.toString());
            return false;
        }
    }

    /**
     * Merges another beacon's ads type by type, copying each inner map. Types absent from
     * otherAdData are kept. updatedToAdData is not called, so verification state does not change.
     */
    public void copyAdData(Map<String, Map<String, String>> otherAdData) {
        synchronized (mAdDataLock) {
            for (String typeKey : otherAdData.keySet()) {
                Map<String, String> copiedDataForType = new HashMap<>(otherAdData.get(typeKey));
                this.mAdData.put(typeKey, copiedDataForType);
            }
        }
    }

    /**
     * Case-insensitive test. New-born ads are not in this set, so they never take part in
     * verification.
     */
    public boolean isValteNorAdDataTypeKey(String adDataTypeKey) {
        return (BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY.equalsIgnoreCase(adDataTypeKey) ||
                BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY.equalsIgnoreCase(adDataTypeKey) ||
                BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY.equalsIgnoreCase(adDataTypeKey));
    }

    /**
     * Updates the spoofing verification state after a ValteNor iBeacon, secure or sphynx ad has
     * replaced the previous ad of the same type. Callers hold mAdDataLock, because setAdData calls
     * this inside that lock.
     */
    public void updatedToAdData(Map<String, String> newAdData, Map<String, String> oldAdData, String adDataTypeKey) {
        if (isValteNorAdDataTypeKey(adDataTypeKey)) {
            Integer previousSequenceNumber = null;

            // The previous sequence number stays null for the first ad of this type, or when the
            // stored value is not an integer. That skips the rolling-sequence comparisons below.
            if (oldAdData != null && oldAdData.get(BC_AD_DATA_SEQUENCE_NUMBER_KEY) != null) {
                try {
                    previousSequenceNumber = Integer.parseInt(oldAdData.get(BC_AD_DATA_SEQUENCE_NUMBER_KEY));
                } catch (NumberFormatException e) {
                    BCLog.Log.d(TAG, "position 3:" + e.toString());
                }
            }

            // Once an attack has been detected, the verification status is left unchanged.
            if (getVerificationStatus() != BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK) {

                // A null new ad resets the change time stamp, so the next secure ad starts the
                // stall timer afresh.
                if (newAdData == null) {
                    setSequenceNumberChangedAt(null);
                } else {
                    String valtenorAdDataTypeKey = newAdData.get(BC_VALTENOR_AD_DATA_TYPE_KEY);

                    // A ValteNor ad that carries no ad-type field is flagged as an attack straight
                    // away.
                    if (valtenorAdDataTypeKey == null) {
                        setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                        setVerifiedAt(null);
                    } else {
                        Integer valtenorAdDataTypeKeyInteger = null;

                        try {
                            valtenorAdDataTypeKeyInteger = Integer.parseInt(valtenorAdDataTypeKey);
                        } catch (NumberFormatException e) {
                            BCLog.Log.d(TAG, "position 4:" + e.toString());
                        }

                        // Type codes that do not parse become UNKNOWN, which matches neither
                        // branch below and leaves the status as it is.
                        BCBeaconAdType adType = valtenorAdDataTypeKeyInteger != null ?
                                BeaconUtils.adTypeFromCode(valtenorAdDataTypeKeyInteger.intValue()) :
                                BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;

                        // Any of these iBeacon ads verifies a beacon that is not yet verified. It
                        // never changes a beacon already verified another way.
                        if (adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2 ||
                                adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3 ||
                                adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4) {
                            if (getVerificationStatus() == BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                                setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD);
                                setVerifiedAt(new Date());
                            }
                        } else if (adType == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1 || adType == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2) {
                            String rollingSequenceString = newAdData.get(BC_AD_DATA_SEQUENCE_NUMBER_KEY);
                            Integer rollingSequence = null;

                            if (rollingSequenceString != null) {
                                try {
                                    rollingSequence = Integer.parseInt(rollingSequenceString);
                                } catch (NumberFormatException e) {
                                    BCLog.Log.d(TAG, "position 6:" + e.toString());
                                }
                            }

                            // A secure ad without an integer rolling sequence number is treated as
                            // an attack.
                            if (rollingSequence == null) {
                                setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                                setVerifiedAt(null);
                            } else {
                                // Starts the stall timer at the first secure ad that carries a
                                // sequence number.
                                if (getSequenceNumberChangedAt() == null) {
                                    setSequenceNumberChangedAt(new Date());
                                }

                                // The first secure ad only verifies the beacon. Sequence
                                // comparisons start with the next secure ad, and only when the
                                // stored previous ad had a sequence number.
                                if (getVerificationStatus() == BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                                    setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD);
                                    setVerifiedAt(new Date());
                                } else if (previousSequenceNumber != null) {
                                    // Function of time check
                                    if (rollingSequence.intValue() == previousSequenceNumber.intValue()) {
                                        // Same number as before: an attack only once it has stayed
                                        // unchanged for more than 61000 ms since
                                        // getSequenceNumberChangedAt. Earlier repeats are allowed.
                                        Date now = new Date();
                                        if (now.getTime() - getSequenceNumberChangedAt().getTime() > BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS) {
                                            setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                                            setVerifiedAt(null);
                                        }
                                    } else if (rollingSequence.intValue() > previousSequenceNumber.intValue()) {
                                        // Forward step: the jump divided by Short.MAX_VALUE
                                        // (32767) must not exceed 0.001. Example: 100 after 90
                                        // gives 10/32767 ≈ 0.0003, which is accepted. 100 after 50
                                        // gives 50/32767 ≈ 0.0015, which is an attack. Jumps of up
                                        // to 32 pass.
                                        setSequenceNumberChangedAt(new Date());
                                        float percentDifference = ((float) (rollingSequence.intValue() - previousSequenceNumber.intValue())) / Short.MAX_VALUE;
                                        if (percentDifference > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) {
                                            setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                                            setVerifiedAt(null);
                                        }
                                    } else {
                                        // A backward step counts as a wrap past Short.MAX_VALUE,
                                        // and 1 minus the drop divided by 32767 must not exceed
                                        // 0.001. Example: 5 after 32765 gives 1 − 32760/32767 ≈
                                        // 0.0002, which is accepted. 90 after 100 gives about
                                        // 0.9997, which is an attack.
                                        setSequenceNumberChangedAt(new Date());
                                        float percentDifference = 1.0f - ((float) (previousSequenceNumber.intValue() - rollingSequence.intValue())) / Short.MAX_VALUE;
                                        if (percentDifference > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) {
                                            setVerificationStatus(BCBeacon.BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                                            setVerifiedAt(null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each frame check is true once an ad of that type has been stored, and stays true until
     * removeAllAdData.
     */
    public boolean hasDiscoveredEddystoneURLFrame() {
        return this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY) != null;
    }

    public boolean hasDiscoveredEddystoneUIDFrame() {
        return this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY) != null;
    }

    public boolean hasDiscoveredEddystoneTelemetryFrame() {
        return this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY) != null;
    }

    /**
     * True for either kind of iBeacon ad; isAppleIBeacon narrows this to the Apple type.
     */
    public boolean isIBeacon() {
        return this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_APPLE_IBEACON_KEY) != null ||
                this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY) != null;
    }

    public boolean isAppleIBeacon() {
        return this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_APPLE_IBEACON_KEY) != null;
    }

    public boolean isSecure() {
        return this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY) != null;
    }

    public boolean isNewBorn() {
        return this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY) != null;
    }

    /**
     * Telemetry frames alone do not make the beacon count as Eddystone.
     */
    public boolean isEddystone() {
        return this.hasDiscoveredEddystoneUIDFrame() || this.hasDiscoveredEddystoneURLFrame();
    }

    public boolean isEddystoneUID() {
        return this.hasDiscoveredEddystoneUIDFrame();
    }

    public boolean isEddystoneURL() {
        return this.hasDiscoveredEddystoneURLFrame();
    }

    /**
     * True when an ad of any of the five ValteNor types has been stored, including block-data and
     * sphynx ads, which the ValteNor getters do not read.
     */
    public boolean isBlueCat() {
        return this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY) != null ||
                this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY) != null ||
                this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY) != null ||
                this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY) != null ||
                this.getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY) != null;
    }

    /**
     * Only the ValteNor ad types are searched for the name.
     */
    public String getLocalName() {
        return this.getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_LOCAL_NAME_KEY);
    }

    /**
     * Picks the ad with the largest timestamp among the listed types and returns its value for
     * key, even when that ad lacks the key and an older ad has it. On a tie, the type listed first
     * wins. Ads with a missing or non-long timestamp are skipped, because Long.valueOf throws
     * NumberFormatException for them. Example: an iBeacon ad at 1000 and a secure ad at 2000 give
     * the secure ad's value.
     */
    public String getStringFromLatestAdDataForKey(String key, List<String> adDataTypeKeys) {
        synchronized (mAdDataLock) {
            long latestTimeMillis = Long.MIN_VALUE;
            Map<String, String> latestAdData = null;

            for (String adDataTypeKey : adDataTypeKeys) {
                Map<String, String> adData = this.getAdDataForAdDataTypeKey(adDataTypeKey);

                if (adData != null) {
                    String timeMillisString = adData.get(BC_AD_DATA_TIMESTAMP_KEY);

                    try {
                        long timeMillisCandidate = Long.valueOf(timeMillisString);

                        // The null check lets the first parseable ad win even when its timestamp
                        // is Long.MIN_VALUE.
                        if (latestAdData == null || timeMillisCandidate > latestTimeMillis) {
                            latestTimeMillis = timeMillisCandidate;
                            latestAdData = adData;
                        }
                    } catch (NumberFormatException e) {
                        BCLog.Log.e(TAG, "timestamp is not a long value.");
                    }
                }
            }

            return latestAdData != null ? latestAdData.get(key) : null;
        }
    }

    /**
     * A missing value reaches Integer.valueOf as null and throws NumberFormatException, so an
     * absent value and non-numeric text both return null after a log line. The ValteNor and
     * iBeacon versions below behave the same way.
     */
    public Integer getIntegerFromLatestAdDataForKey(String key, List<String> adDataTypeKeys) {
        Integer adValue = null;

        try {
            adValue = Integer.valueOf(this.getStringFromLatestAdDataForKey(key, adDataTypeKeys));
        } catch (NumberFormatException e) {
            BCLog.Log.e(TAG, "position 1:" + e.toString());
        }

        return adValue;
    }

    public String getStringFromLatestValteNorAdDataForKey(String key) {
        return this.getStringFromLatestAdDataForKey(key, valtenorAdDataTypeKeys);
    }

    public Integer getIntegerFromLatestValteNorAdDataForKey(String key) {
        Integer adValue = null;

        try {
            adValue = Integer.valueOf(this.getStringFromLatestValteNorAdDataForKey(key));
        } catch (NumberFormatException e) {
            BCLog.Log.e(TAG, "position 5:" + e.toString());
        }

        return adValue;
    }

    /**
     * Searches only the ValteNor and Apple iBeacon ad types.
     */
    public String getStringFromLatestIBeaconAdDataForKey(String key) {
        return this.getStringFromLatestAdDataForKey(key, ibeaconAdDataTypeKeys);
    }

    public Integer getIntegerFromLatestIBeaconAdDataForKey(String key) {
        Integer adValue = null;

        try {
            adValue = Integer.valueOf(this.getStringFromLatestIBeaconAdDataForKey(key));
        } catch (NumberFormatException e) {
            BCLog.Log.e(TAG, "position 2:" + e.toString());
        }

        return adValue;
    }

    /**
     * Returns unknown when no ValteNor ad type has been advertised or when its value is not an
     * integer.
     */
    public BCBeaconAdType getAdDataTypeFromValteNorAdData() {
        Integer adDataTypeValue = getIntegerFromLatestValteNorAdDataForKey(BC_VALTENOR_AD_DATA_TYPE_KEY);
        return adDataTypeValue != null ? BeaconUtils.adTypeFromCode(adDataTypeValue.intValue()) : BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
    }

    /**
     * Each flag is a single bit, so one capability word can hold several: combine them with OR and
     * test them with AND on getValue(). For example, 0x05 holds TRIPLE_KEY and IBEACON_MODE.
     * REQUEST_SUPPORTED is 0x100000, so bits 0x10000 through 0x80000 have no flag here.
     */
    public enum BCFeatureFlags {
        TRIPLE_KEY(0x01),
        SECURE_MODE(0x02),
        IBEACON_MODE(0x04),
        IBEACON_PLUS_SECURE_MODE(0x08),
        UID_MODE(0x10),
        URL_MODE(0x20),
        NEWBORN_MODE(0x40),
        TARGET_SPEED_CHANGEABLE(0x80),
        SETTINGS_UPDATE_BLE_FUTURE(0x100),
        STATUS_SUPPORTED(0x200),
        SETTINGS_UPDATE_BLE_LEGACY(0x400),
        SETTINGS_UPDATE_BLE_UNENCRYPTED(0x800),
        SETTINGS_UPDATE_BLE_AES128CMAC(0x1000),
        FIRMWARE_UPDATE_BLE_LEGACY(0x2000),
        FIRMWARE_UPDATE_BLE_UNENCRYPTED(0x4000),
        FIRMWARE_UPDATE_BLE_AES128CMAC(0x8000),
        REQUEST_SUPPORTED(0x100000);

        private int mValue;

        BCFeatureFlags(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Version thresholds that the firmware gates order with TextUtils2.compareVersions. The code
     * in this class uses 0.0.2, 0.1.1, 0.2.0 and 0.3.0.
     */
    public static final String BC_FIRMWARE_VERSION_002 = "0.0.2";
    public static final String BC_FIRMWARE_VERSION_010 = "0.1.0";
    public static final String BC_FIRMWARE_VERSION_011 = "0.1.1";
    public static final String BC_FIRMWARE_VERSION_020 = "0.2.0";
    public static final String BC_FIRMWARE_VERSION_030 = "0.3.0";
    public static final String BC_FIRMWARE_VERSION_031 = "0.3.1";
    public static final String BC_FIRMWARE_VERSION_040 = "0.4.0";
    public static final String BC_FIRMWARE_VERSION_041 = "0.4.1";
    public static final String BC_FIRMWARE_VERSION_050 = "0.5.0";
    public static final String BC_FIRMWARE_VERSION_051 = "0.5.1";
    public static final String BC_FIRMWARE_VERSION_052 = "0.5.2";
    public static final String BC_FIRMWARE_VERSION_053 = "0.5.3";
    public static final String BC_FIRMWARE_VERSION_060 = "0.6.0";
    /**
     * Longest time in milliseconds that a secure ad may repeat its rolling sequence number before
     * updatedToAdData flags an attack.
     */
    public static final int BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS = 61000;
    /**
     * Largest allowed sequence step as a fraction of Short.MAX_VALUE. 0.001 of 32767 is about
     * 32.8, so a forward step of 32 passes and a step of 33 fails.
     */
    public static final float BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY = 0.001f;
    public static final String BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY = "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY = "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY = "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY";
    public static final String BC_AD_DATA_TYPE_APPLE_IBEACON_KEY = "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY = "BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY = "BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY";
    public static final String BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY = "BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY";
    public static final String BC_AD_DATA_PROXIMITY_UUID_STRING_KEY = "BC_AD_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_UID_STRING_KEY = "BC_AD_DATA_EDDYSTONE_UID_STRING_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY = "BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_URL_STRING_KEY = "BC_AD_DATA_EDDYSTONE_URL_STRING_KEY";
    public static final String BC_AD_DATA_MAJOR_KEY = "BC_AD_DATA_MAJOR_KEY";
    public static final String BC_AD_DATA_MINOR_KEY = "BC_AD_DATA_MINOR_KEY";
    public static final String BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY = "BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY";
    public static final String BC_AD_DATA_BATTERY_LEVEL_KEY = "BC_AD_DATA_BATTERY_LEVEL_KEY";
    public static final String BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
    /**
     * The stored key text ends in "_TIMESTAMP_NAME_KEY", which differs from the constant's name.
     * Ad maps must use this constant, or the newest-ad search will not find their timestamps.
     */
    public static final String BC_AD_DATA_TIMESTAMP_KEY = "BC_AD_DATA_TIMESTAMP_NAME_KEY";
    public static final String BC_AD_DATA_FIRMWARE_VERSION_KEY = "BC_AD_DATA_FIRMWARE_VERSION_KEY";
    public static final String BC_AD_DATA_VERSION_KEY = "BC_AD_DATA_VERSION_KEY";
    public static final String BC_AD_DATA_LOCAL_NAME_KEY = "BC_AD_DATA_LOCAL_NAME_KEY";
    public static final String BC_AD_DATA_SEQUENCE_NUMBER_KEY = "BC_AD_DATA_SEQUENCE_NUMBER_KEY";
    public static final String BC_AD_DATA_BEACON_MODE_ID_KEY = "BC_AD_DATA_BEACON_MODE_ID_KEY";
    public static final String BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY";
    public static final String BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";
    public static final String BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY = "BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY";
    public static final String BC_AD_DATA_FIRST_DISCOVERED_AT_KEY = "BC_AD_DATA_FIRST_DISCOVERED_AT_KEY";
    public static final String BC_AD_DATA_AD_COUNT_KEY = "BC_AD_DATA_AD_COUNT_KEY";
    public static final String BC_AD_DATA_DISCOVERED_COUNT_KEY = "BC_AD_DATA_DISCOVERED_COUNT_KEY";
    public static final String BC_AD_DATA_UPTIME_KEY = "BC_AD_DATA_UPTIME_KEY";
    public static final String BC_AD_DATA_TEMP_KEY = "BC_AD_DATA_TEMP_KEY";
    public static final String BC_AD_DATA_ENCRYPTED_STATUS_KEY = "BC_AD_DATA_ENCRYPTED_STATUS_KEY";
    public static final String BC_AD_DATA_TX_POWER_LEVEL_KEY = "BC_AD_DATA_TX_POWER_LEVEL_KEY";
    public static final String BC_AD_DATA_MODEL_NUMBER_KEY = "BC_AD_DATA_MODEL_NUMBER_KEY";
    /**
     * Field in a ValteNor ad that holds its numeric ad-type code. updatedToAdData and
     * getAdDataTypeFromValteNorAdData read it.
     */
    public static final String BC_VALTENOR_AD_DATA_TYPE_KEY = "BC_VALTENOR_AD_DATA_TYPE_KEY";
    /**
     * Key under which a partial record keeps its TreeMap of index to chunk.
     */
    public static final String BC_INDEXED_BLOCK_DATA_KEY = "BC_INDEXED_BLOCK_DATA_KEY";
    public static final String BC_AD_DATA_TYPE_KEY = "BC_AD_DATA_TYPE_KEY";
    public static final String BC_BLOCK_DATA_KEY = "BC_BLOCK_DATA_KEY";
    public static final String BC_BLOCK_DATA_LENGTH_KEY = "BC_BLOCK_DATA_LENGTH_KEY";
    public static final String BC_BLOCK_DATA_INDEX_KEY = "BC_BLOCK_DATA_INDEX_KEY";
    public static final String BC_BLOCK_DATA_COUNT_KEY = "BC_BLOCK_DATA_COUNT_KEY";
    public static final String BC_BLOCK_DATA_IDENTIFIER_KEY = "BC_BLOCK_DATA_IDENTIFIER_KEY";
    public static final String BC_BLOCK_DATA_TYPE_KEY = "BC_BLOCK_DATA_TYPE_KEY";
    public static final String BC_BLOCK_DATA_ENCODING_KEY = "BC_BLOCK_DATA_ENCODING_KEY";
    public static final String BC_BLOCK_DATA_REASSEMBLED_AT_KEY = "BC_BLOCK_DATA_REASSEMBLED_AT_KEY";

    /**
     * Each security type pairs a display name with a one-byte code from 0 to 4.
     */
    public enum BCBeaconSecurityType {
        NONE("BCBeaconSecurityTypeNone", (byte) 0),
        TWO_KEY("BCBeaconSecurityTypeTwoKey", (byte) 1),
        PASSCODE("BCBeaconSecurityTypePasscode", (byte) 2),
        TRIPLE_KEY("BCBeaconSecurityTypeTripleKey", (byte) 3),
        LEGACY("BCBeaconSecurityTypeLegacy", (byte) 4);

        private String mDisplayName;
        private byte mValue;

        BCBeaconSecurityType(String displayName, byte value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public byte getValue() {
            return mValue;
        }
    }

    public enum BCBeaconIdentifierType {
        UNKNONW,
        SERIAL_NUMBER,
        BLUETOOTH_ADDRESS,
        BEACON_ID,
        IBEACON_KEY,
        EDDYSTONE_UID
    }

    public enum BCBeaconEndpoint {
        BC_BEACON_ENDPOINT_USB_HOST(0x00);

        private int mValue;

        BCBeaconEndpoint(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Numeric codes for how a block payload is encoded. Reassembly copies the encoding string
     * through without reading it.
     */
    public enum BCBlockDataEncoding {
        BC_BLOCK_DATA_ENCODING_NONE(0),
        BC_BLOCK_DATA_ENCODING_UTF8(1),
        BC_BLOCK_DATA_ENCODING_JSON(2);

        private int mValue;

        BCBlockDataEncoding(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Type codes that isBlockDataTypeString matches against a block's type string.
     */
    public enum BCBlockDataType {
        BC_BLOCK_DATA_TYPE_CUSTOM(0),
        BC_BLOCK_DATA_TEMP_IN_CELCIUS(15);

        private int mValue;

        BCBlockDataType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    } // if == 0x0F, temperature in Celsius. Else, custom.

    /**
     * Three states: NOT_DETERMINED (0) until enough is known, then NOT_AVAILABLE (1) or AVAILABLE
     * (2).
     */
    public enum BCAvailabilityStatus {
        BC_AVAILABILITY_STATUS_NOT_DETERMINED("Not determined", 0),
        BC_AVAILABILITY_STATUS_NOT_AVAILABLE("Not available", 1),
        BC_AVAILABILITY_STATUS_AVAILABLE("Available", 2);

        private String mDisplayName;
        private int mValue;

        BCAvailabilityStatus(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Each ad type pairs a display name with a numeric code. The codes do not follow the name
     * order: SECURE_1 is 4 and IBEACON_4 is 5. updatedToAdData treats IBEACON_2, IBEACON_3 and
     * IBEACON_4 as iBeacon ads, and SECURE_1 and SECURE_2 as secure ads.
     */
    public enum BCBeaconAdType {
        BC_BEACON_AD_TYPE_UNKNOWN("Unknown", 0),
        BC_BEACON_AD_TYPE_SPHYNX_1("Sphynx 1", 1),
        BC_BEACON_AD_TYPE_IBEACON_2("iBeacon 2", 2),
        BC_BEACON_AD_TYPE_IBEACON_3("iBeacon 3", 3),
        BC_BEACON_AD_TYPE_SECURE_1("Secure 1", 4),
        BC_BEACON_AD_TYPE_IBEACON_4("iBeacon 4", 5),
        BC_BEACON_AD_TYPE_SECURE_2("Secure 2", 6),
        BC_BEACON_AD_TYPE_DATA_1("Data 1", 7),
        BC_BEACON_AD_TYPE_DATA_2("Data 2", 8),
        BC_BEACON_AD_TYPE_ENCRYPED_STATUS("EncrpyedStatus", 9);

        private String mDisplayName;
        private int mValue;

        BCBeaconAdType(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }


}
