/*
 * Gives the team insights report its own Parcelable type; every field and its parcel order come
 * from BCInsights, so the constructor only hands the Parcel up, and CREATOR rebuilds this
 * subclass.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Insights report of one team.
 */
public class BCTeamInsights extends BCInsights {

    public BCTeamInsights() {}

    protected BCTeamInsights(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BCTeamInsights> CREATOR = new Parcelable.Creator<BCTeamInsights>() {
        public BCTeamInsights createFromParcel(Parcel in) {
            return new BCTeamInsights(in);
        }

        public BCTeamInsights[] newArray(int size) {
            return new BCTeamInsights[size];
        }
    };
}
