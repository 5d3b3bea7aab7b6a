/*
 * Adds no fields to BCInsights, so reading from a Parcel is done by the parent's constructor.
 * CREATOR makes the rebuilt object a BCAppInsights rather than a plain BCInsights.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Insights report of one app.
 */
public class BCAppInsights extends BCInsights {

    public BCAppInsights() {}

    protected BCAppInsights(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BCAppInsights> CREATOR = new Parcelable.Creator<BCAppInsights>() {
        public BCAppInsights createFromParcel(Parcel in) {
            return new BCAppInsights(in);
        }

        public BCAppInsights[] newArray(int size) {
            return new BCAppInsights[size];
        }
    };
}
