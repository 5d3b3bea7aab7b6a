package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * Represents a beacon region
 */

public class BCBeaconRegion implements Parcelable {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A human readable name.  Optional.
     */
    private String name;

    /**
     * @return human readable name. Optional.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name Human readable name. Optional.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Identifier of the beacon region.
     */
    private String regionIdentifier;

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return regionIdentifier;
    }

    /**
     * @param regionIdentifier The identifier
     */
    public void setIdentifier(String regionIdentifier) {
        this.regionIdentifier = regionIdentifier;
    }


    /**
     * The proximity UUID, which identifies a beacon target.
     */
    private String proximityUUID;

    /**
     * @return a proximityUUID in the form of a String object.
     */
    public String getProximityUUIDString() {
        return proximityUUID;
    }

    /**
     * @param proximityUUID sets the proximity UUID using a string.
     */
    public void setProximityUUIDString(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    /**
     * Locale.US keeps the uppercasing independent of the device locale; a Turkish locale, for
     * example, maps "i" differently.
     */
    public void setProximityUUIDStringUpperCase() {
        if (proximityUUID != null) {
            proximityUUID = proximityUUID.toUpperCase(Locale.US);
        }
    }


    /**
     * The major value used to specify a region's beacons
     */
    private Integer major;

    /**
     * @return major value for beacons in a region
     */
    public Integer getMajor() {
        return major;
    }

    /**
     * @param major major value for beacons in a region
     */
    public void setMajor(Integer major) {
        this.major = major;
    }


    /**
     * The minor value used to specify beacons in a region.
     */
    private Integer minor;

    /**
     * @return a minor value
     */
    public Integer getMinor() {
        return minor;
    }

    /**
     * @param minor minor value
     */
    public void setMinor(Integer minor) {
        this.minor = minor;
    }


    /**
     * The team identifier
     */
    private String teamID;

    /**
     * @return teamID
     */
    public String getTeamID() {
        return teamID;
    }

    /**
     * @param teamID The team identifier
     */
    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }


    /**
     * Time the beacon region was saved
     */
    private Date cachedAt;

    /**
     * @return a Date object of the time at the time the beacon region was saved
     */
    public Date getCachedAt() {
        return cachedAt;
    }

    /**
     * @param cachedAt The date when the cached region was created
     */
    public void setCachedAt(Date cachedAt) {
        this.cachedAt = cachedAt;
    }


    /**
     * Whether this region is monitor only. Default false.
     */
    private boolean monitorOnly;

    /**
     * @return monitorOnly value
     */
    public boolean getMonitorOnly() {
        return monitorOnly;
    }

    /**
     * @param monitorOnly the monitorOnly value
     */
    public void setMonitorOnly(boolean monitorOnly) {
        this.monitorOnly = monitorOnly;
    }


    private boolean isAppManaged;

    /**
     * Returns if this object is managed by the app. Default false.
     */
    public Boolean isAppManaged() {
        return isAppManaged;
    }

    /**
     * set whether or not this region is managed by the app.
     */
    public void setIsAppManaged(boolean appManaged) {
        this.isAppManaged = appManaged;
    }


    private String keepAliveProximityUUID;

    /**
     * @return proximityUUID used for keepAlive
     */
    public String getKeepAliveProximityUUID() {
        return keepAliveProximityUUID;
    }

    /**
     * @param keepAliveProximityUUID sets the keepalive proximity UUID
     */
    public void setKeepAliveProximityUUID(String keepAliveProximityUUID) {
        this.keepAliveProximityUUID = keepAliveProximityUUID;
    }

    public void setKeepAliveProximityUUIDStringUpperCase() {
        if (keepAliveProximityUUID != null) {
            keepAliveProximityUUID = keepAliveProximityUUID.toUpperCase(Locale.US);
        }
    }


    private Integer keepAliveMajor;

    /**
     * @return The keepalive major value
     */
    public Integer getKeepAliveMajor() {
        return keepAliveMajor;
    }

    /**
     * @param keepAliveMajor The value of major used for keepAlive
     */
    public void setKeepAliveMajor(Integer keepAliveMajor) {
        this.keepAliveMajor = keepAliveMajor;
    }


    private Integer keepAliveMinor;

    /**
     * @return The keepalive minor value
     */
    public Integer getKeepAliveMinor() {
        return keepAliveMinor;
    }

    /**
     * @param keepAliveMinor The value of minor used for keepAlive
     */
    public void setKeepAliveMinor(Integer keepAliveMinor) {
        this.keepAliveMinor = keepAliveMinor;
    }


    private String namespaceID;

    /**
     * @return The namespaceID
     */
    public String getNamespaceID() {
        return namespaceID;
    }


    /**
     * @param namespaceID The value of the namespace identifier
     */
    public void setNamespaceID(String namespaceID) {
        this.namespaceID = namespaceID;
    }


    /**
     * @param beaconMode Checks if this region has the required configuration to support the requested beaconMode
     * @return indicating whether or not this region can support the supplied beacon mode
     */
    public boolean supportsBeaconMode(BCBeaconMode beaconMode) {
        // A null mode is never supported.
        if (beaconMode == null) {
            return false;
        }

        boolean supported = true;

        // IDs 1, 5 and 6 need nothing. IDs 2 and 3 need a non-empty proximity UUID, 4 needs a
        // non-empty namespace, and 7 needs both. Any other ID is unsupported.
        switch (beaconMode.getBeaconModeID()) {
            case 1:
                //always supported
                break;
            case 2:
                supported = getProximityUUIDString() != null && getProximityUUIDString().length() > 0;
                break;
            case 3:
                supported = getProximityUUIDString() != null && getProximityUUIDString().length() > 0;
                break;
            case 4:
                supported = getNamespaceID() != null && getNamespaceID().length() > 0;
                break;
            case 5:
                //always supported
                break;
            case 6:
                //always supported
                break;
            case 7:
                supported = getProximityUUIDString() != null && getProximityUUIDString().length() > 0 && getNamespaceID() != null && getNamespaceID().length() > 0;
                break;


            default:
                //unknown beacon mode ID
                supported = false;
        }
        return supported;
    }

    public BCBeaconRegion() {}

    /**
     * @param proximityUUID The proximity UUID
     * @param regionIdentifier The identifier
     */
    public BCBeaconRegion(String proximityUUID, String regionIdentifier) {
        // The UUID is uppercased on construction. The plain setter does not uppercase it.
        this.proximityUUID = proximityUUID;
        this.regionIdentifier = regionIdentifier;
        setProximityUUIDStringUpperCase();
    }

    /**
     * @param proximityUUID The proximity UUID
     * @param major The major value used to specify a region's beacons
     * @param regionIdentifier The identifier
     */
    public BCBeaconRegion(String proximityUUID, Integer major, String regionIdentifier) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.regionIdentifier = regionIdentifier;
        setProximityUUIDStringUpperCase();
    }



    /**
     * Equality uses only major, minor, proximity UUID and namespace. id, name, identifier, team,
     * cache time, keep-alive values and flags are ignored. UUID and namespace are compared without
     * regard to case.
     */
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

        BCBeaconRegion other = (BCBeaconRegion) obj;

        if (major == null) {
            if (other.major != null) {
                return false;
            }
        } else if (!major.equals(other.major)) {
            return false;
        }
        if (minor == null) {
            if (other.minor != null) {
                return false;
            }
        } else if (!minor.equals(other.minor)) {
            return false;
        }
        if (proximityUUID == null) {
            if (other.proximityUUID != null) {
                return false;
            }
        } else if (!proximityUUID.equalsIgnoreCase(other.proximityUUID)) {
            return false;
        }
        if (namespaceID == null) {
            if (other.namespaceID != null) {
                return false;
            }
        } else if (!namespaceID.equalsIgnoreCase(other.namespaceID)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The hash is combined over the same four fields that equals compares.
        final int prime = 31;
        int result = 1;

        result = prime * result + ((major == null) ? 0 : major.hashCode());
        result = prime * result + ((minor == null) ? 0 : minor.hashCode());
        result = prime * result + ((proximityUUID == null) ? 0 : proximityUUID.toLowerCase(Locale.US).hashCode());
        result = prime * result + ((namespaceID == null) ? 0 : namespaceID.toLowerCase(Locale.US).hashCode());

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(regionIdentifier);
        parcel.writeString(proximityUUID);
        // writeValue carries nulls, so a null major or minor reads back as null rather than 0.
        parcel.writeValue(major);
        parcel.writeValue(minor);
        parcel.writeString(teamID);
        // cachedAt travels as epoch milliseconds in a Long, or as null when unset.
        parcel.writeValue(cachedAt == null ? null : cachedAt.getTime());
        // Booleans are written as int 1 or 0.
        parcel.writeInt((isAppManaged ? 1 : 0));
        parcel.writeString(keepAliveProximityUUID);
        parcel.writeValue(keepAliveMajor);
        parcel.writeValue(keepAliveMinor);
        parcel.writeString(namespaceID);
        parcel.writeInt((monitorOnly ? 1 : 0));
    }

    /**
     * Reads in the same order writeToParcel writes. Both UUIDs are uppercased on read, so a region
     * set in lowercase through a setter comes back uppercase.
     */
    private BCBeaconRegion(Parcel parcel) {
        id = parcel.readString();
        name = parcel.readString();
        regionIdentifier = parcel.readString();
        proximityUUID = parcel.readString();
        setProximityUUIDStringUpperCase();
        major = (Integer) parcel.readValue(Integer.class.getClassLoader());
        minor = (Integer) parcel.readValue(Integer.class.getClassLoader());
        teamID = parcel.readString();
        Long cachedAt = (Long) parcel.readValue(Long.class.getClassLoader());
        if (cachedAt != null) {
            this.cachedAt = new Date(cachedAt);
        }
        // isAppManaged needs exactly 1, while monitorOnly below accepts any positive value; the
        // writer only emits 1 or 0.
        isAppManaged = parcel.readInt() == 1;
        keepAliveProximityUUID = parcel.readString();
        setKeepAliveProximityUUIDStringUpperCase();
        keepAliveMajor = (Integer) parcel.readValue(Integer.class.getClassLoader());
        keepAliveMinor = (Integer) parcel.readValue(Integer.class.getClassLoader());
        namespaceID = parcel.readString();
        monitorOnly = parcel.readInt() > 0;

    }

    public static final Parcelable.Creator<BCBeaconRegion> CREATOR = new Parcelable.Creator<BCBeaconRegion>() {
        public BCBeaconRegion createFromParcel(Parcel p) {
            return new BCBeaconRegion(p);
        }

        public BCBeaconRegion[] newArray(int size) {
            return new BCBeaconRegion[size];
        }
    };
}
