/*
 * A battery state given as a name and a display name, with getters only, parceled as two strings
 * in that order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The battery state of a beacon as the API reports it.
 */
public class BCBatteryStatus implements Parcelable {

    private String name;

    public String getName() {
        return name;
    }

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public BCBatteryStatus() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order fixes the order in which the Parcel constructor must read.
        parcel.writeString(name);
        parcel.writeString(displayName);
    }

    public static final Parcelable.Creator<BCBatteryStatus> CREATOR = new Parcelable.Creator<BCBatteryStatus>() {
        public BCBatteryStatus createFromParcel(Parcel p) {
            return new BCBatteryStatus(p);
        }

        public BCBatteryStatus[] newArray(int size) {
            return new BCBatteryStatus[size];
        }
    };

    /**
     * Declared after CREATOR but used by it; it reads the name and then displayName, matching
     * writeToParcel.
     */
    private BCBatteryStatus(Parcel parcel) {
        name = parcel.readString();
        displayName = parcel.readString();
    }
}
