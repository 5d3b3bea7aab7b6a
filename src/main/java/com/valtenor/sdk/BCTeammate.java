/*
 * Links one person, one team and one team role under a string teammate ID, and can be passed
 * through a Parcel. Equality and hashing use only that ID, so the nested objects play no part in
 * comparisons. writeToParcel flattens the three nested Parcelables and then the ID, and the
 * private Parcel constructor reads them back in the same sequence.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTeammate implements Parcelable
{
    private BCPerson person;
    private String id;
    private BCTeamRole teamRole;
    private BCTeam team;

    public BCPerson getPerson()
    {
        return person;
    }

    public void setPerson(BCPerson person)
    {
        this.person = person;
    }

    public String getTeammateID()
    {
        return id;
    }

    /**
     * The Id that uniquely identifies the teammate.
     * 
     * @param teammateID The Id that uniquely identifies the teammate
     */
    public void setTeammateID(String teammateID)
    {
        this.id = teammateID;
    }

    public BCTeamRole getTeamRole()
    {
        return teamRole;
    }

    public void setTeamRole(BCTeamRole teamRole)
    {
        this.teamRole = teamRole;
    }

    public BCTeam getTeam()
    {
        return team;
    }

    public void setTeam(BCTeam team)
    {
        this.team = team;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // A null ID hashes to 31, matching equals, which treats two null IDs as equal.
        return prime + ((id == null) ? 0 : id.hashCode());
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (getClass() != object.getClass())
            return false;
        BCTeammate other = (BCTeammate) object;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Despite its name, in is the destination parcel being written to.
     */
    @Override
    public void writeToParcel(Parcel in, int flags)
    {
        // The write order is person, team, role, ID. This differs from the field declaration
        // order, and the constructor below must follow it exactly.
        in.writeParcelable(person, flags);
        in.writeParcelable(team, flags);
        in.writeParcelable(teamRole, flags);
        in.writeString(id);
    }

    public static final Parcelable.Creator<BCTeammate> CREATOR = new Parcelable.Creator<BCTeammate>()
    {
        @Override
        public BCTeammate createFromParcel(Parcel in)
        {
            return new BCTeammate(in);
        }

        @Override
        public BCTeammate[] newArray(int size)
        {
            return new BCTeammate[size];
        }
    };

    private BCTeammate(Parcel in)
    {
        // Each nested object is read with its own class's loader. A null written by
        // writeParcelable comes back as null here.
        person = in.readParcelable(BCPerson.class.getClassLoader());
        team = in.readParcelable(BCTeam.class.getClassLoader());
        teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
        id = in.readString();
    }

}
