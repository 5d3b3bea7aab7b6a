/*
 * Holds a site access type as an integer ID plus a name and display name, and carries it across
 * Parcel boundaries. Equality and hashing use only the ID, so two instances with the same ID but
 * different names are equal and hash alike.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCSiteAccessType implements Parcelable {

    private int id;
    private String name;
    private String displayName;

    public int getSiteAccessTypeID() {
        return id;
    }

    public void setSiteAccessTypeID(int siteAccessTypeID) {
        id = siteAccessTypeID;
    }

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

    public BCSiteAccessType() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        BCSiteAccessType other = (BCSiteAccessType) obj;

        if (id != other.id) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Computes 31 * 1 + id, so an ID of 5 hashes to 36; this keeps hashCode consistent with
        // equals, which compares only the ID.
        final int prime = 31;
        int result = 1;

        result = prime * result + id;

        return result;
    }

    // begin Parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(displayName);
    }


    public static final Parcelable.Creator<BCSiteAccessType> CREATOR = new Parcelable.Creator<BCSiteAccessType>() {
        @Override
        public BCSiteAccessType createFromParcel(Parcel in) {
            return new BCSiteAccessType(in);
        }

        @Override
        public BCSiteAccessType[] newArray(int size) {
            return new BCSiteAccessType[size];
        }
    };

    /**
     * Private and used only by CREATOR, so restoring from a Parcel is its sole use.
     */
    private BCSiteAccessType(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }


    //   end Parcelable implementation
}
