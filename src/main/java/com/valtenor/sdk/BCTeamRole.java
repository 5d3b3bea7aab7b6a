package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Role identity is the numeric id only; name and displayName do not affect equals or hashCode.
 */
public class BCTeamRole implements Parcelable
{
    private int id;
    private String name;
    private String displayName;

    public int getTeamRoleID()
    {
        return id;
    }

    /**
     * The id that uniquely identifies the role.
     * 
     * @param teamRoleID The id that uniquely identifies the role
     */
    public void setTeamRoleID(int teamRoleID)
    {
        this.id = teamRoleID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Public no-argument constructor; id defaults to 0, which matches none of the factory role ids
     * 1, 2 or 3.
     */
    public BCTeamRole()
    {
    }

    /**
     * Returns an BCTeamRole object for owner role.
     * 
     * @return BCTeamRole object
     */
    public static BCTeamRole getTeamRoleForOwner()
    {
        BCTeamRole teamRole = new BCTeamRole();
        teamRole.setTeamRoleID(1);
        return teamRole;
    }

    /**
     * Returns an BCTeamRole object for contributor role.
     * 
     * @return BCTeamRole object
     */
    public static BCTeamRole getTeamRoleForContributor()
    {
        BCTeamRole teamRole = new BCTeamRole();
        teamRole.setTeamRoleID(2);
        return teamRole;
    }

    /**
     * Returns an BCTeamRole object for watcher role.
     * 
     * @return BCTeamRole object
     */
    public static BCTeamRole getTeamRoleForWatcher()
    {
        BCTeamRole teamRole = new BCTeamRole();
        teamRole.setTeamRoleID(3);
        return teamRole;
    }

    /**
     * Returns display name if the display name is not empty. If display name is empty return name.
     * 
     * @return the description of the team role
     */
    public String getDescription()
    {
        if (!TextUtils2.isBlank(displayName)) {
            return displayName;
        } else {
            return name;
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Seeded with 1, so id 2 hashes to 31 * 1 + 2 = 33.
        result = prime * result + id;
        return result;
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
        if (getClass() != object.getClass()) {
            return false;
        }
        BCTeamRole other = (BCTeamRole) object;
        if (id != other.id) {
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
        // Written as int, string, string; the Parcel constructor must read in exactly this order.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

    public static final Parcelable.Creator<BCTeamRole> CREATOR = new Parcelable.Creator<BCTeamRole>()
    {
        @Override
        public BCTeamRole createFromParcel(Parcel in)
        {
            return new BCTeamRole(in);
        }

        @Override
        public BCTeamRole[] newArray(int size)
        {
            return new BCTeamRole[size];
        }
    };

    private BCTeamRole(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }
}
