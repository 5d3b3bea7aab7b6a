/*
 * Abstract base for queued network operations: it holds a URL, a paused flag, a lifecycle state
 * and an operation type, each read and written under a lock. The type drives everything else: the
 * is...Operation predicates group types into families, and shouldStart uses connectivity and cache
 * checks to decide whether an operation is worth running. deliverResult then hands control to the
 * concrete subclass's own execute or start method. An operation starts in the READY state with an
 * empty URL, and its type stays null until setType is called.
 */
package com.valtenor.sdk;

import static com.valtenor.sdk.BCOperation.BCOperationState.BC_OPERATION_READY_STATE;
import static com.valtenor.sdk.BCOperation.BCOperationType.*;

/**
 * The base class for operations.
 */
abstract class BCOperation
{


    /**
     * Locks on the current url string itself, so setUrl must not be passed null, or every later
     * getUrl or setUrl throws NullPointerException on entering the block.
     */
    public String getUrl() {
        synchronized (url) {
            return url;
        }
    }

    public void setUrl(final String _url)
    {
        synchronized (url) {
            url = _url;
        }
    }

    /**
     * Locks on the Boolean value object, which starts as false; passing null to setPaused makes
     * later calls throw NullPointerException here.
     */
    public Boolean getPaused() {
        synchronized (paused) {
            return paused;
        }
    }

    public void setPaused(final Boolean pause)
    {
        synchronized (paused) {
            this.paused = pause;
        }
    }

    public BCOperation() {}

    /**
     * A dedicated final lock is used for state, because the state field itself is reassigned.
     */
    private final Object stateLock = new Object();
    public BCOperationState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public void setState(BCOperationState state) {
        synchronized (stateLock) {
            this.state = state;
        }
    }

    /**
     * Until setType is called the type is null, so every is...Operation predicate returns false
     * and shouldStart skips all of its type-specific checks.
     */
    private final Object typeLock = new Object();
    public BCOperationType getType() {
        synchronized (typeLock) {
            return type;
        }
    }

    public void setType(BCOperationType _type)
    {
        synchronized (typeLock) {
            type = _type;
        }
    }

    /**
     * Each constant selects behaviour only through identity comparisons in this class; no ordinal
     * or name is read here.
     */
    public enum BCOperationType
    {
        BC_OPERATION_TYPE_UNKNOWN,
        BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION,
        BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY,
        BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP,
        BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP,
        BC_OPERATION_TYPE_POST_BEACON_VISITS,
        BC_OPERATION_TYPE_POST_EVENTS,
        BC_OPERATION_TYPE_CACHE_BEACON_REGIONS,
        BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
        BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN,
        BC_OPERATION_TYPE_GET_PLATFORM_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES,
        BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
        BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_MODES,
        BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
        BC_OPERATION_TYPE_GET_BEACON_VERSION,
        BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION,
        BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION,
        BC_OPERATION_TYPE_LATEST_BEACON,
        BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE,
        BC_OPERATION_TYPE_GET_APP_TOKEN,
        BC_OPERATION_TYPE_GET_TEAMS,
        BC_OPERATION_TYPE_GET_APPS,
        BC_OPERATION_TYPE_GET_TEAMMATES,
        BC_OPERATION_TYPE_GET_SITES,
        BC_OPERATION_TYPE_GET_CATEGORIES,
        BC_OPERATION_TYPE_GET_BEACONS,
        BC_OPERATION_TYPE_GET_TEAM_INVITES,
        BC_OPERATION_TYPE_SEND_TEAM_INVITE,
        BC_OPERATION_TYPE_GET_ALERTS,
        BC_OPERATION_TYPE_GET_TEAM_INSIGHTS,
        BC_OPERATION_TYPE_GET_SITE_INSIGHTS,
        BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS,
        BC_OPERATION_TYPE_GET_BEACON_INSIGHTS,
        BC_OPERATION_TYPE_GET_APP_INSIGHTS,
        BC_OPERATION_TYPE_CREATE_BEACON,
        BC_OPERATION_TYPE_UPDATE_BEACON,
        BC_OPERATION_TYPE_MOVE_BEACON,
        BC_OPERATION_TYPE_DELETE_BEACON,
        BC_OPERATION_TYPE_CREATE_TEAM,
        BC_OPERATION_TYPE_UPDATE_TEAM,
        BC_OPERATION_TYPE_DELETE_TEAM,
        BC_OPERATION_TYPE_SWITCH_TO_TEAM,
        BC_OPERATION_TYPE_CREATE_APP,
        BC_OPERATION_TYPE_UPDATE_APP,
        BC_OPERATION_TYPE_DELETE_APP,
        BC_OPERATION_TYPE_CREATE_SITE,
        BC_OPERATION_TYPE_UPDATE_SITE,
        BC_OPERATION_TYPE_DELETE_SITE,
        BC_OPERATION_TYPE_CREATE_CATEGORY,
        BC_OPERATION_TYPE_CREATE_CATEGORIES,
        BC_OPERATION_TYPE_UPDATE_CATEGORY,
        BC_OPERATION_TYPE_DELETE_CATEGORY,
        BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER,
        BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP,
        BC_OPERATION_TYPE_CACHE_APP_WITH_APP_TOKEN,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID,
        BC_OPERATION_TYPE_START_PURRING,
        BC_OPERATION_TYPE_GET_MILK,
        BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS,
        BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM
    }

    /**
     * Nothing in this class moves an operation between these states except setState; isFinished
     * and isCancelled only compare against them.
     */
    public enum BCOperationState
    {
        BC_OPERATION_PAUSED_STATE,
        BC_OPERATION_READY_STATE,
        BC_OPERATION_EXECUTING_STATE,
        BC_OPERATION_FINISHED_STATE,
        BC_OPERATION_CANCELLED_STATE
    }

    /**
     * Volatile makes each write visible to other threads, while the accessor locks serialise reads
     * and writes.
     */
    private volatile String url = "";
    private volatile Boolean paused = false;
    private volatile BCOperationState state = BC_OPERATION_READY_STATE;
    private volatile BCOperationType type;

    /**
     * Besides the eight cache types, GET_BEACONS also counts as a beacon cache operation; every
     * type matched by isAppCacheOperation, isNearbyOrSiteBeaconOperation and
     * isAccessSummaryOperation is also matched here.
     */
    public boolean isBeaconCacheOperation(){
        return (  this.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP
                || this.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID
                || this.getType() == BC_OPERATION_TYPE_GET_BEACONS);
    }

    /**
     * Matches only the two app-wide beacon types, both of which also satisfy
     * isBeaconCacheOperation.
     */
    public boolean isAppCacheOperation(){
        return (this.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP
                || this.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP);
    }

    /**
     * Groups the types scoped to one site or one nearby beacon; the app-wide types and the
     * single-beacon lookup by Bluetooth address are excluded.
     */
    public boolean isNearbyOrSiteBeaconOperation(){
        return (this.getType() == BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID
                || this.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
    }

    /**
     * GET_SITES is grouped with the three site cache types, so a GET_SITES operation is treated as
     * a site operation.
     */
    public boolean isSiteOperation(){
        return (this.getType() == BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP
                || this.getType() == BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION
                || this.getType() == BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID
                || this.getType() == BC_OPERATION_TYPE_GET_SITES);
    }

    public boolean isBeaconRegionOperation(){
        return this.getType() == BC_OPERATION_TYPE_CACHE_BEACON_REGIONS;
    }

    /**
     * Both matching types also satisfy isBeaconCacheOperation, and the site-scoped one also
     * satisfies isNearbyOrSiteBeaconOperation.
     */
    public boolean isAccessSummaryOperation(){
        return this.getType() == BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID
                || this.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP;
    }

    /**
     * Dispatches on the runtime subclass: beacon cache and post operations receive both listener
     * and handler, get operations receive only the listener, and any other subclass does nothing.
     */
    public void deliverResult(OperationHandler handler, OperationListener listener){
        if (this instanceof BeaconCacheOperation) {

            ((BeaconCacheOperation)this).execute(listener, handler);
        }
        else if (this instanceof GetObjectsOperation){

            ((GetObjectsOperation)this).start(listener);
        }
        else if (this instanceof PostObjectsOperation) {

            ((PostObjectsOperation)this).execute(listener, handler);
        }
    }

    public boolean isFinished() {
        return (BCOperationState.BC_OPERATION_FINISHED_STATE == this.getState());
    }

    public boolean isCancelled() {
        return (BCOperationState.BC_OPERATION_CANCELLED_STATE == this.getState());
    }

    abstract void cancel();

    /**
     * Returns false with no network, whatever the type. Otherwise each cache type skips work the
     * beacon cache says is still current; types not listed here always start.
     */
    public boolean shouldStart() {
        // Starting from true means any subclass or type with no branch below always starts when
        // the device is connected.
        boolean shouldStart = true;

        // Connectivity is checked first, so with no network nothing else is consulted and the
        // method returns false.
        if (!ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext())) {
            shouldStart = false;
        } else if (this instanceof BeaconCacheOperation) {
            BeaconCacheOperation beaconOperation = (BeaconCacheOperation) this;
            // For this type, a false result from isSyncFresh skips the operation, and true lets it
            // run.
            if (beaconOperation.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP) {
                if (!ServiceLocator.getInstance().getBeaconCache().isSyncFresh()){
                    shouldStart = false;
                }
            } else if (beaconOperation.getType() == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                // With a modifiedAfter value the operation starts only when isRefreshNeeded is
                // true; without one it starts only when isFullSyncRecent is true.
                if (beaconOperation.getModifiedAfter() != null) {
                    if (!ServiceLocator.getInstance().getBeaconCache().isRefreshNeeded()) {
                        shouldStart = false;
                    }
                }
                else if (!ServiceLocator.getInstance().getBeaconCache().isFullSyncRecent()) {
                    shouldStart = false;
                }
            }else if (beaconOperation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                // A beacon not yet in the cache (null) always starts the lookup; a cached beacon
                // whose status is SYNCED or UNAUTHORIZED skips it.
                BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconCache().getBeaconByIBeaconKey(beaconOperation.getIbeaconKey());
                if (beacon != null && (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED
                        || beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED))  {
                    shouldStart = false;
                }
            }else if (beaconOperation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                // Unlike the iBeacon branch, this one uses isSynced, so only that check decides
                // whether a cached beacon is skipped.
                BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconCache().getBeaconByBluetoothAddress(beaconOperation.getBluetoothAddress());
                if (beacon != null && beacon.isSynced()) {
                    shouldStart = false;
                }
            } else if (beaconOperation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconCache().getBeaconByEddystoneUid(beaconOperation.getEddystoneUid());
                if (beacon != null && beacon.isSynced()) {
                    shouldStart = false;
                }
            } else if (beaconOperation.getType() == BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID){
                // The site id is passed to the beacon cache, and a false result from
                // isSiteSyncAllowed prevents the summary download.
                if (!ServiceLocator.getInstance().getBeaconCache().isSiteSyncAllowed(beaconOperation.getSiteId())){
                    shouldStart = false;
                }
            } else if (beaconOperation.getType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                // With modifiedAfter set, the operation runs only if isSiteSyncStale is true for
                // the site; otherwise it runs only if isSiteSyncDue is true.
                if (beaconOperation.getModifiedAfter() != null) {
                    if (!ServiceLocator.getInstance().getBeaconCache().isSiteSyncStale(beaconOperation.getSiteId())) {
                        shouldStart = false;
                    }
                }else if (!ServiceLocator.getInstance().getBeaconCache().isSiteSyncDue(beaconOperation.getSiteId())){
                    shouldStart = false;
                }
            } else if (beaconOperation.getType() == BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP){
                // Although this branch sits among beacon cache types, it asks the site cache
                // manager, not the beacon cache, whether to run.
                if (!ServiceLocator.getInstance().getSiteCacheManager().isSyncStale()){
                    shouldStart = false;
                }
            } else if (beaconOperation.getType() == BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                // skip when still within 250 m of the last known location
                if (DownloadOperationManager.getLastLocation() != null){
                    // distanceTo returns metres: if the new location is 180 m from the last one,
                    // 180 < 250 and the operation is skipped; at 300 m it starts. With no last
                    // location it always starts.
                    if (beaconOperation.getLocation().distanceTo(DownloadOperationManager.getLastLocation()) < 250){
                        shouldStart = false;
                    }
                }
            }
         
        } else if (this instanceof GetObjectsOperation) {
            GetObjectsOperation objectsOperation = (GetObjectsOperation) this;
            // For this get operation the path value is used as the Bluetooth address key for the
            // cache lookup.
            if (objectsOperation.getType() == BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS){
                BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconCache().getBeaconByBluetoothAddress(objectsOperation.getPath());
                if(beacon != null && beacon.isSynced()) {
                   shouldStart = false;
                }
            } else if (objectsOperation.getType() == BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID){
                // The operation runs only when the site id is already present in the site cache; a
                // null lookup result skips it.
                if (ServiceLocator.getInstance().getSiteCacheManager().getSite(objectsOperation.getObjectId()) == null){
                    shouldStart = false;
                }
            }
        }

        // The two debug lines are logged only for operations that will start, and they include the
        // type and the current URL.
        if (shouldStart) {
            BCLog.Log.d("BCOperation", "OPERATION SHOULD START for " + this.getType());
            BCLog.Log.d("BCOperation", "executing operation at " + getUrl());
        }
        return shouldStart;
    }

}
