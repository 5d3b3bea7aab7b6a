/*
 * Maps an integer ownership id to a fixed display name and carries both across Android parcels.
 * setId is the only code that fills both fields together: it normalises any id other than the
 * three known kinds to UNKNOWN (0) with the name "Unknown". A new instance built with the
 * no-argument constructor has a null name and id 0 until setId is called. Parcel writing and
 * reading use the same field order, so the two methods must change together.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ownership kind of a network access, kept as an id and a display name.
 */
public class BCNetworkAccessOwnerShip implements Parcelable {

    public static final int BC_NETWORK_OWNERSHIP_UNKNOWN = 0;
    public static final int BC_NETWORK_OWNERSHIP_OWNED = 1;
    public static final int BC_NETWORK_OWNERSHIP_SHARED = 2;
    public static final int BC_NETWORK_OWNERSHIP_PUBLIC = 3;


    /**
     * Set only by setId or by reading a parcel, so it matches the id unless the parcel held a
     * different pair.
     */
    private String name;
    private int id;

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The name is written before the id, and the parcel constructor reads them back in this
        // exact order; swapping either side would corrupt both values.
        dest.writeString(this.name);
        dest.writeInt(this.id);
    }

    public BCNetworkAccessOwnerShip() {

    }

    public void setId(int id)
    {
        // An unrecognised id, such as 7 or -1, falls to the default branch and is stored as 0 with
        // "Unknown" rather than kept as given.
        switch (id) {
            case BC_NETWORK_OWNERSHIP_OWNED:
                this.id = id;
                this.name = "Owned";
                break;
            case BC_NETWORK_OWNERSHIP_SHARED:
                this.id = id;
                this.name = "Shared";
                break;
            case BC_NETWORK_OWNERSHIP_PUBLIC:
                this.id = id;
                this.name = "Public";
                break;
            default:
                this.id = BC_NETWORK_OWNERSHIP_UNKNOWN;
                this.name = "Unknown";
                break;
        }
    }

    private BCNetworkAccessOwnerShip(final Parcel in) {
        this.name = in.readString();
        this.id = in.readInt();
    }

    public static final Creator<BCNetworkAccessOwnerShip> CREATOR = new Creator() {
        @Override
        public BCNetworkAccessOwnerShip createFromParcel(final Parcel in)
        {
            return new BCNetworkAccessOwnerShip(in);
        }

        @Override
        public BCNetworkAccessOwnerShip[] newArray(final int num)
        {
            return new BCNetworkAccessOwnerShip[num];
        }
    };

}
