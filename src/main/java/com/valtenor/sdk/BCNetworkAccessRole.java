/*
 * Holds one network access role as an integer id paired with a display name, and copies it across
 * Android parcels. setId maps the three known role ids to their names. Any other value, including
 * 0, becomes id 0 with the name "Unknown", and no constant is declared for 0. The parcel methods
 * write and read the name first and then the id, so they must stay in step.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNetworkAccessRole implements Parcelable {
    public static final int BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER = 1;
    public static final int BC_NETWORK_ACCESS_ROLE_BEACON_RANGER = 2;
    public static final int BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER = 3;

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
        // Field order here must match the parcel constructor, which reads the name first and the
        // id second.
        dest.writeString(this.name);
        dest.writeInt(this.id);
    }

    public BCNetworkAccessRole() {

    }

    /**
     * Tracing setId(5): no case matches, so id becomes 0 and name becomes "Unknown"; setId(2)
     * stores 2 with the name "Ranger".
     */
    public void setId(int id)
    {
        switch (id) {
            case BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER:
                this.id = id;
                this.name = "VisitTracker";
                break;
            case BC_NETWORK_ACCESS_ROLE_BEACON_RANGER:
                this.id = id;
                this.name = "Ranger";
                break;
            case BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER:
                this.id = id;
                this.name = "SettingsUpdater";
                break;
            default:
                this.id = 0;
                this.name = "Unknown";
                break;
        }
    }

    private BCNetworkAccessRole(final Parcel in) {
        this.name = in.readString();
        this.id = in.readInt();
    }

    public static final Creator<BCNetworkAccessRole> CREATOR = new Creator() {
        @Override
        public BCNetworkAccessRole createFromParcel(final Parcel in)
        {
            return new BCNetworkAccessRole(in);
        }

        @Override
        public BCNetworkAccessRole[] newArray(final int num)
        {
            return new BCNetworkAccessRole[num];
        }
    };

}
