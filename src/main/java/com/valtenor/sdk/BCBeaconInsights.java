/*
 * An insights report for a single beacon. It adds no fields, so parceling is all done by
 * BCInsights, and its own CREATOR only makes the rebuilt object this beacon type.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Insights report of one beacon.
 */
public class BCBeaconInsights extends BCInsights {

    public BCBeaconInsights() {}

    protected BCBeaconInsights(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BCBeaconInsights> CREATOR = new Parcelable.Creator<BCBeaconInsights>() {
        public BCBeaconInsights createFromParcel(Parcel in) {
            return new BCBeaconInsights(in);
        }

        public BCBeaconInsights[] newArray(int size) {
            return new BCBeaconInsights[size];
        }
    };
}
