/*
 * Holds one team invite (team ID, team name and e-mail address) and lets it cross Android Parcel
 * boundaries. Identity rests on the team ID alone: equals and hashCode ignore name and e-mail, so
 * two invites for the same team to different addresses compare equal. The private Parcel
 * constructor reads the three strings in exactly the order writeToParcel writes them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTeamInvite implements Parcelable
{
    private String mTeamID;
    private String mTeamName;
    private String mEmail;

    public BCTeamInvite()
    {
    }

    public String getTeamID()
    {
        return mTeamID;
    }

    public void setTeamID(String teamID)
    {
        mTeamID = teamID;
    }

    /** The e-mail address the invite is sent to. */
    public String getEmail()
    {
        return mEmail;
    }

    public void setEmail(String email)
    {
        mEmail = email;
    }

    public String getTeamName()
    {
        return mTeamName;
    }

    public void setTeamName(String teamName)
    {
        mTeamName = teamName;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Hashes only mTeamID to stay consistent with equals; a null ID gives 31 + 0 = 31.
        return prime + ((mTeamID == null) ? 0 : mTeamID.hashCode());
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // The exact runtime-class check means an instance of a subclass is never equal to a plain
        // BCTeamInvite.
        if (getClass() != object.getClass()) {
            return false;
        }
        BCTeamInvite other = (BCTeamInvite) object;
        if (mTeamID == null) {
            if (other.mTeamID != null) {
                return false;
            }
        } else if (!mTeamID.equals(other.mTeamID)) {
            return false;
        }

        return true;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // All three fields are strings, so reordering these writes without changing the
        // constructor below would silently swap values rather than fail.
        dest.writeString(mTeamID);
        dest.writeString(mTeamName);
        dest.writeString(mEmail);
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds the object from a
     * Parcel.
     */
    public static final Parcelable.Creator<BCTeamInvite> CREATOR = new Parcelable.Creator<BCTeamInvite>()
    {
        @Override
        public BCTeamInvite createFromParcel(Parcel in)
        {
            return new BCTeamInvite(in);
        }

        @Override
        public BCTeamInvite[] newArray(int size)
        {
            return new BCTeamInvite[size];
        }
    };

    private BCTeamInvite(Parcel in)
    {
        mTeamID = in.readString();
        mTeamName = in.readString();
        mEmail = in.readString();
    }

}
