/*
 * Builds paginated fetch requests that fill the local cache with beacons, sites, beacon regions
 * and beacon access summaries, then runs them through a Paginator. Each static factory sets an
 * operation type, a relative URL and, where the request filters, a query parameter map, and most
 * of them throw when their key argument is null. Calling execute builds a Paginator from the URL
 * and parameters stored at that moment and starts it. Calling cancel stops that paginator and
 * marks the operation cancelled, so the factories and setters must finish their work before
 * execute is first called.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 * Paginated request operations that fetch data for the local cache
 */
final class BeaconCacheOperation extends BCOperation {


    /**
     * Starts as an empty map, so a request with no filter sends no query parameters; each factory
     * that filters swaps in a fresh map rather than adding to this one.
     */
    private Map<String, String> queryParams = new HashMap<>();
    private String siteId;
    private String ibeaconKey;
    private String bluetoothAddress;
    private String eddystoneUid;
    private Date modifiedAfter;
    private Location location;
    /**
     * Null until the first execute call; after that the same instance is reused, so parameters or
     * a URL changed later do not reach it.
     */
    private Paginator paginator;

    public void setQueryParams(Map<String, String> queryParams) {

        this.queryParams = queryParams;
    }

    public String getSiteId() {

        return siteId;
    }

    public void setSiteId(String siteId) {

        this.siteId = siteId;
    }

    public String getIbeaconKey() {

        return ibeaconKey;
    }

    public void setIbeaconKey(String ibeaconKey) {

        this.ibeaconKey = ibeaconKey;
    }

    public String getBluetoothAddress() {

        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {

        this.bluetoothAddress = bluetoothAddress;
    }

    public String getEddystoneUid() {
        return eddystoneUid;
    }

    public void setEddystoneUid(String eddystoneUid) {
        this.eddystoneUid = eddystoneUid;
    }

    public Date getModifiedAfter() {

        return modifiedAfter;
    }

    public void setModifiedAfter(Date modifiedAfter) {

        this.modifiedAfter = modifiedAfter;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Paginator getPaginator() {
        return paginator;
    }

    public BeaconCacheOperation() {

    }

    /**
     * No null check here: a null date leaves the parameters empty and asks for every beacon of the
     * app, while a date is sent as modifiedAfter in DateFormatter's format so only changed beacons
     * come back.
     */
    public static BeaconCacheOperation beaconsForAppSince(Date modifiedAfter) {
        BeaconCacheOperation operation = new BeaconCacheOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP);
        operation.setUrl("beacons");
        operation.setModifiedAfter(modifiedAfter);
        if (modifiedAfter != null) {
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            operation.setModifiedAfter(modifiedAfter);
            operation.setQueryParams(queryParams);
        }

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingAllBeaconsForAppModifiedAfter " + modifiedAfter);

        return operation;
    }

    /**
     * The site id becomes a path segment, so "s1" gives "sites/s1/beacons"; a null id throws
     * before any operation is built, and modifiedAfter filters the same way as for app beacons.
     */
    public static BeaconCacheOperation beaconsInSite(String siteId, Date modifiedAfter) throws Exception {
        BeaconCacheOperation operation = null;
        if (siteId != null) {
            operation = new BeaconCacheOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
            operation.setUrl("sites/" + siteId + "/beacons");
            operation.setSiteId(siteId);
            operation.setModifiedAfter(modifiedAfter);
            if (modifiedAfter != null) {
                Map<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("modifiedAfter", DateFormatter.format(modifiedAfter));
                operation.setQueryParams(queryParams);
            }

            BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingBeaconsInSiteWithSiteID " + operation.getSiteId() + " modifiedAfter " + operation.getModifiedAfter());
        } else {
            throw new Exception("Expected String is null");
        }
        return operation;
    }

    /**
     * Unlike the iBeacon lookup, the address goes into the path and no query parameters are sent,
     * so a Bluetooth address "X" requests "beacons/X/nearby".
     */
    public static BeaconCacheOperation nearbyBeaconByBluetoothAddress(String bluetoothAddress) throws Exception {
        BeaconCacheOperation operation = null;

        if (bluetoothAddress != null) {
            operation = new BeaconCacheOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS);
            operation.setUrl("beacons/" + bluetoothAddress + "/nearby");
            operation.setBluetoothAddress(bluetoothAddress);
            BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithBluetoothAddress " + operation.getBluetoothAddress());
        } else {
            throw new Exception("Expected String is null");
        }

        return operation;
    }

    public static BeaconCacheOperation nearbyBeaconByIbeaconKey(String ibeaconKey) throws Exception {
        BeaconCacheOperation operation = null;

        if (ibeaconKey != null) {
            operation = new BeaconCacheOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
            operation.setUrl("beacons/nearby");
            operation.setIbeaconKey(ibeaconKey);

            // The key is split on colons into up to three query values, so "abc:100:7" sends
            // proximityUUID=abc, major=100 and minor=7, while "abc" alone sends only
            // proximityUUID.
            String[] ibeaconKeys = ibeaconKey.split(":");

            Map<String, String> queryParams = new HashMap<String, String>();
            if (ibeaconKeys.length > 0) queryParams.put("proximityUUID", ibeaconKeys[0]);
            if (ibeaconKeys.length > 1) queryParams.put("major", ibeaconKeys[1]);
            if (ibeaconKeys.length > 2) queryParams.put("minor", ibeaconKeys[2]);

            operation.setQueryParams(queryParams);
            BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithIBeaconKey " + operation.getIbeaconKey());
        } else {
            throw new Exception("Expected String is null");
        }
        return operation;
    }

    /**
     * Same path form as the Bluetooth lookup, with the Eddystone UID as the path segment; the
     * error message differs from the other null checks.
     */
    public static BeaconCacheOperation nearbyBeaconByEddystoneUid(String eddystoneUid) throws Exception {
        BeaconCacheOperation operation = null;
        if (eddystoneUid != null) {
            operation = new BeaconCacheOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID);
            operation.setUrl("beacons/" + eddystoneUid + "/nearby");
            operation.setEddystoneUid(eddystoneUid);
            BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithEddystoneUIDString " + operation.getEddystoneUid());
        } else {
            throw new Exception("Eddystone UID is null.");
        }
        return operation;
    }

    /**
     * Mirrors beaconsForAppSince for sites: a null date sends no filter, otherwise modifiedAfter
     * is sent in DateFormatter's format.
     */
    public static BeaconCacheOperation sitesForAppSince(Date modified_after) {
        BeaconCacheOperation operation = new BeaconCacheOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP);
        operation.setUrl("sites");
        operation.setModifiedAfter(modified_after);
        if (modified_after != null) {
            Map<String, String> queryParams = new HashMap<String, String>();
            queryParams.put("modifiedAfter", DateFormatter.format(modified_after));
            operation.setQueryParams(queryParams);
        }
        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingAllSitesForAppModifiedAfter " + operation.getModifiedAfter());

        return operation;
    }

    public static BeaconCacheOperation sitesNearLocation(Location location) throws Exception {
        BeaconCacheOperation operation = null;
        if (location != null) {
            operation = new BeaconCacheOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION);
            operation.setUrl("sites/nearby");
            operation.setLocation(location);

            // Latitude and longitude are turned into strings with String.valueOf, while distance
            // is the fixed value 3219 and does not depend on the location passed in.
            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());
            String distance = String.valueOf(3219);
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("latitude", latitude);
            queryParams.put("longitude", longitude);
            queryParams.put("distance", distance);
            operation.setQueryParams(queryParams);
            BCLog.Log.d("BCPaginatedRequestOperation", "PRO for SitesNearbyLocation");
        } else {
            throw new Exception("Expected Location is null");
        }

        return operation;
    }

    /**
     * The app token is placed in the path and no query parameters are set, so this request is
     * never filtered by date.
     */
    public static BeaconCacheOperation beaconRegionsForApp(String appToken) throws Exception {
        BeaconCacheOperation operation = null;
        if (appToken != null) {
            operation = new BeaconCacheOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
            operation.setUrl("apps/" + appToken + "/beaconRegions");
            BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconRegions for appToken " + appToken);

        } else {
            throw new Exception("Expected String is null");
        }

        return operation;
    }

    /**
     * Uses the same path as beaconsInSite but adds resultsAsAccessSummary=true and never sends
     * modifiedAfter, so the cache gets summaries for the whole site each time.
     */
    public static BeaconCacheOperation accessSummariesInSite(String siteId) throws Exception {
        BeaconCacheOperation beaconCacheOperation = null;
        if (siteId != null) {
            beaconCacheOperation = new BeaconCacheOperation();
            beaconCacheOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID);
            beaconCacheOperation.setUrl(String.format("sites/%s/beacons", siteId));
            beaconCacheOperation.setSiteId(siteId);

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("resultsAsAccessSummary", "true");
            beaconCacheOperation.setQueryParams(queryParams);
        } else {
            throw new Exception("site id is null");

        }
        return beaconCacheOperation;
    }

    /**
     * App-wide form of the access summary request: same "beacons" path as beaconsForAppSince, with
     * only the resultsAsAccessSummary flag set.
     */
    public static BeaconCacheOperation allAccessSummariesForApp() throws Exception {
        BeaconCacheOperation beaconCacheOperation = new BeaconCacheOperation();
        beaconCacheOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP);
        beaconCacheOperation.setUrl("beacons");

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("resultsAsAccessSummary", "true");
        beaconCacheOperation.setQueryParams(queryParams);

        return beaconCacheOperation;
    }

    public void execute(OperationListener listener, OperationHandler handler) {
        BCLog.Log.d("BCPaginatedRequestOperation", "Executing operation " + getType());

        // Only the first call creates the Paginator with this listener and handler; later calls
        // restart the existing one, ignoring the listener and handler they pass.
        if(paginator == null) {
            paginator = new Paginator(this, getUrl(), queryParams, listener, handler);
        }
        paginator.start();
    }

    // Cancels the running paginator and marks this operation as cancelled
    @Override
    public synchronized void cancel() {
        // If execute was never called there is no paginator to stop, but the state is still set to
        // cancelled.
        if(paginator != null) {
            paginator.cancel();
        }
        setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

}
