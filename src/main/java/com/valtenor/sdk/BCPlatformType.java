package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for the BCPlatformType.
 * <p/>
 * Android: 2
 * iOS: 1
 */
public class BCPlatformType implements Parcelable {

    /**
     * The platform types that are supported
     */
    public enum BCPlatform {
        /**
         * The numeric values are the ids stored in BCPlatformType: Android is 2 and iOS is 1.
         */
        BC_PLATFORM_ANDROID("Android", 2), BC_PLATFORM_IOS("iOS", 1);

        private String mDisplayName;
        private int mValue;

        /**
         * The display name
         * @return name
         */
        public String getDisplayName() {
            return mDisplayName;
        }

        /**
         * The value
         * @return value
         */
        public int getValue() {
            return mValue;
        }

        /**
         * Constructs a BCPlatform type
         * @param displayName name
         * @param value value
         */
        BCPlatform(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        /**
         * Converts the enum type to a BCPlatformType
         * @param platformEnum platform enum
         * @return platform type
         */
        public BCPlatformType getIntFromEnum(BCPlatform platformEnum) {
            // Does not use the enum constant it is called on; it converts only the argument,
            // returning null for null.
            if (platformEnum == null) {
                return null;
            }
            return new BCPlatformType(platformEnum.getValue());
        }
    }

    //======================================================================================
    // Getters & Setters
    //======================================================================================

    /**
     * The platform type ID
     * @return ID
     */
    public int getPlatformTypeID() {
        return id;
    }

    /**
     * The platform type ID
     * @param platformTypeID ID
     */
    public void setPlatformTypeID(int platformTypeID) {
        this.id = platformTypeID;
    }

    /**
     * The platform type name
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * The platform type name
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The platform type display name
     * @return display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The platform type display name
     * @param displayName display name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Constructs a BCPlatformType
     * @param platformTypeID a numerical ID, where 1 is iOS and any other value is Android.
     */
    public BCPlatformType(int platformTypeID) {
        super();

        // Any id other than the iOS value, including 0 or negatives, becomes Android; e.g. new
        // BCPlatformType(7) yields id 2 and name "Android".
        BCPlatform platform = BCPlatform.BC_PLATFORM_ANDROID;
        if (platformTypeID == BCPlatform.BC_PLATFORM_IOS.getValue())
            platform = BCPlatform.BC_PLATFORM_IOS;

        this.id = platform.getValue();
        this.name = platform.getDisplayName();
        // The display name is always the same text as the name when built from an id.
        this.displayName = this.name;
    }
    //======================================================================================
    // Variables
    //======================================================================================
    private int id;
    private String name;
    private String displayName;

    /**
     * Identity and hash use only the id, so name and displayName do not affect equality.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCPlatformType other = (BCPlatformType) obj;
        if (id != other.id)
            return false;
        return true;
    }

    //======================================================================================
    // Parcelable
    //======================================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(displayName);
    }

    public static final Creator<BCPlatformType> CREATOR = new Creator<BCPlatformType>() {
        public BCPlatformType createPlatformType(Parcel in) {
            return new BCPlatformType(in);
        }

        public BCPlatformType[] createPlatformTypeArray(int size) {
            return new BCPlatformType[size];
        }

        @Override
        public BCPlatformType createFromParcel(Parcel source) {
            return createPlatformType(source);
        }

        @Override
        public BCPlatformType[] newArray(int size) {
            return createPlatformTypeArray(size);
        }
    };

    /**
     * Reads back exactly the id, name and display name as written, without the remapping done by
     * the public constructor.
     */
    private BCPlatformType(Parcel in) {
        id = in.readInt();
        name = in.readString();
        displayName = in.readString();
    }
}
