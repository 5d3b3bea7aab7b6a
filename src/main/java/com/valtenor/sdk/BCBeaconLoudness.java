/*
 * Holds one beacon loudness record (id, name, display name, level and measured power at one meter)
 * that can be sent between Android components as a Parcel. writeToParcel and the private Parcel
 * constructor write and read the same five fields in the same order, and CREATOR uses that
 * constructor to rebuild instances. The nested BCLoudness enum pairs five display labels with the
 * values 1 to 5.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Beacon loudness
 */
public class BCBeaconLoudness implements Parcelable {

    private int id;

    public int getBeaconLoudnessID() {
        return id;
    }

    public void setBeaconLoudnessID(int id) {
        this.id = id;
    }


    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }


    private int measuredPowerAt1Meter;

    public int getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    public void setMeasuredPowerAt1Meter(int measuredPowerAt1Meter) {
        this.measuredPowerAt1Meter = measuredPowerAt1Meter;
    }


    public BCBeaconLoudness() {}



    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order id, name, displayName, level, measuredPowerAt1Meter must match the reads in
        // the Parcel constructor; swapping two writes would shift every later field on the reading
        // side.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(displayName);
        parcel.writeInt(level);
        parcel.writeInt(measuredPowerAt1Meter);
    }

    /**
     * Parcelable requires this static CREATOR; createFromParcel goes through the private
     * constructor, so rebuilt records carry exactly what writeToParcel stored.
     */
    public static final Parcelable.Creator<BCBeaconLoudness> CREATOR = new Parcelable.Creator<BCBeaconLoudness>() {
        public BCBeaconLoudness createFromParcel(Parcel p) {
            return new BCBeaconLoudness(p);
        }

        public BCBeaconLoudness[] newArray(int size) {
            return new BCBeaconLoudness[size];
        }
    };

    /**
     * Reads in the same order writeToParcel wrote, so the two strings stay between the first and
     * second int.
     */
    private BCBeaconLoudness(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        displayName = parcel.readString();
        level = parcel.readInt();
        measuredPowerAt1Meter = parcel.readInt();
    }



    /**
     * Constants are declared in ascending value order, WHISPER = 1 up to SCREAM = 5.
     */
    public enum BCLoudness {

        BC_LOUDNESS_WHISPER("Whisper", 1),

        BC_LOUDNESS_MUTTER("Mutter", 2),

        BC_LOUDNESS_TALK("Talk", 3),

        BC_LOUDNESS_SHOUT("Shout", 4),

        BC_LOUDNESS_SCREAM("Scream", 5);

        public String getDisplayName () {
            return mDisplayName;
        }

        public int getValue () {
            return mValue;
        }

        private String mDisplayName;
        private int mValue;

        BCLoudness (String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }


}
