package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The access type of a proximity UUID
 */
public class BCProximityUUIDAccessType implements Parcelable {

    //======================================================================================
    // Getters & Setters
    //======================================================================================

    /**
     * The UUID's access type name
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * The UUID's access type name
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The UUID's access type display name
     * @return display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The UUID's access type display name
     * @param displayName display name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The UUID's access type id
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * The UUID's access type id
     * @param id id
     */
    public void setId(String id) {
        this.id = id;
    }
    //======================================================================================
    // Variables
    //======================================================================================
    String name;
    String displayName;
    String id;

    //======================================================================================
    // Parcelable
    //======================================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, displayName, id in this order; the Parcel constructor must read them in the
     * same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeString(this.id);
    }

    /**
     * Public, unlike the other Parcel constructors in these files, so it can be called directly
     * with a Parcel positioned at these three strings.
     */
    public BCProximityUUIDAccessType(Parcel in) {
        this.name = in.readString();
        this.displayName = in.readString();
        this.id = in.readString();
    }

    /**
     * The extra create methods only forward; the framework uses createFromParcel and newArray.
     */
    public static final Parcelable.Creator<BCProximityUUIDAccessType> CREATOR = new Parcelable.Creator<BCProximityUUIDAccessType>() {
        public BCProximityUUIDAccessType createProximityUUIDAccessType(Parcel in) {
            return new BCProximityUUIDAccessType(in);
        }

        public BCProximityUUIDAccessType[] createProximityUUIDAccessTypeArray(int size) {
            return new BCProximityUUIDAccessType[size];
        }

        @Override
        public BCProximityUUIDAccessType createFromParcel(Parcel source) {
            return createProximityUUIDAccessType(source);
        }

        @Override
        public BCProximityUUIDAccessType[] newArray(int size) {
            return createProximityUUIDAccessTypeArray(size);
        }
    };
}
