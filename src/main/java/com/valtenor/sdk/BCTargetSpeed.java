/*
 * Describes one advertising-interval choice by id, internal name, display name and interval in
 * milliseconds, and parcels these as four fields in a fixed order. The nested BCSpeed enum lists
 * five named speeds, each paired with a display label and a number from 1 to 5.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How often a beacon advertises, for the speed of the people it should catch; milliseconds is the advertising interval.
 */
public class BCTargetSpeed implements Parcelable {

    private int id;

    /**
     * The id has a setter but no getter; in this class it is read only when writing to a Parcel.
     */
    public void setTargetSpeedID(int id) {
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

    private int milliseconds;

    public int getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    public BCTargetSpeed() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order id, name, displayName, milliseconds must match the private Parcel constructor.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(displayName);
        parcel.writeInt(milliseconds);
    }

    public static final Parcelable.Creator<BCTargetSpeed> CREATOR = new Parcelable.Creator<BCTargetSpeed>() {
        public BCTargetSpeed createFromParcel(Parcel p) {
            return new BCTargetSpeed(p);
        }

        public BCTargetSpeed[] newArray(int size) {
            return new BCTargetSpeed[size];
        }
    };

    /**
     * Reads back in the order writeToParcel wrote, so an id of 3 with 100 milliseconds returns in
     * those same fields.
     */
    private BCTargetSpeed(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        displayName = parcel.readString();
        milliseconds = parcel.readInt();
    }

    /**
     * getValue returns the number fixed for each constant, rising from 1 for BC_SPEED_SIT to 5 for
     * BC_SPEED_RUN. It does not use ordinal(), so reordering the constants keeps the values.
     */
    public enum BCSpeed {
        BC_SPEED_SIT("Sit", 1),
        BC_SPEED_STROLL("Stroll", 2),
        BC_SPEED_WALK("Walk", 3),
        BC_SPEED_JOG("Jog", 4),
        BC_SPEED_RUN("Run", 5);

        public String getDisplayName () {
            return mDisplayName;
        }

        public int getValue () {
            return mValue;
        }

        private String mDisplayName;
        private int mValue;

        BCSpeed (String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }
}
