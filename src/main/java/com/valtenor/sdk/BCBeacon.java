package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.Date;
import java.util.Map;

/**
 * The BCBeacon object represents a logical model for a ValteNor Beacon device.
 * These objects can be fetched from the ValteNor API, and updated.
 */

public interface BCBeacon extends Parcelable {
    /**
     * Key names for entries in a settings update; each value is the same as its constant's name.
     */
    String BC_SETTINGS_UPDATE_CURRENT_PASSCODE_KEY = "BC_SETTINGS_UPDATE_CURRENT_PASSCODE_KEY";
    String BC_SETTINGS_UPDATE_NEW_PASSCODE_KEY = "BC_SETTINGS_UPDATE_NEW_PASSCODE_KEY";
    String BC_SETTINGS_UPDATE_PRIVACY_DURATION_KEY = "BC_SETTINGS_UPDATE_PRIVACY_DURATION_KEY";
    String BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY";
    String BC_SETTINGS_UPDATE_LOUDNESS_LEVEL_KEY = "BC_SETTINGS_UPDATE_LOUDNESS_LEVEL_KEY";
    String BC_SETTINGS_UPDATE_MAJOR_KEY = "BC_SETTINGS_UPDATE_MAJOR_KEY";
    String BC_SETTINGS_UPDATE_MINOR_KEY = "BC_SETTINGS_UPDATE_MINOR_KEY";
    String BC_SETTINGS_UPDATE_PROXIMITY_UUID_STRING_KEY = "BC_SETTINGS_UPDATE_PROXIMITY_UUID_STRING_KEY";
    String BC_SETTINGS_UPDATE_REGION_ID_KEY = "BC_SETTINGS_UPDATE_REGION_ID_KEY";
    String BC_SETTINGS_UPDATE_VERSION_KEY = "BC_SETTINGS_UPDATE_VERSION_KEY";
    String BC_SETTINGS_UPDATE_EDDYSTONE_NAMESPACE_ID_KEY = "BC_SETTINGS_UPDATE_EDDYSTONE_NAMESPACE_ID_KEY";
    String BC_SETTINGS_UPDATE_EDDYSTONE_INSTANCE_ID_KEY = "BC_SETTINGS_UPDATE_EDDYSTONE_INSTANCE_ID_KEY";
    String BC_SETTINGS_UPDATE_EDDYSTONE_URL_KEY = "BC_SETTINGS_UPDATE_EDDYSTONE_URL_KEY";
    String BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY = "BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY";
    String BC_SETTINGS_UPDATE_LOCAL_NAME_SHORT_KEY = "BC_SETTINGS_UPDATE_LOCAL_NAME_SHORT_KEY";
    String BC_SETTINGS_UPDATE_MEASURED_POWER_KEY = "BC_SETTINGS_UPDATE_MEASURED_POWER_KEY";
    String BC_SETTINGS_UPDATE_BLUETOOTH_ADDRESS_KEY = "BC_SETTINGS_UPDATE_BLUETOOTH_ADDRESS_KEY";
    String BC_SETTINGS_UPDATE_AUTH_KEY_KEY = "BC_SETTINGS_UPDATE_AUTH_KEY_KEY";
    String BC_SETTINGS_UPDATE_SECURITY_TYPE_KEY = "BC_SETTINGS_UPDATE_SECURITY_TYPE_KEY";

    /**
     * The name associated with this beacon
     *
     * @return The Name as a String
     */
    String getName();


    /**
     * The unique identifier for this beacon.
     *
     * @return The BeaconID as a String
     */
    String getBeaconID();


    /**
     *  The major value of this beacon.
     *
     * @return The Major as an Integer
     *
     */
    Integer getMajor();


    /**
     *  The minor value of this beacon.
     *
     * @return The Minor as an Integer
     *
     */
    Integer getMinor();


    /**
     *  The string representing the proximity UUID of this beacon.
     *
     * @return The ProximityUUIDString as a String
     *
     */
    String getProximityUUIDString();


    /**
     *  The measured power of this beacon at a distance of one meter.
     *
     * @return The MeasuredPowerAt1Meter as an Integer in decibels
     *
     */
    Integer getMeasuredPowerAt1Meter();


    /**
     * Battery level as read from ValteNor advertisement data, separate from the last known battery
     * level below.
     */
    Integer getBatteryLevelFromBCAdData();

    Double getAccuracy();

    void setAccuracy(Double accuracy);

    /**
     *  The Bluetooth address of this beacon.
     *
     * @return The Bluetooth Address as a String
     *
     */
    String getBluetoothAddress();


    /**
     *  The last known battery level of this beacon.
     *
     * @return The LastKnownBatteryLevel as an Integer
     *
     */
    Integer getLastKnownBatteryLevel();


    /**
     * Stores a battery level reading on this beacon; the getter returns it.
     */
    void setLastKnownBatteryLevel(Integer lastKnownBatteryLevel);


    /**
     *  The id of the Valtenor site associated with this beacon.
     *
     * @return The SiteID as a String
     *
     */
    String getSiteID();

    String getSiteName();


    /**
     *  The id of the Valtenor team associated with this beacon.
     *
     * @return The TeamID as a String
     *
     */
    String getTeamID();


    /**
     *  The firmware version associated with this beacon.
     *
     * @return The FirmwareVersion as a String
     *
     */
    String getFirmwareVersion();


    /**
     *  The hardware serial number associated with this beacon.
     *
     * @return The SerialNumber as a String
     *
     */
    String getSerialNumber();


    /**
     *  The hardware model number associated with this beacon.
     *
     * @return The ModelNumber as a String
     *
     */
    String getModelNumber();


    /**
     *  Categories associated with this beacon.
     *
     * @return An array of Category Objects
     *
     */
    BCCategory[] getCategories();
    /**
     * Replaces the categories of this beacon.
     */
    void setCategories(BCCategory categories[]);


    /**
     * Custom Values associated with this beacon.
     *
     * @return An array of CustomValue Objects

     */
    BCCustomValue[] getCustomValues();
    void setCustomValues(BCCustomValue customValues[]);


    /**
     * The identifier of this beacon in the cache.
     *
     * @return The CacheIdentifer as a String

     */
    String getCacheIdentifier();


    /**
     * The sync status of this beacon.
     *
     * @return The sync status

     */
    BCSyncStatus getSyncStatus();


    /**
     * The verification status of this beacon.
     *
     * @return The verification status

     */
    BCVerificationStatus getVerificationStatus();


    /**
     * The timestamp of when Beacon was synced.
     *
     * @return A date representing when the beacon was synced

     */
    Date getSyncedAt();


    /**
     * The timestamp of when Beacon cached.
     *
     * @return A date representing when it was cached

     */
    Date getCachedAt();


    /**
     * The timestamp of when Beacon verified.
     *
     * @return A date representing when the beacon was verified

     */
    Date getVerifiedAt();

      /**
       * The mode the beacon is working in.
       */
      BCBeaconMode getBeaconMode();

    void setBeaconMode(BCBeaconMode beaconMode);

    /**
     * Returns the pending version on the beacon
     *
     * @return The Version as a string
     */
    String getPendingVersion();

    /**
     * Returns the version number on the beacon
     *
     * @return The Version as a string
     */
    String getVersion();


    /**
     * Returns the privacy duration on the beacon
     *
     * @return The Privacy Duration as an Integer
     */
    Integer getPrivacyDuration();

    /**
     * Returns the beacon loudness information
     *
     * @return The Beacon Loudness Object
     */
    BCBeaconLoudness getBeaconLoudness();


    /**
     * Gets the target speed of this beacon.
     *
     * @return The Target Speed Object

     */
    BCTargetSpeed getTargetSpeed();


    /**
     * The location of this beacon.
     *
     * @return The BCMapPoint Object
     */
    BCMapPoint getMapPoint();

    /**
     * Retrieves the latest information for this beacon.
     *
     * @param beaconCallback This is the callback that receives the result of the request.

     */
    void getLatestBeacon(BCBeaconCallback beaconCallback);


    /**
     * Beacons may contain message that is used to display on the device
     *
     * @return The Message in the beacon
     *
     */
    String getMessage();


    /**
     * Refreshes the information of this beacon.
     *
     * @param beaconCallback This is the callback that receives the result of the request.

     */
    void refreshBeacon(BCBeaconCallback beaconCallback);


    /**
     * Determines if the beacon has been discovered or not.
     *
     * @return The discovered boolean

     */
    boolean isDiscovered();


    /**
     * Determines whether this beacon is new born.
     *
     * @return Whether this beacon is new born
     */
    boolean isNewBorn();


    /**
     * Determine whether this beacon is secure
     *
     * @return Whether this beacon is secure
     *
     */
    boolean isSecure();


    /**
     * Sets the beacon region of this beacon
     *
     * @param beaconRegion The beacon region
     *
     */
    void setBeaconRegion(BCBeaconRegion beaconRegion);


    /**
     * Set the privacy duration of this beacon.
     *
     * @param privacyDuration The privacy duration
     *
     */
    void setPrivacyDuration(Integer privacyDuration);


    /**
     * Set the target speed of this beacon.
     *
     * @param targetSpeed The target speed
     *
     */
    void setTargetSpeed(BCTargetSpeed targetSpeed);


    /**
     * Set the loudness of this beacon.
     *
     * @param beaconLoudness The loudness
     *
     */
    void setBeaconLoudness(BCBeaconLoudness beaconLoudness);


    /**
     * Set the name of this beacon
     *
     * @param name The name
     *
     */
    void setName(String name);

    /**
     * Set the major number of this Beacon
     *
     * @param major The major number
     *
     */
    void setMajor(Integer major);


    /**
     * Set the minor number of this Beacon
     *
     * @param minor The minor number
     *
     */
    void setMinor(Integer minor);


    /**
     * Set the proximity UUID of this as a String
     *
     * @param proximityUUIDString The proximity UUID
     *
     */
    void setProximityUUIDString(String proximityUUIDString);


    /**
     * Set Measured Power 1 meter away from the beacon in Decibels
     *
     * @param measuredPowerAt1Meter The measured power
     *
     */
    void setMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter);


    /**
     * Sets the received signal strength of this beacon.
     *
     * @param rssi The signal strength
     *
     */
    void setRSSI(Integer rssi);


    /**
     * Estimated proximity band for this beacon.
     */
    BCProximity getProximity();

    void setProximity(BCProximity bcProximity);

    /**
     * Moves the beacon into another team and site; the outcome arrives on the callback.
     */
    void moveBeaconToTeam(BCTeam team, BCSite site, boolean isDeep, BCBeaconCallback bcBeaconCallback);

    /**
     * Sends the given beacon's settings as an update; the result arrives on the callback.
     */
    void updateBeacon(BCBeacon beacon, BCBeaconCallback bcBeaconCallbackm);

    boolean isIBeacon();

    boolean isBlueCat();

    BCBatteryStatus getBatteryStatus();

    void setBatteryStatus(BCBatteryStatus batteryStatus);

    String getLocalName();

    BCEddystone getEddystone();


    void setEddystone(BCEddystone eddystone);

    boolean hasDiscoveredEddystoneURLFrame();

    boolean hasDiscoveredEddystoneTelemetryFrame();

    boolean hasDiscoveredEddystoneUIDFrame();

    /**
     * Requests information about all Beacon regions on the server
     *
     * @param callback This is the callback that receives the response to getBeaconRegionsInTeamFromApi.
     *
     */
    void getBeaconRegionsInTeamFromApi(BCBeaconCallback callback);

    /**
     * Requests all beacon modes
     *
     * @param callback This is the callback that receives the response to getBeaconModesFromApi.
     * @param optionalQueryParams key/value pairs set by the caller to augment the search request.
     *
     */
    void getBeaconModesFromApi(BCBeaconCallback callback, Map<String, String> optionalQueryParams);

    /**
     * Requests all possible beacon loudness settings
     *
     * @param callback This is the callback that receives the response to getBeaconLoudnessesFromApi.
     * @param optionalQueryParams key/value pairs set by the caller to augment the search request.
     *
     */
    void getBeaconLoudnessesFromApi(BCBeaconCallback callback, Map<String, String> optionalQueryParams);

    /**
     * Requests the beacon version on the beacon object
     *
     * @param version This current version of the beacon
     * @param callback This is the callback that receives the response to getBeaconVersion.
     *
     */
    void getBeaconVersion(Integer version, BCBeaconCallback callback);

    /**
     * Requests all possible beacon target speed settings
     *
     * @param callback This is the callback that receives the response to getBeaconTargetSpeedsFromApi.
     * @param optionalQueryParams key/value pairs set by the caller to augment the search request.
     *
     */
    void getBeaconTargetSpeedsFromApi(BCBeaconCallback callback, Map<String, String> optionalQueryParams);

    /**
     * Requests the latest version information on the beacon
     *
     * @param callback This is the callback that receives the response to getLatestBeaconVersion.
     *
     */
    void getLatestBeaconVersion(BCBeaconCallback callback);

    /**
     * Whether the device is inside or outside the beacon's region; each state carries a fixed
     * number and a name.
     */
    enum BCBeaconState {
        BC_BEACON_STATE_UNKNOWN(0,"BCBeaconStateUnknown"),
        BC_BEACON_STATE_INSIDE(1,"BCBeaconStateInside"),
        BC_BEACON_STATE_OUTSIDE(2,"BCBeaconStateOutside");

        private int mValue;
        private String mName;

        BCBeaconState(int value,String name) {
            mValue = value;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * How far the beacon is synced with the server. The numbers 0 to 5 follow declaration order,
     * so a new constant must keep that numbering if values are stored or compared.
     */
    enum BCSyncStatus {
        BC_SYNC_STATUS_NOT_SYNCED("Not synced",0),
        BC_SYNC_STATUS_UNAUTHORIZED("Unauthorized",1),
        BC_SYNC_STATUS_ACCESS_SYNCED("Access Synced",2),
        BC_SYNC_STATUS_SYNCED("Synced",3),
        BC_SYNC_STATUS_RESTORED("Restored",4),
        BC_SYNC_STATUS_EXPIRED("Expired",5);

        private String mDisplayName;
        private int mValue;

        BCSyncStatus(String displayName, int value) {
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
     * How the beacon's identity was checked, with fixed numbers 0 to 3 in declaration order.
     */
    enum BCVerificationStatus {
        BC_VERIFICATION_STATUS_NOT_VERIFIED("Not verified",0),
        BC_VERIFICATION_STATUS_DETECTED_ATTACK("Detected attack",1),
        BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD("Verified via valtenor iBeacon ad",2),
        BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD("Verified via valtenor secure ad",3);

        private String mDisplayName;
        private int mValue;

        BCVerificationStatus(String displayName, int value) {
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
     * Distance bands from nearest to unknown, each with a full and an abbreviated name; value 3 is
     * unknown, not farther than far.
     */
    enum BCProximity {
        BC_PROXIMITY_IMMEDIATE("Immediate","IMD",0),
        BC_PROXIMITY_NEAR("Near","NEAR",1),
        BC_PROXIMITY_FAR("Far","FAR",2),
        BC_PROXIMITY_UNKNOWN("Unknown","UNK",3);

        private int mValue;
        private String mDisplayName;
        private String mDisplayNameAbbreviated;

        BCProximity (String displayName,String displayNameAbbreviated,int value) {
            mDisplayName = displayName;
            mDisplayNameAbbreviated = displayNameAbbreviated;
            mValue = value;
        }

        /**
         * The abbreviated form suits narrow displays, as in "IMD" for Immediate.
         */
        public String getDisplayName(boolean isAbbreviated) {
            if (isAbbreviated) {
                return mDisplayNameAbbreviated;
            }
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }
    Integer getRSSI();

    BCBeaconRegion getBeaconRegion();

    /**
     * Takes the properties that come from the API from a beacon fetched remotely, for use when
     * merging a server result into a local beacon.
     */
    void copyApiPropertiesFromBeacon(BCBeacon remoteBeacon);

    boolean isEddystone();

    /**
     * Returns a new beacon object holding this beacon's values.
     */
    BCBeacon copy();

    /**
     * True when the sync status is synced or restored.
     */
    boolean isSyncedOrRestored();

    void setVersion(String version);
}
