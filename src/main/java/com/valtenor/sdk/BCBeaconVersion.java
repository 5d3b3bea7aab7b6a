package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * A BCBeaconVersion object contains metadata about a specific version of a beacon.
 * Version is sometimes referred to as revision.
 */
public class BCBeaconVersion implements Parcelable {
    private String beaconID;
    private Integer version;
    private String proximityUUID;
    private Integer major;
    private Integer minor;
    private BCBeaconLoudness beaconLoudness;
    private BCTargetSpeed targetSpeed;
    private Integer measuredPowerAt1Meter;
    private String firmwareVersion;
    private BCBeaconRegion beaconRegion;
    private BCBeaconMode beaconMode;
    private BCEddystone eddystone;
    private Date createdAt;
    private Date confirmedAt;
    private Integer privacyDuration;

    /**
     * A String representing the unique ID of this BCBeaconVersion.
     *
     * @return beacon id
     */
    public String getBeaconID() {
        return beaconID;
    }

    /**
     * Sets the unique ID of this BCBeaconVersion.
     *
     * @param beaconID The unique ID of this beacon version
     */
    public void setBeaconID(String beaconID) {
        this.beaconID = beaconID;
    }

    /**
     * An Integer representing the version (or revision) of this BCBeaconVersion, typically starting at 1.
     *
     * @return version (or revision)
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * Specifies the version number of this BCBeaconVersion.
     *
     * @param version (or revision)
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * A String Representing the BCBeaconVersion proximityUUID string.
     *
     * @return string
     */
    public String getProximityUUID() {
        return proximityUUID;
    }

    /**
     * Sets the BCBeaconVersion proximityUUID String. It must be in uppercase format.
     *
     * @param string represents the BCBeaconVersion proximity string uuid (uppercase)
     */
    public void setProximityUUID(String string) {
        proximityUUID = string;
    }

    /**
     * Normalises with Locale.US so case mapping does not change with the device locale.
     */
    public void setProximityUUIDUpperCase() {
        if (proximityUUID != null) {
            proximityUUID = proximityUUID.toUpperCase(Locale.US);
        }
    }

    /**
     * An Integer representing the major identifier of this BCBeaconVersion. Must be in the range 0 - 65535.
     *
     * @return major identifier
     */
    public Integer getMajor() {
        return major;
    }

    /**
     * Sets the major identifier of this BCBeaconVersion. Must be in the range 0 - 65535.
     *
     * @param major identifier of this beacon version
     */
    public void setMajor(Integer major) {
        this.major = major;
    }

    /**
     * An Integer representing the minor identifier of this BCBeaconVersion. Must be in the range 0 - 65535.
     *
     * @return minor identifier of this beacon version
     */
    public Integer getMinor() {
        return minor;
    }

    /**
     * Sets the minor identifier of this BCBeaconVersion. Must be in the range 0 - 65535.
     *
     * @param minor identifier of this beacon version
     */
    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    /**
     * A BCBeaconLoudness object containing the loudness mode of this BCBeaconVersion and levels for each state.
     *
     * @return constant loudness setting
     */
    public BCBeaconLoudness getBeaconLoudness() {
        return beaconLoudness;
    }

    /**
     * A BCBeaconLoudness object containing the loudness mode of this BCBeaconVersion and levels for each state.
     *
     * @param beaconLoudness object
     */
    public void setBeaconLoudness(BCBeaconLoudness beaconLoudness) {
        this.beaconLoudness = beaconLoudness;
    }

    /**
     * A BCTargetSpeed object containing the target speed mode of this BCBeaconVersion and speeds for each state.
     *
     * @return target speed setting
     */
    public BCTargetSpeed getTargetSpeed() {
        return targetSpeed;
    }

    /**
     * A BCTargetSpeed object containing the target speed mode of this BCBeaconVersion and speeds for each state.
     *
     * @param bcTargetSpeed object
     */
    public void setTargetSpeed(BCTargetSpeed bcTargetSpeed) {
        this.targetSpeed = bcTargetSpeed;
    }

    /**
     * A String representing the firmware version of this BCBeaconVersion.
     *
     * @return firmware version of this beacon version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Sets the firmware version of this BCBeaconVersion.
     *
     * @param firmwareVersion of this beacon version
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * A BCBeaconRegion parent Object
     *
     * @return BCBeaconRegion object
     */
    public BCBeaconRegion getBeaconRegion() {
        return beaconRegion;
    }

    /**
     * Precondition: This beacon object must not be null
     * parent BCBeaconRegion Object
     *
     * @param beaconRegion a BCBeaconRegion object
     */
    public void setBeaconRegion(BCBeaconRegion beaconRegion) {
        this.beaconRegion = beaconRegion;
    }

    /**
     * A BCBeaconMode object containing the metadata of the beacon
     *
     * @return a BCBeaconMode object
     */
    public BCBeaconMode getBeaconMode() {
        return beaconMode;
    }

    /**
     * A BCBeaconMode object containing the metadata of the beacon
     *
     * @param beaconMode a BCBeaconMode object
     */
    public void setBeaconMode(BCBeaconMode beaconMode) {
        this.beaconMode = beaconMode;
    }

    /**
     * A BCEddystone object of the beacon
     *
     * @return BCEddystone object
     */
    public BCEddystone getEddystone() {
        return eddystone;
    }

    /**
     * A BCEddystone object of the beacon
     *
     * @param eddystone object of the beacon
     */
    public void setEddystone(BCEddystone eddystone) {
        this.eddystone = eddystone;
    }

    /**
     * A Date representing when this BCBeaconVersion was created.
     *
     * @return date
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Sets the date of when this BCBeaconVersion was created.
     *
     * @param createdAt BCBeaconVersion creation date
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * A Date representing when this virtual beacon configuration was confirmed, or null if this BCBeaconVersion is
     * not yet confirmed.
     *
     * @return date
     */
    public Date getConfirmedAt() {
        return confirmedAt;
    }

    /**
     * Sets the creation date of when this virtual beacon configuration was confirmed, or null if this BCBeaconVersion is
     * not yet confirmed.
     *
     * @param confirmedAt date creation of this beacon version
     */
    public void setConfirmedAt(Date confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    /**
     * An Integer representing the duration, in milliseconds, that a user will see a indoor location related cloud notification
     * for this BCBeaconVersion, or null if indoor location should never trigger location cloud notification.
     *
     * @return Integer duration of privacy
     */
    public Integer getPrivacyDuration() {
        return privacyDuration;
    }

    /**
     * Sets the duration, in milliseconds, that a user will see a indoor location related cloud notification
     * for this BCBeaconVersion, or null if indoor location should never trigger location cloud notification.
     *
     * @param privacyDuration duration of privacy for this beacon version
     */
    public void setPrivacyDuration(Integer privacyDuration) {
        this.privacyDuration = privacyDuration;
    }

    public Integer getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    /**
     * Setter for measuredPowerAt1Meter; the name is spelled "ser", so calls must use that name.
     */
    public void serMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter) {
        this.measuredPowerAt1Meter = measuredPowerAt1Meter;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; adding, removing or reordering a
     * field means changing both together. writeValue is used for boxed fields so null survives the
     * round trip.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(beaconID);
        out.writeValue(version);
        out.writeString(proximityUUID);
        out.writeValue(major);
        out.writeValue(minor);
        out.writeParcelable(beaconLoudness, flags);
        out.writeParcelable(targetSpeed, flags);
        out.writeValue(measuredPowerAt1Meter);
        out.writeString(firmwareVersion);
        out.writeParcelable(beaconRegion, flags);
        out.writeParcelable(beaconMode, flags);
        out.writeParcelable(eddystone, flags);
        // Dates are written as epoch milliseconds boxed in a Long, or null, so a missing date
        // reads back as null instead of the epoch.
        out.writeValue(createdAt == null ? null : createdAt.getTime());
        out.writeValue(confirmedAt == null ? null : confirmedAt.getTime());
        out.writeValue(privacyDuration);
    }

    /**
     * Reads in the same order as writeToParcel.
     */
    private BCBeaconVersion(Parcel in) {
        beaconID = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        proximityUUID = in.readString();
        // Upper-cases the UUID right after reading, so a parcel holding lowercase text comes back
        // uppercase; this runs before the remaining reads but touches only proximityUUID.
        setProximityUUIDUpperCase();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
        targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
        measuredPowerAt1Meter = (Integer) in.readValue(Integer.class.getClassLoader());
        firmwareVersion = in.readString();
        beaconRegion = in.readParcelable(BCBeaconRegion.class.getClassLoader());
        beaconMode = in.readParcelable(BCBeaconMode.class.getClassLoader());
        eddystone = in.readParcelable(BCEddystone.class.getClassLoader());

        // A null Long leaves the field null; otherwise the millisecond value rebuilds the Date,
        // for example 0 gives the epoch.
        Long createdAt = (Long) in.readValue(Long.class.getClassLoader());
        if (createdAt != null) {
            this.createdAt = new Date(createdAt);
        }

        Long confirmedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (confirmedAt != null) {
            this.confirmedAt = new Date(confirmedAt);
        }

        privacyDuration = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Required by Parcelable; Android uses it to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<BCBeaconVersion> CREATOR =
            new Parcelable.Creator<BCBeaconVersion>() {
                public BCBeaconVersion createFromParcel(Parcel in) {
                    return new BCBeaconVersion(in);
                }

                public BCBeaconVersion[] newArray(int size) {
                    return new BCBeaconVersion[size];
                }
            };
}
