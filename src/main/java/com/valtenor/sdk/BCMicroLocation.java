package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the sites, per-site beacons and flat beacon list seen at one moment; equality and hashing
 * depend on the timestamp alone.
 */
@SuppressWarnings("unused")
public class BCMicroLocation implements Parcelable {

    private final static String TAG = "BCMicroLocation";

    /**
     *  A list of all the sites.
     */
    @SerializedName("sites")
    private BCSiteInternal[] mSites;
    /**
     *  A list of BCBeacons for each site.
     */
    @SerializedName("beaconsForSiteID")
    private Map<String, BCBeaconInternal[]> mBeaconsForSiteID;


    /**
     *  Get List of Sites
     *  @return A list of BCSites
     */
    public List<BCSite> getSites() {
        // Returns a fixed-size view over the internal array, so add or remove throws while set
        // writes through.
        return mSites == null ? null : Arrays.<BCSite>asList(mSites);
    }
    public void setSites(List<BCSite> sites) {
        // Throws ArrayStoreException if any element is a BCSite that is not a BCSiteInternal.
        this.mSites = sites.toArray(new BCSiteInternal[sites.size()]);
    }

    /**
     *  Get Map of Beacons
     *  @return A Map of keys sites and list of BCBeacons
     */
    public Map<String, List<BCBeacon>> getBeaconsForSiteID() {
        final Map<String, List<BCBeacon>> returnBeaconsForSiteID = new HashMap<>();
        // Throws NullPointerException if mBeaconsForSiteID was set to null; each list is a
        // fixed-size view over the stored array.
        for (Map.Entry<String, BCBeaconInternal[]> entry : mBeaconsForSiteID.entrySet()) {
            returnBeaconsForSiteID.put(entry.getKey(), Arrays.<BCBeacon>asList(entry.getValue()));
        }
        return returnBeaconsForSiteID;
    }

    public void setBeaconsForSiteID(Map<String, List<BCBeaconInternal>> setBeaconsForSiteID) {
        Map<String, BCBeaconInternal[]> transformedHashMap = new HashMap<>();
        for (Map.Entry<String, List<BCBeaconInternal>> entry : setBeaconsForSiteID.entrySet()) {
            transformedHashMap.put(entry.getKey(), entry.getValue().toArray(new BCBeaconInternal[entry.getValue().size()]));
        }
        this.mBeaconsForSiteID = transformedHashMap;
    }

    /**
     *  Get List of Beacons
     *  @return A list of BCBeacons
     */
    public List<BCBeacon> getBeacons() {
        // The flat list is built once from the per-site map and then cached; later changes to the
        // per-site map are not reflected.
        if (mAllBeacons != null) {
            return mAllBeacons;
        } else if (mBeaconsForSiteID == null) {
            return new ArrayList<>();
        }
        mAllBeacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
        for (BCBeaconInternal[] beaconsCollection : mBeaconsForSiteID.values()) {
            mAllBeacons.addAll(Arrays.asList(beaconsCollection));
        }
        return mAllBeacons;
    }

    public void setBeacons(List<BCBeacon> beacons) {
        this.mAllBeacons = beacons;
    }

    @SerializedName("beacons")
    private List<BCBeacon> mAllBeacons;

    /**
     *  Timestamp when the BCMicroLocation was created
     */
    public Date getTimestamp() {
        return mTimestamp;
    }
    public void setTimestamp(Date timestamp) {
        this.mTimestamp = timestamp;
    }
    private Date mTimestamp;

    /**
     *  Location property
     *  @return Android location object
     */
    public Location getLocation() {
        return mLocation;
    }
    public void setLocation(Location location) {
        this.mLocation = location;
    }
    private Location mLocation;

    /**
     *  Create an empty BCMicroLocation
     */
    public BCMicroLocation() {
        mBeaconsForSiteID = new ConcurrentHashMap<>();
    }

    /**
     * Every beacon must be a BCBeaconInternal or the cast throws ClassCastException; beacons with
     * no site ID are grouped under the empty-string key.
     */
    public BCMicroLocation(Set<BCSite> sites, List<BCBeacon> beacons) {

        mSites = sites.toArray(new BCSiteInternal [sites.size()]);
        // Wraps the caller's list without copying it, so outside changes show through.
        mAllBeacons = Collections.synchronizedList(beacons);
        mBeaconsForSiteID = new ConcurrentHashMap<>();

        Map<String, List<BCBeaconInternal>> beaconsForSites = new HashMap<>();
        for (BCBeacon beacon : beacons) {
            BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;
            String key = beaconInternal.getSiteID() == null ? "" : beaconInternal.getSiteID();
            List<BCBeaconInternal> beaconsList = beaconsForSites.get(key);
            if (beaconsList == null) {
                beaconsList = new ArrayList<>();
                beaconsForSites.put(key, beaconsList);
            }
            beaconsList.add(beaconInternal);
        }
        // This replaces the ConcurrentHashMap set two lines above with a plain HashMap.
        setBeaconsForSiteID(beaconsForSites);
    }

    /// ----------------------------------------------------------------------------
    /// @name Custom Queries
    /// ----------------------------------------------------------------------------

    /**
     *  Get all BCSites that contain Beacons that are in proximity
     *
     *  @param proximity BCProximity of the BCBeacons to consider in the query
     *  @return List of BCSite
     */
    public List<BCSite> getSitesWithBeaconsInProximity(final BCBeacon.BCProximity proximity) {
        List<BCSite> sites = new ArrayList<>();
        // Throws NullPointerException when no sites were set; failures for single sites are logged
        // and skipped.
        for (BCSite site : mSites) {
            try {
                List<BCBeacon> beacons = getBeaconsForSite(site, proximity);
                if (beacons.size() > 0) {
                    sites.add(site);
                }
            } catch (Exception ex) {
                BCLog.Log.e(TAG, ex.toString());
            }
        }
        return sites;
    }

    /**
     *  Get all BCSites that contain Categories that are in a given proximity
     *
     *  @param proximity BCProximity of the BCBeacons to consider in the query
     *  @return List of BCSite
     */
    public List<BCSite> getSitesWithCategoriesInProximity(final BCBeacon.BCProximity proximity) {
        List<BCSite> sites = new ArrayList<>();
        for (BCSite site : mSites) {
            try {
                List<BCCategory> categories = getCategoriesForSite(site, proximity);
                if (categories.size() > 0) {
                    sites.add(site);
                }
            } catch (Exception ex) {
                BCLog.Log.e(TAG, ex.toString());
            }
        }
        return sites;
    }

    /**
     *  Get all BCBeacons at a given BCSite that are in a given proximity
     *  @param site BCSite to perform the filtering on
     *  @param proximity BCProximity of the BCBeacons to consider in the query
     *  @return List of BCBeacon
     */
    public List<BCBeacon> getBeaconsForSite(BCSite site, BCBeacon.BCProximity proximity) throws Exception {

        List<BCBeacon> filteredBeacons = new ArrayList<>();
        if (site == null) {
            throw new Exception("Expected BCSite is null");
        }
        // A site whose ID has no entry yields an empty list, not an error.
        BCBeaconInternal[] beaconArray = mBeaconsForSiteID.get(site.getSiteID());

        if (beaconArray != null) {
            List<BCBeacon> beacons = Arrays.<BCBeacon>asList(beaconArray);
            if (beacons.size() > 0) {
                filteredBeacons = ListFilters.filterByProximity(beacons, proximity);
                // Filters by proximity first, then sorts by accuracy with the true argument.
                filteredBeacons = ListFilters.sortBeaconsByAccuracy(filteredBeacons, true);
            }
        }
        return filteredBeacons;
    }

    /**
     *  Get all BCCategories at a given BCSite that are in a given proximity
     *  @param site BCSite to perform the filtering on
     *  @param proximity BCProximity of the BCBeacons that have the Categories to consider in the query
     *  @return List of BCCategory
     */
    public List<BCCategory> getCategoriesForSite(BCSite site, BCBeacon.BCProximity proximity) throws Exception {
        if (site == null) {
            throw new Exception("Expected BCSite is null");
        }
        List<BCBeacon> beacons = getBeaconsForSite(site, proximity);
        List<BCCategory> categories;
        if (beacons.size() > 0) {
            categories = new ArrayList<>();
            for (BCBeacon beacon : beacons) {
                if (beacon.getCategories() != null && beacon.getCategories().length > 0) {
                    categories.addAll(Arrays.asList(beacon.getCategories()));
                }
            }
        } else {
            categories = new ArrayList<>();
        }
        return categories;
    }

    /**
     * Returns a MapPoint that is deemed as the best guess location of the phone.
     * @param site           the site location
     * @return               the MapPoint derived from the immediate beacons, else from the near beacons, or null if none
     * @throws Exception
     */
    public BCMapPoint getMapPointForSite(BCSite site) throws Exception {
        BCMapPoint mapPoint;

        if (site == null) {
            throw new Exception("Expected BCSite is null");
        }
        // take the avg of all the immediates
        List<BCBeacon> beacons = getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
        // Immediate beacons are tried first; near beacons are used only when the immediate set
        // gives no point.
        mapPoint = determineMapPointForBeacons(beacons);

        if (mapPoint == null ) {
            beacons = getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
            mapPoint = determineMapPointForBeacons(beacons);
        }
        return mapPoint;
    }

    private BCMapPoint determineMapPointForBeacons(List<BCBeacon> beacons) throws Exception {
        BCMapPoint mapPoint = null;
        double x = 0.0;
        double y = 0.0;
        int pointCount = 0;
        BCMapPoint firstPoint = null;
        if (beacons == null) {
            throw new Exception("Expected List<BCBeacon> is null");
        }
        if (beacons.size() == 0) {
            mapPoint = null;
        } else if (beacons.size() == 1) {
            // With a single beacon its own MapPoint is returned as is, possibly null, and not a
            // new averaged copy.
            mapPoint =  beacons.get(0).getMapPoint();
        } else { // > 1 then take the average
            // Beacons without a MapPoint are skipped, so the mean covers only placed beacons, e.g.
            // points (2,4) and (4,8) give (3,6).
            for (BCBeacon beacon : beacons) {
                if (beacon.getMapPoint() != null) {
                    if (firstPoint == null) {
                        firstPoint = beacon.getMapPoint();
                    }
                    x += (beacon.getMapPoint().getPoint().getX());
                    y += (beacon.getMapPoint().getPoint().getY());
                    pointCount++;
                }
            }
        }
        if (pointCount > 0) {
            mapPoint = new BCMapPoint();
            // the map ID is taken from the first beacon that has a MapPoint
            mapPoint.setMapID(firstPoint.getMapID());
            mapPoint.setPoint(new BCPoint((x / (double) pointCount), (y / (double) pointCount)));
        }
        return mapPoint;
    }



    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mTimestamp == null) ? 0 : mTimestamp.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        BCMicroLocation other = (BCMicroLocation) obj;
        if (mTimestamp == null) {
            if (other.mTimestamp != null) { return false; }
        } else if (!mTimestamp.equals(other.mTimestamp)) { return false; }
        return true;
    }

    @Override public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The flat beacon list and the location are not written, so they are lost after a Parcel
        // round trip.
        out.writeTypedArray(mSites, flags);
        Bundle bundle = new Bundle();
        for (String key : mBeaconsForSiteID.keySet()) {
            List<BCBeaconInternal> beaconsList = Arrays.asList(mBeaconsForSiteID.get(key));
            bundle.putParcelableArrayList(key, new ArrayList<BCBeacon>(beaconsList));
        }
        out.writeBundle(bundle);
        // A flag byte records whether a timestamp follows.
        out.writeByte((byte) (mTimestamp != null ? 1 : 0));
        if (mTimestamp != null) {
            out.writeLong(mTimestamp.getTime());
        }
    }


    public static final Parcelable.Creator<BCMicroLocation> CREATOR = new Creator<BCMicroLocation>() {
        @Override
        public BCMicroLocation createFromParcel(final Parcel in) { return new BCMicroLocation(in); }
        @Override public BCMicroLocation[] newArray(final int size) { return new BCMicroLocation[size]; }
    };
    private BCMicroLocation(final Parcel in) {

        mSites = in.createTypedArray(BCSiteInternal.CREATOR);
        mBeaconsForSiteID = new ConcurrentHashMap<>();
        Bundle bundle = in.readBundle(BCBeaconInternal.class.getClassLoader());
        for (String key : bundle.keySet()) {
            // Bundle keys are the site IDs; each list goes back to an array to match the in-memory
            // shape.
            List<BCBeaconInternal> beaconsList = bundle.getParcelableArrayList(key);
            mBeaconsForSiteID.put(key, beaconsList.toArray(new BCBeaconInternal[beaconsList.size()]));
        }
        if (in.readByte() != 0) {
            mTimestamp = new Date(in.readLong());
        }
    }

}
