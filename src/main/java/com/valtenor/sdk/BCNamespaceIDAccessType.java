/*
 * Holds three strings, name, display name and id, and moves them through Android Parcels. The only
 * constructor reads from a Parcel in the same order writeToParcel writes.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class BCNamespaceIDAccessType implements Parcelable {
    /**
     * Package-private, so classes in the same package can set these fields without the setters.
     */
    String name;
    String displayName;
    String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order is name, displayName, id, and the Parcel constructor reads them back in this
        // order.
        out.writeString(name);
        out.writeString(displayName);
        out.writeString(id);
    }
    public static final Parcelable.Creator<BCNamespaceIDAccessType> CREATOR = new Creator<BCNamespaceIDAccessType>() {
        @Override
        public BCNamespaceIDAccessType createFromParcel(Parcel parcel) {
            return new BCNamespaceIDAccessType(parcel);
        }

        @Override
        public BCNamespaceIDAccessType[] newArray(int size) {
            return new BCNamespaceIDAccessType[size];
        }
    };
    /**
     * Public, so callers can also build an instance straight from a Parcel without going through
     * CREATOR.
     */
    public BCNamespaceIDAccessType(Parcel in) {
        name = in.readString();
        displayName = in.readString();
        id = in.readString();
    }
}
