/*
 * An insights report for a single category that adds nothing to BCInsights. Its CREATOR exists so
 * that unparceling yields this subtype, while the parent's Parcel constructor does the reading.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Insights report of one category.
 */
public class BCCategoryInsights extends BCInsights {

    public BCCategoryInsights() {}

    protected BCCategoryInsights(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BCCategoryInsights> CREATOR = new Parcelable.Creator<BCCategoryInsights>() {
        public BCCategoryInsights createFromParcel(Parcel in) {
            return new BCCategoryInsights(in);
        }

        public BCCategoryInsights[] newArray(int size) {
            return new BCCategoryInsights[size];
        }
    };
}
