/*
 * Holds a team as the API returns it and carries it through Parcels. writeToParcel and the private
 * Parcel constructor share one field order, starting with the id and site count from BCTeamApi.
 * Apart from the name, the fields declared here have getters but no setters. Equality and hashing
 * use the id alone.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A team as the API sends it: its owner, the role the logged-in person has in it, and how many
 * sites, apps, beacons, teammates and categories it holds. Teams are equal when their ids are.
 */
public class BCTeam extends BCTeamApi implements Parcelable {

    private String name;

    private BCPerson owner;

    private BCTeamRole teamRole;

    private Date createdAt;

    private int appCount;

    private int beaconCount;

    private int teammateCount;

    private int categoryCount;

    private BCBeaconRegion[] beaconRegions;

    public BCTeam() {
        super();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later field.
     */
    private BCTeam(Parcel parcel) {
        super();
        this.id = parcel.readString();
        // The site count goes through writeValue and readValue, which tag the value with its type,
        // so it must be read this way to match; the cast restores the boxed Integer.
        this.siteCount = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.name = parcel.readString();
        this.owner = parcel.readParcelable(BCPerson.class.getClassLoader());
        this.teamRole = parcel.readParcelable(BCTeamRole.class.getClassLoader());
        // Long.MIN_VALUE marks a missing creation date, matching the encoding in writeToParcel;
        // any other value is epoch milliseconds.
        long created = parcel.readLong();
        this.createdAt = created == Long.MIN_VALUE ? null : new Date(created);
        this.appCount = parcel.readInt();
        this.beaconCount = parcel.readInt();
        this.teammateCount = parcel.readInt();
        this.categoryCount = parcel.readInt();
        this.beaconRegions = parcel.createTypedArray(BCBeaconRegion.CREATOR);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BCPerson getOwner() {
        return owner;
    }

    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getAppCount() {
        return appCount;
    }

    public int getBeaconCount() {
        return beaconCount;
    }

    public int getTeammateCount() {
        return teammateCount;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    public BCBeaconRegion[] getBeaconRegions() {
        return beaconRegions;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BCTeam)) {
            return false;
        }
        // A team with a null id is equal only to itself, through the identity check above.
        return id != null && id.equals(((BCTeam) other).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps hashCode consistent with equals.
        return id == null ? 0 : id.hashCode();
    }

    public static final Parcelable.Creator<BCTeam> CREATOR = new Parcelable.Creator<BCTeam>() {
        public BCTeam createFromParcel(Parcel in) {
            return new BCTeam(in);
        }

        public BCTeam[] newArray(int size) {
            return new BCTeam[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeValue(siteCount);
        dest.writeString(name);
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(teamRole, flags);
        // A long slot cannot hold null, so a missing date is written as Long.MIN_VALUE and read
        // back as null.
        dest.writeLong(createdAt == null ? Long.MIN_VALUE : createdAt.getTime());
        dest.writeInt(appCount);
        dest.writeInt(beaconCount);
        dest.writeInt(teammateCount);
        dest.writeInt(categoryCount);
        // The beacon regions must stay last, to match createTypedArray at the end of the
        // constructor.
        dest.writeTypedArray(beaconRegions, flags);
    }
}
