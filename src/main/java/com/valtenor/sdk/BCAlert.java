/*
 * Holds an alert's id and message and parcels them as two strings, which the protected constructor
 * reads back in the same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An alert of a team, as the API lists it.
 */
public class BCAlert implements Parcelable {

    private String id;

    private String message;

    public BCAlert() {}

    /**
     * Protected, so a subclass can read these two strings first and then its own fields.
     */
    protected BCAlert(Parcel in) {
        id = in.readString();
        message = in.readString();
    }

    public static final Parcelable.Creator<BCAlert> CREATOR = new Parcelable.Creator<BCAlert>() {
        public BCAlert createFromParcel(Parcel in) {
            return new BCAlert(in);
        }

        public BCAlert[] newArray(int size) {
            return new BCAlert[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(message);
    }
}
