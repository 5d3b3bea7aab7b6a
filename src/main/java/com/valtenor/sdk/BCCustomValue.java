/*
 * Holds an id, a key and a value as plain strings with getters and setters. They are parceled as
 * three strings in id, key, value order, and the private Parcel constructor reads them back the
 * same way.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key and value pair kept on a beacon, a site or a category.
 */
public class BCCustomValue implements Parcelable {

    private String id;

    private String key;

    private String value;

    public BCCustomValue() {
    }

    /**
     * Leaves the id null, so a pair built here has no id until setCustomValueID is called.
     */
    public BCCustomValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Reads id, key and value in writeToParcel's order, and a null string comes back as null.
     */
    private BCCustomValue(Parcel parcel) {
        this.id = parcel.readString();
        this.key = parcel.readString();
        this.value = parcel.readString();
    }

    public String getCustomValueID() {
        return id;
    }

    public void setCustomValueID(String customValueID) {
        this.id = customValueID;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static final Parcelable.Creator<BCCustomValue> CREATOR = new Parcelable.Creator<BCCustomValue>() {
        public BCCustomValue createFromParcel(Parcel in) {
            return new BCCustomValue(in);
        }

        public BCCustomValue[] newArray(int size) {
            return new BCCustomValue[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(key);
        dest.writeString(value);
    }
}
