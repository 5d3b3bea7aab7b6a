/*
 * An advertising mode identified by a numeric id, with a name and a display name, parceled as an
 * int and two strings.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a beacon advertises (its identity hidden, iBeacon, secure, Eddystone UID or URL, or new-born), as the API lists the modes.
 */
public class BCBeaconMode implements Parcelable {

    /**
     * Only the id has a setter, so a caller can pick a mode by id while the name and displayName
     * stay as received.
     */
    private int id;

    public int getBeaconModeID() {
        return id;
    }

    public void setBeaconModeID(int id) {
        this.id = id;
    }

    private String name;

    public String getName() {
        return name;
    }

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public BCBeaconMode() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order id, name, displayName must match the Parcel constructor below.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(displayName);
    }

    public static final Parcelable.Creator<BCBeaconMode> CREATOR = new Parcelable.Creator<BCBeaconMode>() {
        public BCBeaconMode createFromParcel(Parcel p) {
            return new BCBeaconMode(p);
        }

        public BCBeaconMode[] newArray(int size) {
            return new BCBeaconMode[size];
        }
    };

    /**
     * Mirrors writeToParcel: the int first, then the two strings.
     */
    private BCBeaconMode(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        displayName = parcel.readString();
    }
}
