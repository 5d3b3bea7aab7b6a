package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Network access details: ownership, permitted roles and the period in which they apply.
 */
public class BCNetworkAccess implements Parcelable {

    /**
     * Never written by any setter or by the parcel code, so it stays 0 on every instance,
     * including one rebuilt from a Parcel.
     */
    private int maxSecondsBeforeRevalidation;
    private BCNetworkAccessOwnerShip ownership;
    private BCNetworkAccessRole[] permittedRoles;
    private Date beginsAtUtc;
    private Date endsAtUtc;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order; add, remove or reorder both together or reading shifts onto the wrong values.
        dest.writeParcelable(this.ownership, flags);
        dest.writeTypedArray(this.permittedRoles, flags);
        // A Date is sent as its epoch milliseconds boxed in writeValue, so a null date survives
        // the round trip as null instead of turning into a 0 timestamp.
        dest.writeValue(beginsAtUtc == null ? null : beginsAtUtc.getTime());
        dest.writeValue(endsAtUtc == null ? null : endsAtUtc.getTime());
    }

    public BCNetworkAccess() {}

    public void setOwnership(BCNetworkAccessOwnerShip ownership)
    {
        this.ownership = ownership;
    }

    public void setPermittedRoles(BCNetworkAccessRole[] permittedRoles)
    {
        this.permittedRoles = permittedRoles;
    }

    public void setBeginsAt(Date beginsAtUtc)
    {
        this.beginsAtUtc = beginsAtUtc;
    }

    public void setEndsAt(Date endsAtUtc)
    {
        this.endsAtUtc = endsAtUtc;
    }


    private BCNetworkAccess(final Parcel in) {
        this.ownership = in.readParcelable(BCNetworkAccessOwnerShip.class.getClassLoader());
        this.permittedRoles = in.createTypedArray(BCNetworkAccessRole.CREATOR);
        // Must read the same boxed value writeValue wrote; a null here leaves beginsAtUtc null
        // rather than building a Date.
        Long beginsAtMillis = (Long)in.readValue(Long.class.getClassLoader());
        if (beginsAtMillis != null) {
            beginsAtUtc = new Date(beginsAtMillis);
        }
        Long endsAtMillis = (Long)in.readValue(Long.class.getClassLoader());
        if (endsAtMillis != null) {
            endsAtUtc = new Date(endsAtMillis);
        }
    }


    /**
     * Returns the ownership of this access.
     *
     * @return the {@link BCNetworkAccessOwnerShip}, or null if not set
     */
    public BCNetworkAccessOwnerShip getOwnerShip() {
        return ownership;
    }


    /**
     * The roles this access permits.
     *
     * @return An array of {@link BCNetworkAccessRole}, or null if not set
     */
    public BCNetworkAccessRole[] getPermittedRoles() {
        return permittedRoles;
    }


    /**
     * The {@link java.util.Date} the access begins.
     *
     * @return the begin date, or null if not set
     */
    public Date getBeginsAt() {
        return beginsAtUtc;
    }

    /**
     * The {@link java.util.Date} the access ends.
     *
     * @return the end date, or null if not set
     */
    public Date getEndsAt() {
        return endsAtUtc;
    }

    /**
     * Returns 0 unless something in the class sets the field, which nothing shown does.
     */
    public int getMaxSecondsBeforeRevalidation() {
        return maxSecondsBeforeRevalidation;
    }

    public static final Creator<BCNetworkAccess> CREATOR = new Creator() {
        @Override
        public BCNetworkAccess createFromParcel(final Parcel in)
        {
            return new BCNetworkAccess(in);
        }

        @Override
        public BCNetworkAccess[] newArray(final int num)
        {
            return new BCNetworkAccess[num];
        }
    };

}
