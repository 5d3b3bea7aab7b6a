/*
 * Gives the site insights report its own Parcelable type; every field and its parcel order come
 * from BCInsights, so the constructor only hands the Parcel up, and CREATOR rebuilds this
 * subclass.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Insights report of one site.
 */
public class BCSiteInsights extends BCInsights {

    public BCSiteInsights() {}

    protected BCSiteInsights(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BCSiteInsights> CREATOR = new Parcelable.Creator<BCSiteInsights>() {
        public BCSiteInsights createFromParcel(Parcel in) {
            return new BCSiteInsights(in);
        }

        public BCSiteInsights[] newArray(int size) {
            return new BCSiteInsights[size];
        }
    };
}
