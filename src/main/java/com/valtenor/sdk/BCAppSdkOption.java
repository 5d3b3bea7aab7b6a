/*
 * One key and value of an app's SDK options, read-only from outside and parceled as two strings in
 * key, value order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An SDK option that the API keeps for an app, as a key and its value.
 */
public class BCAppSdkOption implements Parcelable {

    private String optionKey;

    private String optionValue;

    public BCAppSdkOption() {
    }

    /**
     * Reads the key and then the value, the order writeToParcel writes them; the public
     * constructor leaves both null.
     */
    private BCAppSdkOption(Parcel parcel) {
        this.optionKey = parcel.readString();
        this.optionValue = parcel.readString();
    }

    public String getOptionKey() {
        return optionKey;
    }

    public String getOptionValue() {
        return optionValue;
    }

    /**
     * Rebuilds options from a Parcel, and newArray lets typed arrays of options be unparceled.
     */
    public static final Parcelable.Creator<BCAppSdkOption> CREATOR = new Parcelable.Creator<BCAppSdkOption>() {
        public BCAppSdkOption createFromParcel(Parcel in) {
            return new BCAppSdkOption(in);
        }

        public BCAppSdkOption[] newArray(int size) {
            return new BCAppSdkOption[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(optionKey);
        dest.writeString(optionValue);
    }
}
