/*
 * Keeps an in-memory cache of nearby beacons and decides when to sync them with the server. Each
 * beacon is held under a generated cache identifier, with side maps from Bluetooth address,
 * iBeacon key, Eddystone UID and peripheral identifier to that identifier. Advertisements arrive
 * through onAdvertisementDiscovered, which finds or creates the beacon, filters new ones by the
 * monitored regions and then runs the app, site and beacon sync checks in that order. The sync
 * checks compare global, per-site and per-beacon BeaconTimestamps against fixed millisecond
 * windows, and queue requests on the DownloadOperationManager. handleSyncResult merges the
 * downloaded beacons back in and advances those timestamps, while ranged batches from BeaconRanger
 * are split into lists for the registered listeners.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.valtenor.sdk.BCBeacon.BCSyncStatus;
import com.valtenor.sdk.BCBeaconUpdates.BCFeatureFlags;
import com.valtenor.sdk.BCInternalDefinitions.BCCachingStatus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class BeaconCache {

    // #region Accessors

    private LocalStorageManager getStorage() {
        // Resolved lazily and only once a service context exists, so this can return null early
        // on; every caller checks for null before using storage.
        if(storage == null && ValteNorSDKService.getServiceContext() != null) {
            storage = ServiceLocator.getInstance().getLocalStorageManager();
        }
        return storage;
    }

    /**
     * Gates the region refresh in the ranging listener's onStart; enableMonitoring and
     * disableMonitoring are the public setters.
     */
    private boolean isMonitoring() {
        synchronized (monitoring) {
            return monitoring;
        }
    }

    private void setMonitoring(boolean value) {
        synchronized (monitoring) {
            monitoring = value;
        }
    }

    /**
     * Guards startDiscovering and stopDiscovering so that each runs its body only when the flag is
     * in the opposite state.
     */
    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(boolean value) {
        synchronized (running) {
            running = value;
        }
    }

    /**
     * Built on first use and then reused, so start and stop operate on the same identifier key in
     * monitoredRegions.
     */
    private BCBeaconRegion getDefaultRegion() {
        if(defaultRegion == null) {
            defaultRegion = new BCBeaconRegion(STAGING_UUID, "com.valtenor.ValteNor");
            defaultRegion.setNamespaceID("61687109E602F514C96D");
        }
        return defaultRegion;
    }

    // #endregion


    private static final String TAG = "BCBeaconManagerInternal";
    /**
     * Besides the default region, this UUID is added to every set returned by getProximityUuids.
     */
    private static final String STAGING_UUID = "61687109-905F-4436-91F8-E602F514C96D";

    /**
     * Per-beacon sync timestamps keyed by beacon ID, created on demand by getBeaconSyncState and
     * persisted under storage slot 2.
     */
    private Map<String, BeaconTimestamps> beaconSyncStates;
    /**
     * Per-site sync timestamps keyed by site ID, created on demand by getSiteSyncState and
     * persisted under storage slot 1.
     */
    private Map<String, BeaconTimestamps> siteSyncStates;
    /**
     * App-wide sync timestamps, persisted in storage slot 0 inside a map keyed by the app ID.
     */
    private BeaconTimestamps globalSyncState;
    private BeaconRanger ranger;
    private DownloadOperationManager syncer;
    private LocalStorageManager storage;
    private boolean accessEnabled;
    private BeaconExitMonitor rangingNotifier;
    private BCBeaconRegion defaultRegion;
    private BCBeaconRegionManager regionManager;
    /**
     * Primary store of cached beacons by cache identifier; the four maps below hold only cache
     * identifiers, so a lookup through them needs a second step into this map.
     */
    private Map<String, BCBeaconInternal> beaconsByCacheId;
    private Map<String, String> cacheIdByIBeaconKey;
    private Map<String, String> cacheIdByBluetoothAddress;
    private Map<String, String> cacheIdByEddystoneUid;
    private Map<String, String> cacheIdByPeripheralId;
    private Map<String, BCBeaconRegion> monitoredRegions;
    private Map<String, Date> lastSeenById;
    /**
     * Proximity UUIDs seen in advertisements; as written, the only value stored is true.
     */
    private Map<String, Boolean> knownProximityUuids;
    /**
     * Per peripheral identifier, a map from ad data type to a string map of discovery stats,
     * maintained by recordAdDataStats.
     */
    private Map<String, Object> adDataStats;
    private volatile Boolean monitoring;
    private volatile Boolean running;
    /**
     * Time of the last crowd-sourced update command, used to keep sends at least 180000 ms (three
     * minutes) apart.
     */
    private Date lastCrowdSourceUpdate;
    private Map<String, BeaconCallbacks> listeners;
    /**
     * Stays null below API level 18, because the constructor creates the queue only at that level
     * or higher.
     */
    private BeaconCommandManager commandQueue;

    /**
     * One instance serves two roles: the region manager calls onStart when its cached regions
     * change, and the ranger delivers ranged batches through onBeaconsDiscovered.
     */
    private BeaconCallbacks rangingListener = new BeaconCallbacks() {
        @Override
        public void onStart() {
            BCLog.Log.d(TAG, "onDidChangeBeaconRegionCache");
            // While monitoring is on, regions missing from the new list are dropped first, then
            // every cached region is (re)added, so monitoredRegions ends up matching the region
            // manager's cache.
            if(BeaconCache.this.isMonitoring()) {
                final List<BCBeaconRegion> regions = BeaconCache.this.regionManager.getCachedRegions();
                BeaconCache.this.stopStaleRegions(regions);
                BeaconCache.this.startMonitoringRegions(regions);
            }
        }

        @Override
        public void onBeaconsDiscovered(final List<? extends BCBeacon> beacons) {
            BCLog.Log.d(TAG, "BCBeaconRanger ranged "+beacons.size()+" beacons");
            // process ranging batch

            if(beacons != null && beacons.size() > 0) {

                // Fixed slots from partitionBeacons: 0 union, 1 role 1, 2 role 3, 3 new-born, 4
                // iBeacon, 5 Eddystone, 6 role 2; only SYNCED or RESTORED beacons are placed in
                // any slot.
                final List<List<BCBeaconInternal>> lists =
                        BeaconCache.this.partitionBeacons(beacons);
                final List<BCBeaconInternal> discoveredAll = lists.get(0);
                final List<BCBeaconInternal> permitted = lists.get(1);
                final List<BCBeaconInternal> siteAccess = lists.get(2);
                final List<BCBeaconInternal> newBorn = lists.get(3);
                final List<BCBeaconInternal> discoveredIBeacons = lists.get(4);
                final List<BCBeaconInternal> discoveredEddystones = lists.get(5);
                final List<BCBeaconInternal> failed = lists.get(6);


                // Every listener receives all six calls in this order, even when a list is empty.
                for(final BeaconCallbacks listener : BeaconCache.this.listeners.values()) {

                    listener.onBeaconsDiscovered(discoveredAll);

                    listener.onBeaconsLost(permitted);

                    listener.onNewBornBeaconsDiscovered(newBorn);

                    listener.onEddystoneBeaconsDiscovered(discoveredEddystones);

                    listener.onBeaconsRemoved(discoveredIBeacons);

                    listener.onBeaconsFailed(failed);
                }


                // Crowd sourcing runs only when enabled in the SDK configuration and at least one
                // beacon in the batch has a permitted role with ID 3.
                if(BeaconCache.this.accessEnabled && siteAccess != null && siteAccess.size() > 0) {
                    BeaconCache.this.sendCrowdSourceUpdate(siteAccess);
                }
            }

            // The exit monitor gets the raw batch, not the partitioned lists.
            BeaconCache.this.rangingNotifier.updateBeaconPresence(beacons);
        }
    };

    /**
     * Initializes the beacon cache and its internal data structures.
     */
    public BeaconCache() {

        // Collaborators come from ServiceLocator; the region manager must be fetched before
        // setListener is called on it below.
        this.regionManager = ServiceLocator.getInstance().getBeaconRegionManager();

        this.globalSyncState = new BeaconTimestamps();
        this.siteSyncStates = new ConcurrentHashMap<String, BeaconTimestamps>();
        this.beaconSyncStates = new ConcurrentHashMap<String, BeaconTimestamps>();

        this.syncer = ServiceLocator.getInstance().getDownloadOperationManager();
        this.beaconsByCacheId = new ConcurrentHashMap<String, BCBeaconInternal>();
        this.cacheIdByIBeaconKey = new ConcurrentHashMap<String, String>();
        this.cacheIdByBluetoothAddress = new ConcurrentHashMap<String, String>();
        this.cacheIdByEddystoneUid = new ConcurrentHashMap<String, String>();
        this.cacheIdByPeripheralId = new ConcurrentHashMap<String, String>();
        this.monitoredRegions = new ConcurrentHashMap<String, BCBeaconRegion>();
        this.lastSeenById = new ConcurrentHashMap<String, Date>();
        this.monitoring = false;
        this.running = false;

        // The ranger keeps a reference to this cache and reports batches back through
        // rangingListener.
        this.ranger = new BeaconRanger(this, this.rangingListener);

        // init region cache and listen
        this.regionManager.setListener(this.rangingListener);

        // init the rangingNotifier
        this.rangingNotifier = ServiceLocator.getInstance().getBeaconExitMonitor();

        /* init known proximity uuid table */
        this.knownProximityUuids = new ConcurrentHashMap<String, Boolean>();
        this.adDataStats = new ConcurrentHashMap<String, Object>();

        this.listeners = new ConcurrentHashMap<String, BeaconCallbacks>();

        // Read once at construction; later configuration changes do not affect crowd sourcing for
        // this instance.
        this.accessEnabled = ServiceLocator.getInstance().getSdkConfiguration().isCrowdSourceBeaconUpdates();

        // config commands queue
        if (Build.VERSION.SDK_INT >= 18) {
            this.commandQueue = new BeaconCommandManager();
        }
    }

    /**
     * Blank keys are ignored without error; a repeated key replaces the earlier listener.
     */
    public void addListener(final String key, BeaconCallbacks listener) {
        if(!TextUtils2.isBlank(key)) {
            this.listeners.put(key, listener);
        }
    }

    public void removeListener(final String key) {
        this.listeners.remove(key);
    }

    /**
     * Loads the sync states from persisted state
     */
    private void loadSyncStates() {

        // Slot 0 yields a map keyed by app ID, so globalSyncState is replaced only when this app
        // has an entry; slots 1 and 2 replace the site and beacon maps wholesale with what storage
        // returns.
        final LocalStorageManager storage = this.getStorage();
        if(storage != null) {
            final String appId = ServiceLocator.getInstance().getSdkConfiguration().getAppId();

            final Map<String, BeaconTimestamps> appSyncState =
                    storage.getCacheStates(0);
            if(appSyncState.containsKey(appId)) {
                this.globalSyncState = appSyncState.get(appId);
            }

            this.siteSyncStates = storage.getCacheStates(1);

            this.beaconSyncStates = storage.getCacheStates(2);
        }

        return;
    }

    public void startDiscovering() {
        // The ranger starts only if Bluetooth is on at this moment, but sync states are still
        // loaded and running is still set, so a later startRanging call can start it.
        if (!this.isRunning()) {
            BCLog.Log.d(TAG, "startDiscoveringBeacons");
            if(this.isBluetoothEnabled()) {
                this.ranger.start();
            }

            this.loadSyncStates();

            this.setRunning(true);

            // initiate access request for device on start up
            if (this.isAccessSyncDue()) {
                this.syncer.queueAllBeaconAccessSummariesForApp();
            }
        }
    }

    public void stopDiscovering() {
        // Clears every in-memory map and resets the global timestamps, then notifies listeners;
        // monitored regions, listeners and persisted cache states are left as they are.
        if (this.isRunning()) {
            this.ranger.stop();

            // clear caches
            this.beaconsByCacheId.clear();
            this.cacheIdByIBeaconKey.clear();
            this.cacheIdByBluetoothAddress.clear();
            this.cacheIdByEddystoneUid.clear();
            this.cacheIdByPeripheralId.clear();

            this.siteSyncStates.clear();
            this.beaconSyncStates.clear();
            this.globalSyncState = new BeaconTimestamps();
            this.lastSeenById.clear();

            this.knownProximityUuids.clear();

            this.adDataStats.clear();

            this.setRunning(false);
            BCLog.Log.d(TAG, "Stopped discovering beacons.");

            for (BeaconCallbacks listener : this.listeners.values()) {
                listener.onStop();
            }
        }
    }

    public Set<String> getProximityUuids() {

        // The set returned by the region manager is modified in place, and the result is its union
        // with the staging UUID and every proximity UUID seen so far.
        final Set<String> uuids =
                ServiceLocator.getInstance().getBeaconRegionManager().getProximityUUIDs();

        // This adds to the set returned by the beacon region manager.
        uuids.add(BeaconCache.STAGING_UUID);
        uuids.addAll(this.knownProximityUuids.keySet());

        return uuids;
    }

    /**
     * Returns whether bluetooth is enabled on the device.
     *
     * @return true if bluetooth is enabled, false otherwise
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which is reported as
        // disabled.
        if (adapter == null) {
            return false;
        } else {
            return adapter.isEnabled();
        }
    }

    /**
     * Starts monitoring the ValteNor default region.
     */
    public void startMonitoringDefaultRegion() {
        startMonitoringRegion(getDefaultRegion());
    }

    /**
     * Stops monitoring the ValteNor default region.
     */
    public void stopMonitoringDefaultRegion() {
        stopMonitoringRegion(getDefaultRegion());
    }

    public void enableMonitoring() {
        this.setMonitoring(true);
    }

    public void disableMonitoring() {
        this.setMonitoring(false);
    }

    public List<BCBeaconInternal> getAllBeacons() {
        // A snapshot list: changing it does not change the cache, but the beacon objects are the
        // cached instances.
        return new ArrayList<BCBeaconInternal>(this.beaconsByCacheId.values());
    }

    public BCBeaconInternal getBeaconByCacheId(final String id) {
        // Blank IDs return null without a map lookup.
        return TextUtils2.isBlank(id) ? null : this.beaconsByCacheId.get(id);
    }

    public BCBeaconInternal getBeaconByBluetoothAddress(final String bluetoothAddress) {

        BCBeaconInternal result = null;

        if(!TextUtils2.isBlank(bluetoothAddress)) {
            // Two-step lookup: address to cache ID, then cache ID to beacon; a stale index entry
            // whose beacon is gone yields null.
            final String id = this.cacheIdByBluetoothAddress.get(bluetoothAddress);
            if (id != null) {
                result = this.beaconsByCacheId.get(id);
            }
        }

        return result;
    }

    public BCBeaconInternal getBeaconByIBeaconKey(final String iBeaconKey) {

        BCBeaconInternal result = null;

        if(!TextUtils2.isBlank(iBeaconKey)) {
            final String id = this.cacheIdByIBeaconKey.get(iBeaconKey);
            if (id != null) {
                result = this.beaconsByCacheId.get(id);
            }
        }

        return result;
    }

    public BCBeaconInternal getBeaconByEddystoneUid(final String uid) {

        BCBeaconInternal result = null;

        // Only a UID of exactly 32 characters is looked up; any other length returns null.
        if(!TextUtils2.isBlank(uid) && uid.length() == 32) {
            final String id = this.cacheIdByEddystoneUid.get(uid);
            if (id != null) {
                result = this.beaconsByCacheId.get(id);
            }
        }

        return result;
    }

    public BCBeaconInternal findCachedBeacon(final BCBeaconInternal beacon) {

        BCBeaconInternal result = null;

        if(beacon != null) {
            final String id = this.findCacheId(beacon);
            if (!TextUtils2.isBlank(id)) {
                result = this.beaconsByCacheId.get(id);
            }
        }

        return result;
    }

    /**
     * Tries the indexes in a fixed priority: Bluetooth address, iBeacon key, Eddystone UID, then
     * peripheral identifier, and stops at the first non-blank hit. A beacon whose address is
     * unknown but whose iBeacon key is indexed resolves through the key.
     */
    public String findCacheId(final BCBeaconInternal beacon) {

        String id = null;

        if(beacon != null) {

            if (!TextUtils2.isBlank(beacon.getBluetoothAddress())) {
                id = this.cacheIdByBluetoothAddress.get(beacon.getBluetoothAddress());
            }

            if (TextUtils2.isBlank(id) && !TextUtils2.isBlank(beacon.getIBeaconKey())) {
                id = this.cacheIdByIBeaconKey.get(beacon.getIBeaconKey());
            }

            if (TextUtils2.isBlank(id) && beacon.getEddystone() != null &&
                !TextUtils2.isBlank(beacon.getEddystone().getUid())) {
                id = this.cacheIdByEddystoneUid.get(beacon.getEddystone().getUid());
            }

            if (TextUtils2.isBlank(id) && !TextUtils2.isBlank(beacon.getPeripheralIdentifier())) {
                id = this.cacheIdByPeripheralId.get(beacon.getPeripheralIdentifier());
            }
        }

        return id;
    }

    /**
     * Applies a predicate to the cached beacons and keeps only those with role id 2
     */
    public List<BCBeaconInternal> filterBeacons(final BCPredicate<BCBeaconInternal> predicate){

        // A null predicate means no filtering before the role filter.
        List<BCBeaconInternal> beacons = (predicate == null) ? this.getAllBeacons() :
                                            ListFilters.filter(this.getAllBeacons(), predicate);

        return ListFilters.filterByRole(beacons, 2);
    }

    /**
     * Each beacon is saved to storage before it is dropped from memory; afterwards the sync
     * timestamps, in memory and persisted, and the site cache are cleared too.
     */
    public void removeFromCachesAll() {

        for (final BCBeaconInternal beacon : this.getAllBeacons()) {

            if(this.getStorage() != null) {
                this.getStorage().saveBeacon(beacon);
            }

            this.removeFromCaches(beacon);
        }
        this.clearCache();

        ServiceLocator.getInstance().getSiteCacheManager().clearCache();

        return;
    }

    /**
     * Resets the timestamps in memory and deletes every persisted cache state, so the next sync
     * checks see no sync history.
     */
    private void clearCache() {
        this.globalSyncState = new BeaconTimestamps();
        this.siteSyncStates.clear();
        this.beaconSyncStates.clear();

        if(this.getStorage() != null) {
            this.getStorage().deleteAllCacheStates();
        }
        return;
    }

    /**
     * Applies one finished download operation. A retry count of 200 takes the merge path; certain
     * other values mark the affected beacons UNAUTHORIZED, and any other value leaves the cache
     * unchanged.
     */
    public void handleSyncResult(final BeaconSyncState operation) {

        List<BCBeaconInternal> newBeacons = new ArrayList<BCBeaconInternal>();
        List<BCBeaconInternal> updatedBeacons = new ArrayList<BCBeaconInternal>();

        BCLog.Log.d(TAG, String.format("Sync result %d with access:%b %d beacons for SiteID:%s " +
                        "identifier:%s id_type:%s",
                operation.getRetryCount(),
                operation.getActive(),
                operation.getBeacons().size(),
                operation.getRegionId(),
                operation.getBeaconId(),
                operation.getIdentifierType()));

        // Only the listed values and values of 500 or more reach the marking below; a value such
        // as 402 falls through and changes nothing.
        if (operation.getRetryCount() != 200) {

            if (operation.getRetryCount() == 400 || operation.getRetryCount() == 401 ||
                    operation.getRetryCount() == 403 ||
                    operation.getRetryCount() == 404 || operation.getRetryCount() >= 500) {

                // Bad request or server error
                // Unauthorised or forbidden
                // Not found or invalid site

                final List<BCBeaconInternal> effectedBeacons = new ArrayList<BCBeaconInternal>();

                // When an identifier type is set, the beacon ID is read as that kind of key and at
                // most one beacon is affected; the region ID is used only when no type is given.
                if(operation.getIdentifierType() != null) {
                    // if the operation specified an identifier type, try to ID
                    if (BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS ==
                            operation.getIdentifierType()) {
                        // search for a bluetoothAddress. If found, append the Identifier
                        final BCBeaconInternal beacon =
                                this.getBeaconByBluetoothAddress(operation.getBeaconId());
                        if(beacon != null) {
                            effectedBeacons.add(beacon);
                        }

                    } else if (BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY ==
                            operation.getIdentifierType()){
                        // search for an iBeaconKey. If found, append the Identifier
                        final BCBeaconInternal beacon =
                                this.getBeaconByIBeaconKey(operation.getBeaconId());
                        if(beacon != null) {
                            effectedBeacons.add(beacon);
                        }

                    } else if (BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID ==
                            operation.getIdentifierType()){
                        // search for an eddystone uid. If found, append the Identifier
                        final BCBeaconInternal beacon =
                                this.getBeaconByEddystoneUid(operation.getBeaconId());
                        if(beacon != null) {
                            effectedBeacons.add(beacon);
                        }
                    }
                }
                else if(!TextUtils2.isBlank(operation.getRegionId())) {
                    // not all errors can be ID'd, if the supplied beacons do not
                    // provide identifier data, we can use the SiteID to match them

                    // all beacons whose site matches the siteID...
                    final List<BCBeaconInternal> matched =
                            ListFilters.filterBySiteId(this.getAllBeacons(), operation.getRegionId());

                    effectedBeacons.addAll(matched);
                }

                // Marking UNAUTHORIZED also stamps syncedAt with the current time, which
                // checkBeaconSync uses to hold off resyncing these beacons for 10800000 ms.
                for(final BCBeaconInternal beacon : effectedBeacons) {

                    this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                }
            }

        } else {

            // Each API beacon is merged with override set, so an existing cached copy takes the
            // API properties even if the API beacon is not marked synced.
            for (final BCBeaconInternal apiBeacon : operation.getBeacons()) {
                BCLog.Log.d(TAG, String.format("Sync result beacons %s, SN: %s, major:minor:%d:%d",
                        apiBeacon.getName(), apiBeacon.getSerialNumber(), apiBeacon.getMajor(), apiBeacon.getMinor()));
                final BCCachingStatus result = this.cacheBeaconInternal(apiBeacon, true);
                BCLog.Log.d(TAG, "caching beacon: "+apiBeacon.getName());

                // A result of SYNCED (an existing entry updated) is not collected here; only
                // CACHED and CACHED_AND_SYNCED results count as updated.
                if (result == BCCachingStatus.BC_CACHING_STATUS_CACHED || result == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    updatedBeacons.add(apiBeacon);

                    // The cached instance is found by Bluetooth address, then iBeacon key; a
                    // beacon carrying only an Eddystone identifier is not added to newBeacons.
                    BCBeaconInternal cachedBeacon =
                            this.getBeaconByBluetoothAddress(apiBeacon.getBluetoothAddress());
                    if (cachedBeacon == null) {
                        cachedBeacon = this.getBeaconByIBeaconKey(apiBeacon.getIBeaconKey());
                    }

                    if (cachedBeacon != null) {
                        newBeacons.add(cachedBeacon);
                    }
                }
            }

            // update sync dates within the operation's sync context scope

            int entriesToCheck = 0;

            // Maps site ID to the beacons still within the 10800000 ms window; the operation's own
            // site is seeded with an empty list so its timestamps are updated even when none
            // qualify.
            Map<String, List<BCBeaconInternal>> reconciled =
                    new HashMap<String, List<BCBeaconInternal>>();

            // A blank region ID means the operation covered all sites of the app.
            boolean allStoresAllSites = TextUtils2.isBlank(operation.getRegionId());
            if(!allStoresAllSites) {
                reconciled.put(operation.getRegionId(), new ArrayList<BCBeaconInternal>());
            }
            boolean updatedSiteCache = false;

            // Reconciliation runs only for a full result (no updated-since date) that is either
            // pending or scoped to one site.
            if(operation.getUpdatedDate() == null && (operation.getPending() || !allStoresAllSites)) {
                // all beacons are expected to be included in the result set

                // update the site / beacon trackers to ensure they haven't missed some results
                for (final BCBeaconInternal beacon : this.getAllBeacons()) {

                    final BCNetworkAccess access = beacon.getNetworkAccess();
                    if (access != null) {

                        final BCNetworkAccessOwnerShip ownership = access.getOwnerShip();

                        if (ownership != null) {
                            final int role = ownership.getId();

                            // Only beacons in the operation's scope are checked: all of them for
                            // an app-wide operation, otherwise those whose site ID matches.
                            if (allStoresAllSites ||
                                (operation.getRegionId() != null &&
                                 operation.getRegionId().equals(beacon.getSiteID()))) {

                                // In a pending operation, beacons whose ownership ID is 3 are
                                // skipped entirely.
                                if(!operation.getPending() ||
                                   role != 3) {
                                    // count the beacons whose cache state is still fresh,
                                    // flag the stale ones

                                    if(beacon != null &&
                                        beacon.getSyncedAt() != null &&
                                       (System.currentTimeMillis() -
                                        beacon.getSyncedAt().getTime() <=
                                        10800000L)) {
                                        entriesToCheck++;

                                        // Fresh beacons without a site ID still raise the count
                                        // but are not grouped by site.
                                        if(beacon.getSiteID() != null) {
                                            List<BCBeaconInternal> reconciledSiteBeacons =
                                                    reconciled.get(beacon.getSiteID());

                                            if (reconciledSiteBeacons == null) {
                                                reconciledSiteBeacons = new ArrayList<BCBeaconInternal>();
                                                reconciled.put(beacon.getSiteID(), reconciledSiteBeacons);
                                            }

                                            reconciledSiteBeacons.add(beacon);
                                        }
                                    } else {
                                        // sync window has elapsed so flag as requiring sync within site...
                                        this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // update app sync states
            final Date now = new Date();
            // The global timestamps change only for pending operations; updatedSiteCache here
            // records whether they need saving.
            if(operation.getPending()) {
                if (entriesToCheck > 0) {
                    // The retry count field holds the number of fresh in-scope beacons found
                    // above.
                    this.globalSyncState.setRetryCount(entriesToCheck);
                    updatedSiteCache = true;
                }

                // An active operation records only a connect date; otherwise the write date is set
                // and the confirm date becomes the latest modifiedAt among the returned beacons.
                if (operation.getActive()) {
                    this.globalSyncState.setLastConnectDate(now);
                    updatedSiteCache = true;
                } else {
                    this.globalSyncState.setLastWriteDate(now);

                    final Date lastModifiedAt = this.latestModifiedAt(operation.getBeacons());

                    if(lastModifiedAt != null) {
                        this.globalSyncState.setLastConfirmDate(lastModifiedAt);
                        updatedSiteCache = true;
                    }

                    // A full result (no updated-since date) also stamps the read and connect
                    // dates.
                    if (operation.getUpdatedDate() == null) {
                        this.globalSyncState.setLastReadDate(now);
                        this.globalSyncState.setLastConnectDate(now);
                        updatedSiteCache = true;
                    } else {
                        if (lastModifiedAt != null) {
                            this.globalSyncState.setLastConfirmDate(lastModifiedAt);
                            updatedSiteCache = true;
                        }
                    }
                }

                // Storage slot 0 holds a map keyed by app ID, so only this app's entry is written.
                if (updatedSiteCache && this.getStorage() != null) {
                    Map<String, BeaconTimestamps> appCacheState =
                            new HashMap<String, BeaconTimestamps>();
                    appCacheState.put(
                            ServiceLocator.getInstance().getSdkConfiguration().getAppId(),
                            this.globalSyncState);

                    if (this.getStorage() != null) {
                        this.getStorage().saveCacheStates(appCacheState, 0);
                    }
                }
            }

            // The flag is reused for the site pass; getSiteSyncState creates a timestamps entry
            // for a site seen for the first time.
            updatedSiteCache = false;
            for(final String siteId : reconciled.keySet()) {
                final List<BCBeaconInternal> siteBeacons = reconciled.get(siteId);
                final BeaconTimestamps siteCacheState = this.getSiteSyncState(siteId);
                // Example: three fresh beacons grouped under a site set that site's retry count to
                // 3.
                siteCacheState.setRetryCount(siteBeacons.size());

                if (operation.getActive()) {
                    siteCacheState.setLastConnectDate(now);
                } else {
                    siteCacheState.setLastWriteDate(now);

                    final Date lastModifiedAt = this.latestModifiedAt(siteBeacons);

                    BCLog.Log.d(TAG, "site:"+siteId+", latest modified at:"+(lastModifiedAt == null ? "null" : lastModifiedAt.toString()));

                    if(lastModifiedAt != null) {
                        siteCacheState.setLastConfirmDate(lastModifiedAt);
                    }

                    if (operation.getUpdatedDate() == null) {
                        siteCacheState.setLastReadDate(now);
                        siteCacheState.setLastConnectDate(now);
                    } else {
                        siteCacheState.setLastConfirmDate(lastModifiedAt);
                    }
                }

                updatedSiteCache = true;
            }

            // The whole site map is saved to slot 1, not only the sites touched here.
            if(updatedSiteCache && this.getStorage() != null) {
                this.getStorage().
                        saveCacheStates(this.siteSyncStates, 1);
            }

            // passes caching status to listeners in order to update caches
            for (final BeaconCallbacks listener : this.listeners.values()) {

                listener.onBeaconsAdded(updatedBeacons);
                listener.onBeaconsSynced(newBeacons);
            }
        }
    }

    /**
     * Callers check storage for null first; a stored beacon counts as restored only if it has a
     * non-blank beacon ID, and it is then marked RESTORED.
     */
    private BCBeaconInternal restoreByIBeaconKey(final String iBeaconKey) {

        BCBeaconInternal beacon = this.getStorage().getBeaconByIBeaconKey(iBeaconKey);
        if(beacon != null && !TextUtils2.isBlank(beacon.getBeaconID())) {
            this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        }
        else {
            beacon = null;
        }
        return beacon;
    }

    private BCBeaconInternal restoreByBluetoothAddress(final String bluetoothAddress) {

        BCBeaconInternal beacon = this.getStorage().getBeaconByBluetoothAddress(bluetoothAddress);
        if(beacon != null && !TextUtils2.isBlank(beacon.getBeaconID())) {
            this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        }
        else {
            beacon = null;
        }
        return beacon;
    }

    private BCBeaconInternal restoreByEddystoneUid(final String eddystoneUid) {

        BCBeaconInternal beacon = this.getStorage().getBeaconByEddystoneUid(eddystoneUid);
        if(beacon != null && !TextUtils2.isBlank(beacon.getBeaconID())) {
            this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        }
        else {
            beacon = null;
        }
        return beacon;
    }

    /**
     * The first beacon's modifiedAt is taken even if null; later ones replace it only with a later
     * non-null time. For times [t5, null, t3] the result is t5; for [null, t1, t2] with t2 after
     * t1 it is t2.
     */
    private Date latestModifiedAt(final List<BCBeaconInternal> beacons) {

        Date value = null;
        if (beacons != null && beacons.size() > 0) {
            for (BCBeaconInternal beacon : beacons) {

                if (value == null || (value != null && beacon.getModifiedAt() != null &&
                      beacon.getModifiedAt().getTime() > value.getTime())) {
                    value = beacon.getModifiedAt();
                }
            }
        }
        return value;
    }


    /**
     * An app-level sync takes precedence; the site is queued only when syncApp queued nothing.
     */
    public void requestSiteSync(final String siteID) {
        if(!TextUtils2.isBlank(siteID)) {

            if (!this.syncApp(false)) {
                this.syncSite(siteID, false);
            }
        }
        return;
    }

    /**
     * Eviction is in memory only; stored beacons and sync timestamps for the site are kept.
     */
    public void evictSite(final String siteID) {

        if(!TextUtils2.isBlank(siteID)) {
            this.evictBeacons(ListFilters.filterBySiteId(this.getAllBeacons(), siteID));
        }

        return;
    }

    /**
     * Begins/resumes ranging a group of beacons identified by a token.
     */
    public void startRangingFor(final String identifier, long maximumTime) {

        // Blank identifiers are ignored; otherwise the ranger opens or resumes the scan under that
        // identifier with the given time limit.
        if (!TextUtils2.isBlank(identifier)) {
            this.ranger.onScanStarted(identifier, maximumTime);
        }
    }

    /**
     * Pause ranging for the group of beacon advertisements identified by a token.
     */
    public void stopRangingFor(final String identifier, long elapsedTime) {

        if (!TextUtils2.isBlank(identifier)) {
            this.ranger.onScanStopped(identifier, elapsedTime);
        }
    }

    /**
     * Collapse duplicate ad data field and include stats to original ad data dictionary...
     */
    private void recordAdDataStats(Map<String, String> adData, final String peripheralIdentifier) {
        // Locked on adDataStats so concurrent advertisements for the same peripheral do not lose
        // counts; ads without a type are left unchanged.
        synchronized (this.adDataStats) {
        // handle multiple AD data of the same type, store a transient discoveredCount value
        String type = adData.get("BC_AD_DATA_TYPE_KEY");

        if(!TextUtils2.isBlank(type)) {

            // read back repeat summary stats and update...
            Map<String, Map<String, String>> peripheralAdDataStats = (Map<String, Map<String, String>>)
                    this.adDataStats.get(peripheralIdentifier);

            // The per-peripheral table is created on the first typed ad from that peripheral.
            if (peripheralAdDataStats == null) {
                peripheralAdDataStats = new HashMap<String, Map<String, String>>();
                this.adDataStats.put(peripheralIdentifier, peripheralAdDataStats);
            }

            Map<String, String> statsEntry = peripheralAdDataStats.get(type);
            int discoveredCount = 0;
            final String now = String.valueOf(System.currentTimeMillis());
            // An existing entry has its count incremented; if the stored count cannot be parsed,
            // counting restarts at 1. Example: the third ad of one type from one peripheral stores
            // "3".
            if(statsEntry != null) {
                try {
                    discoveredCount = Integer.parseInt(statsEntry.get("BC_AD_DATA_DISCOVERED_COUNT_KEY"));
                    ++discoveredCount;
                } catch (NumberFormatException e) {
                    ++discoveredCount;

                    BCLog.Log.d(TAG, "1: " + e.toString());
                }
            }
            else {
                // The first-discovered time is written only here, so later ads keep the original
                // value.
                discoveredCount = 1; // first value
                statsEntry = new HashMap<String, String>();
                peripheralAdDataStats.put(type, statsEntry);
                statsEntry.put("BC_AD_DATA_FIRST_DISCOVERED_AT_KEY", now);
            }

            // The count and last timestamp are refreshed on every call and then merged into the
            // caller's advertisement map, which is later handed to setAdData.
            statsEntry.put("BC_AD_DATA_DISCOVERED_COUNT_KEY", String.valueOf(discoveredCount));
            statsEntry.put("BC_AD_DATA_TIMESTAMP_NAME_KEY", now);

            // replace summary data in ad data
            adData.putAll(statsEntry);
        }
        }
        return;
    }

    /**
     * Handles a discovered advertisement, updating a cached beacon or creating a new one.
     */
    public void onAdvertisementDiscovered(final String peripheralIdentifier,
                                          final Map<String, String> advertisement,
                                          final int rssi,
                                          final String scanId) {

        // Every non-blank proximity UUID is remembered, whether or not the beacon ends up cached,
        // and so becomes part of getProximityUuids.
        final String proximityUUIDString =
                advertisement.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");

        // remember the proximity uuid
        synchronized (this.knownProximityUuids) {
            if(!TextUtils2.isBlank(proximityUUIDString)) {
                if (this.knownProximityUuids.get(proximityUUIDString) == null ||
                        !this.knownProximityUuids.get(proximityUUIDString)) {

                    this.knownProximityUuids.put(proximityUUIDString, true);
                }
            }
        }

        // Add stats to original ad data dictionary
        this.recordAdDataStats(advertisement, peripheralIdentifier);

        final String type = advertisement.get("BC_AD_DATA_TYPE_KEY");
        final String uuid = advertisement.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");
        Integer major = null;
        try {
            // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
            // value, so both cases leave major as null; minor is handled the same way.
            major = Integer.parseInt(advertisement.get("BC_AD_DATA_MAJOR_KEY"));
        }
        catch(NumberFormatException e) {
        }
        Integer minor = null;
        try {
            minor = Integer.parseInt(advertisement.get("BC_AD_DATA_MINOR_KEY"));
        }
        catch(NumberFormatException e) {
        }



        final String bluetoothAddress =
                advertisement.get("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY");
        final String eddystoneUid =
                advertisement.get("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY");
        final String eddystoneURL =
                advertisement.get("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY");

        // When the key comes back blank, the iBeacon lookups and restore below are skipped.
        final String iBeaconKey = BeaconUtils.buildKey(uuid, major, minor);

        Date discoveredAt = new Date();

        BCBeaconInternal beacon = null;

        // try to salvage the object reference from the cache using the bt address / iBeacon key / eddystone uid...
        if(!TextUtils2.isBlank(bluetoothAddress)) {
            beacon = this.getBeaconByBluetoothAddress(bluetoothAddress);
        }

        if (beacon == null && !TextUtils2.isBlank(iBeaconKey)) {
            beacon = this.getBeaconByIBeaconKey(iBeaconKey);
        }

        if(beacon == null && !TextUtils2.isBlank(eddystoneUid)) {
            beacon = this.getBeaconByEddystoneUid(eddystoneUid);
        }

        // try to match the peripheral identifier to a cached beacon

        if (beacon == null && !TextUtils2.isBlank(peripheralIdentifier)) {
            final String cacheIdentifier = this.cacheIdByPeripheralId.get(peripheralIdentifier);

            if (!TextUtils2.isBlank(cacheIdentifier)) {
                beacon = this.getBeaconByCacheId(cacheIdentifier);

                if (beacon != null) {

                    if (!TextUtils2.isBlank(bluetoothAddress) &&
                            TextUtils2.isBlank(beacon.getBluetoothAddress())) {
                        beacon.setBluetoothAddress(bluetoothAddress);
                        this.cacheIdByBluetoothAddress.put(bluetoothAddress, cacheIdentifier);
                    }
                    else if (!TextUtils2.isBlank(iBeaconKey) &&
                             TextUtils2.isBlank(beacon.getIBeaconKey())) {
                        beacon.setProximityUUIDString(uuid);
                        beacon.setMajor(major);
                        beacon.setMinor(minor);

                        this.cacheIdByIBeaconKey.put(iBeaconKey, cacheIdentifier);
                    }
                    else if (!TextUtils2.isBlank(eddystoneUid) && beacon.getEddystone() != null &&
                             TextUtils2.isBlank(beacon.getEddystone().getUid())) {

                        beacon.getEddystone().setUid(eddystoneUid);

                    } else if (!TextUtils2.isBlank(eddystoneURL) && beacon.getEddystone() != null) {

                        beacon.getEddystone().setURL(eddystoneURL);

                    }
                }
            }
        }

        if(beacon != null) {

            // check anti jitter timer
            if (!beacon.canRediscover()) {
                BCLog.Log.d(TAG, "wait for 6 seconds before rediscover the beacon");
                return;
            }

            // Only telemetry ads carry uptime; other ad types leave the stored uptime unchanged.
            if ("BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY".equals(type)) {
                beacon.setUptime(advertisement.get("BC_AD_DATA_UPTIME_KEY"));
            }

            beacon.setLastDiscoveredAt(discoveredAt);

            // When the peripheral identifier changes, the old index entry is removed and, if the
            // new one is non-blank, the beacon is indexed under it.
            if (!peripheralIdentifier.equalsIgnoreCase(beacon.getPeripheralIdentifier())) {
                // if the peripheral identifier has changed, remove the old reference from the cache
                if(!TextUtils2.isBlank(beacon.getPeripheralIdentifier())) {
                    this.cacheIdByPeripheralId.remove(beacon.getPeripheralIdentifier());
                }

                if(!TextUtils2.isBlank(peripheralIdentifier)) {
                    beacon.setPeripheralIdentifier(peripheralIdentifier);
                    this.cacheIdByPeripheralId.put(peripheralIdentifier, beacon.getCacheIdentifier());
                }
            }

            beacon.setAdData(advertisement, type);

            // first discovery of a cached beacon notifies the listeners
            if (beacon.getFirstDiscoveredAt() == null) {

                if (!TextUtils2.isBlank(beacon.getBluetoothAddress())) {
                    BCLog.Log.d(TAG, "First discovered cached beacon with btAddress " +
                            beacon.getBluetoothAddress() + " and RSSI " + String.valueOf(rssi));
                }

                if (!TextUtils2.isBlank(beacon.getIBeaconKey())) {
                    BCLog.Log.d(TAG, "First discovered cached beacon with iBeaconKey " +
                            beacon.getIBeaconKey() + " and RSSI " + String.valueOf(rssi));
                }

                beacon.setFirstDiscoveredAt(discoveredAt);

                for (final BeaconCallbacks listener : this.listeners.values()) {
                    listener.onBeaconChanged(beacon);
                }
            }

            // Only beacons in one of these three sync states feed RSSI samples into the scan.
            if (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
                beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED ||
                beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) {

                // feed the ranging sample to the scan
                this.ranger.onRangingSample(scanId, beacon.getCacheIdentifier(), rssi);
            }
        }
        else {

            // An advertisement with none of these identifiers is ignored, and no sync check is run
            // for it.
            if(!TextUtils2.isBlank(iBeaconKey) || !TextUtils2.isBlank(bluetoothAddress) ||
               !TextUtils2.isBlank(eddystoneUid) || !TextUtils2.isBlank(eddystoneURL)) {

                // Restore order differs from the lookup order: iBeacon key first, then Bluetooth
                // address, then Eddystone UID.
                if (this.getStorage() != null) {

                    if (!TextUtils2.isBlank(iBeaconKey)) {
                        beacon = this.restoreByIBeaconKey(iBeaconKey);
                    }

                    if (beacon == null && !TextUtils2.isBlank(bluetoothAddress)) {
                        beacon = this.restoreByBluetoothAddress(bluetoothAddress);
                    }

                    if (beacon == null && !TextUtils2.isBlank(eddystoneUid)) {
                        beacon = this.restoreByEddystoneUid(eddystoneUid);
                    }
                }

                // create a new beacon
                if (beacon == null) {
                    // A new beacon always gets an Eddystone object, even for a plain iBeacon, so
                    // later Eddystone checks find it non-null.
                    beacon = new BCBeaconInternal();

                    beacon.setProximityUUIDString(uuid);
                    beacon.setMajor(major);
                    beacon.setMinor(minor);
                    beacon.setBluetoothAddress(bluetoothAddress);

                    beacon.setEddystone(new BCEddystone());
                    if(!TextUtils2.isBlank(eddystoneUid)) {
                        beacon.getEddystone().setUid(eddystoneUid);
                    }

                    if(!TextUtils2.isBlank(eddystoneURL)) {
                        beacon.getEddystone().setURL(eddystoneURL);
                    }
                }

                beacon.setLastDiscoveredAt(discoveredAt);
                beacon.setPeripheralIdentifier(peripheralIdentifier);
                beacon.setAdData(advertisement, type);

                // A restored beacon keeps its stored first-discovered time.
                if (beacon.getFirstDiscoveredAt() == null) {
                    // assign first discovered at value if not already set
                    beacon.setFirstDiscoveredAt(discoveredAt);
                }

                // check if the beacon has been discovered within a region being monitored - drop if not
                if (!this.isInMonitoredRegion(beacon)) {
                    return;

                } else {
                    // cache the beacon and notify listeners

                    this.cacheBeacon(beacon);

                    for (final BeaconCallbacks listener : this.listeners.values()) {
                        listener.onBeaconChanged(beacon);
                    }

                    if (!TextUtils2.isBlank(peripheralIdentifier) &&
                            !TextUtils2.isBlank(beacon.getCacheIdentifier())) {
                        this.cacheIdByPeripheralId.put(peripheralIdentifier, beacon.getCacheIdentifier());
                    } else {

                        BCLog.Log.d(TAG, "peripheralIdentifier "+peripheralIdentifier+", getCacheIdentifier"+beacon.getCacheIdentifier()+","+GsonHolder.getGson().toJson(beacon.getAdData()));
                    }

                }

                // Among newly cached beacons, only restored ones feed the ranger here.
                if (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                    this.ranger.onRangingSample(scanId, beacon.getCacheIdentifier(), rssi);
                }
            }
        }

        // Runs for cached matches and newly cached beacons alike.
        if(beacon != null) {
            this.checkBeaconSync(beacon);
        }

        return;
    }

    /**
     * iBeacons use the region matcher and Eddystone UID beacons the Eddystone matcher; any other
     * beacon type passes without a region check. With no regions monitored, an iBeacon returns
     * false.
     */
    private boolean isInMonitoredRegion(final BCBeaconInternal beacon) {

        boolean isMonitored = false;

        if(beacon == null) {
            isMonitored = false;

        } else if (this.monitoredRegions != null) {
            final BeaconUtils.BeaconMatcher matcher;

            if (beacon.isAppleIBeacon()) {
                matcher = BeaconUtils.regionMatcher;
            } else if (beacon.isEddystoneUID()) {
                matcher = BeaconUtils.eddystoneMatcher;
            }
            else {
                return true;
            }

            for (final BCBeaconRegion region : this.monitoredRegions.values()) {

                if (matcher.matches(beacon, region)) {
                    BCLog.Log.d(TAG, "beacon " + beacon.getIBeaconKey() + " IS IN beacon region " + region.getIdentifier());
                    isMonitored = true;
                    break;
                }
            }

            if (!isMonitored) {
                BCLog.Log.d(TAG, "beacon " + beacon.getIBeaconKey() + " IS NOT IN monitored beacon regions");
            }
        } else {
            BCLog.Log.d(TAG, "mMonitoredRegions is null");
        }
        return isMonitored;
    }

    // #region Command queue proxy

    /**
     * Starts the beacon ranger
     */
    public void startRanging() {
        this.ranger.start();
    }

    /**
     * Stops the beacon ranger
     */
    public void stopRanging() {
        this.ranger.stop();
    }

    /**
     * Start the pending command queue for managing commands involving updating a beacon
     */
    public void startCommandQueue() {
        if (this.commandQueue != null) {
            this.commandQueue.start();
        }
    }

    /**
     * Stop the pending command queue for managing commands involving updating a beacon
     */
    public void stopCommandQueue() {
        if (this.commandQueue != null) {
            this.commandQueue.stop();
        }
    }

    /**
     * Queues a settings update command for the beacon.
     */
    public void sendUpdateCommand(final BCBeacon beacon,
                                  final BCBeaconCommandCallback callback) {

        // The cast throws ClassCastException if the beacon is not a BCBeaconInternal.
        this.sendUpdateCommand((BCBeaconInternal)beacon, callback);
    }

    /**
     * Queues a settings update command for the beacon, chosen by its feature flags.
     */
    public void sendUpdateCommand(final BCBeaconInternal beacon,
                                  final BCBeaconCommandCallback callback) {

        // With no queue (below API 18) nothing happens and the callback is not invoked.
        if (this.commandQueue != null) {

            if (beacon == null) {
                if (callback != null) {
                    callback.onDidComplete(new BCError(-1, "beacon is null."));
                }
            } else {
                BCBeaconCommand command = null;
                // The legacy flag is checked first, so a mask with both bits set gets the legacy
                // command.
                if (beacon.getFeatureBitMask() != null &&
                        (beacon.getFeatureBitMask() &
                        BCFeatureFlags.SETTINGS_UPDATE_BLE_LEGACY.getValue()) != 0) {

                    command = new BCBeaconSettingsUpdateLegacyCommand(beacon,
                            beacon.getPeripheralIdentifier());
                } else if (beacon.getFeatureBitMask() != null &&
                        (beacon.getFeatureBitMask() &
                        BCFeatureFlags.SETTINGS_UPDATE_BLE_AES128CMAC.getValue()) != 0) {

                    command = new BCBeaconSettingsUpdateCommand(beacon,
                            beacon.getPeripheralIdentifier());
                } else {
                    // A null mask or one with neither bit set fails through the callback with code
                    // -1 and is not queued.
                    if (callback != null) {
                        callback.onDidComplete(new BCError(-1, "feature flag (" +
                                beacon.getFeatureBitMask() + ") is not allowed."));
                    }
                    return;
                }

                command.setCallback(callback);
                this.commandQueue.enqueue(command);
            }
        }
    }


    public void sendBufferCommand(final BCBeaconInternal beacon,
                                  final List<ByteBuffer> request,
                                  final BCBeaconCommandCallback callback) {
        if (this.commandQueue != null) {

            if (beacon == null) {
                if (callback != null) {
                    callback.onDidComplete(new BCError(-1, "beacon is null"));
                }
            } else {

                // Commands go to the peripheral the beacon was last seen on, so that identifier
                // needs to be current.
                RequestDataCommand command = new RequestDataCommand(beacon,
                        beacon.getPeripheralIdentifier());

                command.setCallback(callback);
                command.setRequestData(request);
                command.setPriority(5);

                this.commandQueue.enqueue(command);
            }
        }
    }

    /**
     * Forwards to the queue's requestCancel; below API 18 this does nothing.
     */
    public void processCommandQueue() {

        if (this.commandQueue != null) {
            this.commandQueue.requestCancel();
        }
    }

    // #endregion

    // #region Sync and Caching
    private boolean hasSyncDate() {
        // A last write date is set by handleSyncResult only for pending, non-active operations.
        return this.globalSyncState.getLastWriteDate() != null;
    }

    public boolean isSyncFresh() {
        // True once a write date exists and the connect date is either unset or older than
        // 10800000 ms.
        return this.hasSyncDate() && (this.globalSyncState.getLastConnectDate() == null ||
                this.globalSyncState.isConnectExpired(10800000L));
    }

    /**
     * True when app-wide caching is enabled in the configuration and the last read is older than
     * 10800000 ms.
     */
    public boolean isFullSyncRecent() {
        return this.isSyncEnabled() &&
               this.globalSyncState.isReadExpired(10800000L);
    }

    public boolean isRefreshNeeded() {
        // The refresh interval comes from the SDK configuration, so its length is not fixed here.
        final long age = ServiceLocator.getInstance().
                getSdkConfiguration().getCacheRefreshTimeIntervalInMilliseconds();
        return this.isFullSyncRecent() && this.globalSyncState.isWriteExpired(age);
    }

    public boolean isSiteSyncAllowed(final String siteId) {
        // A site may sync when it has no state yet, when it already has a read date, or when its
        // last connect is older than 30000 ms.
        final BeaconTimestamps cacheState = this.siteSyncStates.get(siteId);
        return (cacheState == null) ||
                (cacheState.getLastReadDate() != null) || // cache has entries
                cacheState.isConnectExpired(30000L);
    }

    public boolean isSiteSyncDue(final String siteId) {
        // Due when the site has no state or its last read is older than 10800000 ms.
        final BeaconTimestamps cacheState = siteSyncStates.get(siteId);
        return (cacheState == null) || cacheState.isReadExpired(10800000L);
    }

    public boolean isSiteSyncStale(final String siteId) {
        // Stale when the site has no state or its last write is older than 30000 ms.
        final BeaconTimestamps cacheState = siteSyncStates.get(siteId);
        return (cacheState == null) || cacheState.isWriteExpired(30000L);
    }

    /**
     * Returns null for a blank ID; otherwise creates and stores an empty entry on first use, so
     * callers share one instance per ID.
     */
    private BeaconTimestamps getBeaconSyncState(final String id) {

        BeaconTimestamps result = null;
        if(!TextUtils2.isBlank(id)) {
            result = this.beaconSyncStates.get(id);
            if(result == null) {
                result = new BeaconTimestamps();
                this.beaconSyncStates.put(id, result);
            }
        }
        return result;
    }

    private BeaconTimestamps getSiteSyncState(final String siteId) {

        BeaconTimestamps result = null;
        if(!TextUtils2.isBlank(siteId)){
            result = this.siteSyncStates.get(siteId);
            if (result == null) {
                result = new BeaconTimestamps();
                this.siteSyncStates.put(siteId, result);
            }
        }
        return result;
    }

    private boolean isSyncEnabled() {
        return ServiceLocator.getInstance().getSdkConfiguration().isCacheAllBeaconsForApp();
    }

    private boolean isAccessSyncDue() {
        // Requires a fresh sync plus a connect date older than 259200000 ms (three days).
        return this.isSyncFresh() &&
               this.globalSyncState.isConnectExpired(259200000L);
    }

    public boolean isFullSyncDue() {
        // Requires the recent-sync condition plus a last read older than 604800000 ms (seven
        // days).
        return this.isFullSyncRecent() &&
               this.globalSyncState.isReadExpired(604800000L);
    }

    private boolean isCacheRefreshDue() {
        return this.isRefreshNeeded();
    }

    private boolean isSiteCacheStale(final String siteId) {
        final BeaconTimestamps cacheState = this.siteSyncStates.get(siteId);
        // && binds tighter than ||, so a missing state returns true at once; otherwise the site
        // must be allowed to sync and its last connect be older than 259200000 ms.
        return (cacheState == null) ||
               this.isSiteSyncAllowed(siteId) &&
               ((cacheState == null) ||
               cacheState.isConnectExpired(259200000L));
    }

    private boolean isSiteFullSyncDue(final String siteId) {
        final BeaconTimestamps cacheState = this.siteSyncStates.get(siteId);
        // A missing state returns true; otherwise the site must be due and its last read be older
        // than 604800000 ms.
        return (cacheState == null) ||
               (this.isSiteSyncDue(siteId) &&
                (cacheState == null ||
                cacheState.isReadExpired(604800000L)));
    }

    private boolean isSiteRefreshDue(final String siteId) {
        final BeaconTimestamps cacheState = siteSyncStates.get(siteId);
        // A missing state returns true; otherwise the last write must be older than both 30000 ms
        // and the configured refresh interval.
        return (cacheState == null) ||
               (this.isSiteSyncStale(siteId) &&
                (cacheState == null ||
                 cacheState.isWriteExpired(
                         ServiceLocator.getInstance().getSdkConfiguration().getCacheRefreshTimeIntervalInMilliseconds())));
    }

    /**
     * Private. Checks whether the app, the beacon's site or the beacon itself needs a sync
     * and queues the first one due.
     */
    private void checkBeaconSync(final BCBeaconInternal beacon) {

        if(beacon != null) {

            final BeaconTimestamps syncState = this.getBeaconSyncState(beacon.getBeaconID());

            // don't update the connection state if beacon is already cached and retry intervals
            // have not elapsed.

            if ((syncState == null ||
                syncState.isRefreshExpired(30000L)) &&
               !(beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED &&
                   beacon.getSyncedAt() != null && System.currentTimeMillis() -
                   beacon.getSyncedAt().getTime() <=
                   10800000L)) {

                // Expiry may change the sync status, which both the force check and syncBeacon
                // read next.
                this.updateBeaconExpiry(beacon);

                boolean shouldForceAccessSync = this.shouldForceAccessSync(beacon);
                if(shouldForceAccessSync) {
                    BCLog.Log.d(TAG, "shouldForceAccessSyncForBeacon:"+shouldForceAccessSync
                            +",beacon id:"+beacon.getBeaconID()+",sn:"+beacon.getSerialNumber());
                }

                // check for app sync and adjust global state
                if(!this.syncApp(shouldForceAccessSync)) {

                    // check for beacon site sync and adjust site state
                    if(!this.syncSite(beacon.getSiteID(), shouldForceAccessSync)) {

                        // The refresh date is stamped only when nothing at all was queued, so a
                        // beacon whose sync was queued is rechecked on its next advertisement.
                        if(!this.syncBeacon(beacon, shouldForceAccessSync)) {

                            if (syncState != null) {
                                syncState.setLastRefreshDate(new Date());
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    /**
     * Queues a sync request for a single beacon when it is needed
     */
    private boolean syncBeacon(final BCBeaconInternal beacon, boolean forceAccessSync) {

        boolean result = false;
        final long age = ServiceLocator.getInstance().getSdkConfiguration().getCacheRefreshTimeIntervalInMilliseconds();

        final boolean isTrusted =
                (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
                        beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);

        final boolean isAccessSynced =
                (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED);
        final boolean isOrphaned =
                (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED &&
                        TextUtils2.isBlank(beacon.getSiteID()) &&
                        beacon.getSyncedAt() != null &&
                        (System.currentTimeMillis() - beacon.getSyncedAt().getTime()) > age);

        final boolean isExpired =
                (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED &&
                  beacon.getSyncedAt() != null ? (System.currentTimeMillis() -
                  beacon.getSyncedAt().getTime()) >
                        10800000L : false);

        final boolean isAccessable =
                ServiceLocator.getInstance().getSdkConfiguration().isDiscoverBeaconsNearby();

        // With nearby discovery off, any beacon not trusted or access-synced is marked
        // UNAUTHORIZED and nothing is queued.
        if(!(isTrusted || isAccessSynced) && !isAccessable) {

            // unauthorized access - don't touch the beacon anymore...
            this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
        }
        else {
            final String iBeaconKey = beacon.getIBeaconKey();
            final String bluetoothAddress = beacon.getBluetoothAddress();

            // The lookup key follows a fixed priority: Bluetooth address, then iBeacon key, then
            // Eddystone UID.
            if((!isTrusted ||
                isOrphaned ||
                isExpired) &&
               isAccessable) {

                // fetch data for this beacon individually

                if (!TextUtils2.isBlank(bluetoothAddress)) {

                    // A failed enqueue is only logged and still counts as queued, so
                    // checkBeaconSync does not stamp the refresh date.
                    try {
                        this.syncer.queueNearbyBeaconByBluetoothAddress(bluetoothAddress);
                    }
                    catch (Exception ex) {
                        BCLog.Log.d(TAG, ex.toString());
                    }
                    result = true;

                } else if (!TextUtils2.isBlank(iBeaconKey)) {

                    try {
                        this.syncer.queueNearbyBeaconByIBeaconKey(iBeaconKey);
                    }
                    catch (Exception ex) {
                        BCLog.Log.d(TAG, ex.toString());
                    }
                    result = true;

                } else if(beacon.getEddystone() != null &&
                        !TextUtils2.isBlank(beacon.getEddystone().getUid())) {

                    // This branch leaves result false, so checkBeaconSync still stamps the refresh
                    // date after an Eddystone-only request.
                    try {
                        this.syncer.queueNearbyBeaconByEddystoneUid(beacon.getEddystone().getUid());
                    }
                    catch (Exception ex) {
                        BCLog.Log.d(TAG, ex.toString());
                    }
                }
            }
        }
        return result;
    }

    private boolean syncSite(final String siteID, boolean forceAccessSync) {
        boolean result = false;

        if(!TextUtils2.isBlank(siteID)) {

            // A site with no state takes this first branch, and the null confirm date asks for
            // everything in the site.
            if (this.isSiteRefreshDue(siteID)) {

                final BeaconTimestamps cacheState = this.siteSyncStates.get(siteID);

                try {
                    this.syncer.queueBeaconsInSiteSince(siteID,
                            cacheState == null ? null : cacheState.getLastConfirmDate());
                }
                catch (Exception ex) {
                    BCLog.Log.d(TAG, ex.toString());
                }
                result = true;

            } else if (this.isSiteFullSyncDue(siteID)) {

                // use search by Site to get beacons within the desired site.

                try {
                    // A null since-date requests the whole site.
                    this.syncer.queueBeaconsInSiteSince(siteID, null);
                }
                catch (Exception ex) {
                    BCLog.Log.d(TAG, ex.toString());
                }

                result = true;

            } else if (this.isSiteCacheStale(siteID) || (forceAccessSync && this.isSiteSyncAllowed(siteID))) {

                // use search by Site to get beacons within the desired site.
                try {
                    this.syncer.queueBeaconsInSite(siteID);
                }
                catch (Exception ex) {
                    BCLog.Log.d(TAG, ex.toString());
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Perform sync / scan check...
     */
    private boolean syncApp(boolean forceSync) {

        boolean result = false;

        if(this.isSyncEnabled()) {

            if(this.isCacheRefreshDue()) {
                BCLog.Log.d(TAG, "cache refresh for app...");

                this.syncer.queueBeaconAccessSummaries(this.globalSyncState.getLastConfirmDate());
                result = true;
            }
            else if(this.isFullSyncDue()) {
                BCLog.Log.d(TAG, "cache full sync for app...");

                this.syncer.queueBeaconAccessSummaries((Date) null);
                result = true;
            }
            else if (this.isAccessSyncDue() || (forceSync && this.isSyncFresh())) {
                // access sync for app
                BCLog.Log.d(TAG, "cache access sync for app..., forceSync:"+forceSync);

                this.syncer.queueAllBeaconAccessSummariesForApp();
                result = true;
            }
        }

        return result;
    }

    /**
     * Only SYNCED, ACCESS_SYNCED or RESTORED beacons with a sync date and network access qualify;
     * any other ownership ID returns false.
     */
    private boolean shouldForceAccessSync(final BCBeaconInternal beacon) {

        boolean accessExpired = false;

        if(beacon != null && beacon.getSyncedAt() != null && beacon.getSyncStatus() != null &&
           beacon.getNetworkAccess() != null) {

            final BCBeacon.BCSyncStatus status = beacon.getSyncStatus();
            if(status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
               status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED ||
               status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED) {

                BCNetworkAccess access = beacon.getNetworkAccess();
                if(access == null || beacon.getSyncedAt() == null) {
                    return false;
                }

                final long elapsed = System.currentTimeMillis() - beacon.getSyncedAt().getTime();

                final BCNetworkAccessOwnerShip ownerShip = access.getOwnerShip();

                if(ownerShip == null) {
                    return false;
                }

                switch (ownerShip.getId()){
                    case 1:
                        // Ownership 1 expires after 259200000 ms.
                        accessExpired = (elapsed > 259200000L);

                        break;
                    case 2:
                        // expire at half the refresh time
                        long refreshPeriod = access.getMaxSecondsBeforeRevalidation() * 1000L;
                        if(refreshPeriod <= 30 * 1000){
                            refreshPeriod = 259200000L;
                        }
                        accessExpired = (elapsed > refreshPeriod / 2);
                        break;
                    case 3:
                        // Ownership 3 expires after half of 259200000 ms, that is 129600000 ms.
                        accessExpired = (elapsed > (259200000L / 2));

                        break;
                }
            }
        }

        return accessExpired;
    }

    /**
     * Update beacon cache state
     */
    private void updateBeaconExpiry(final BCBeaconInternal beacon) {
        if(beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
           beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED ||
           beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) {

            final BCNetworkAccess access = beacon.getNetworkAccess();

            if (access == null && beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                BCLog.Log.d(TAG, "updateBeacon(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED)");
                // invalidate the record
                this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
            }
            else if(access != null) {
                switch (access.getOwnerShip().getId()) {
                    // Ownership 0 is never valid: a beacon never synced becomes NOT_SYNCED, and
                    // one synced before becomes UNAUTHORIZED.
                    case 0:
                        if (beacon.getSyncedAt() == null) {

                            // never synced
                            if(beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED) {
                                this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
                            }
                        }
                        else {

                            if (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                                this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                            }
                        }
                        break;
                    case 2:
                        // A non-positive revalidation period falls back to 259200000 ms; a passed
                        // end date expires the beacon before the age check runs.
                        long reval = access.getMaxSecondsBeforeRevalidation() * 1000L;
                        if(reval <= 0){
                            reval = 259200000L;
                        }
                        final Date ends_at = access.getEndsAt();
                        if(ends_at != null && (System.currentTimeMillis() - ends_at.getTime() > 0)){
                            this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                            break;
                        }
                        if(System.currentTimeMillis() - beacon.getSyncedAt().getTime() >
                                reval) {
                            this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                        }

                        break;
                    case 3:
                        // Ownership 3 expires once the last sync is older than 259200000 ms.
                        if (beacon.getSyncedAt() != null &&
                                System.currentTimeMillis() - beacon.getSyncedAt().getTime() > 259200000L) {
                            this.updateSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                        }

                        break;
                }
            }
        }

        return;
    }

    /**
     * An ACCESS_SYNCED update does not replace RESTORED or SYNCED, but syncedAt is still stamped
     * for SYNCED, ACCESS_SYNCED and UNAUTHORIZED. A RESTORED beacon that becomes UNAUTHORIZED is
     * written back to storage when it has a serial number.
     */
    private void updateSyncStatus(final BCBeaconInternal beacon, final BCBeacon.BCSyncStatus value) {
        if(beacon != null) {

            // a restored beacon losing its authorization is persisted
            final boolean restoredToUnauthorized =
                    beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED &&
                            value == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;

            // an access sync does not downgrade a restored or synced beacon
            final boolean keepStatus =
                    (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED ||
                            beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) &&
                            value == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED;

            if (!keepStatus) {
                beacon.setSyncStatus(value);
            }

            if (value == BCSyncStatus.BC_SYNC_STATUS_SYNCED || value == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED ||
                value == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                beacon.setSyncedAt(new Date());
            }

            if(restoredToUnauthorized &&
               (beacon.getSerialNumber() != null &&
               this.getStorage() != null)) {

                this.getStorage().replaceBeacon(beacon, beacon.getCacheIdentifier());
            }
        }

        return;
    }

    private BCCachingStatus cacheBeacon(final BCBeaconInternal beacon) {
        return this.cacheBeaconInternal(beacon, false);
    }

    /**
     * Beacons with no identifier are SKIPPED. Unmatched beacons get a new uppercase random cache
     * ID (CACHED, or CACHED_AND_SYNCED if synced), while matched ones take the incoming API
     * properties only when overriding or synced. Any other match stays SKIPPED but still has its
     * status updated.
     */
    private BCCachingStatus cacheBeaconInternal(final BCBeaconInternal beacon, boolean overrideTransientData) {

        BCCachingStatus result = BCCachingStatus.BC_CACHING_STATUS_SKIPPED;
        if (beacon != null &&
           (!TextUtils2.isBlank(beacon.getIBeaconKey()) ||
            !TextUtils2.isBlank(beacon.getBluetoothAddress()) ||
            beacon.getEddystone() != null &&
            (!TextUtils2.isBlank(beacon.getEddystone().getUid()) ||
              !TextUtils2.isBlank(beacon.getEddystone().getURL())))) {

            BCBeaconInternal cachedBeacon = this.findCachedBeacon(beacon);
            if (cachedBeacon == null) {
                // A key of the beacon in the cache doesn't match a beacon already in the cache.

                // Add the beacon to the cache using a new, unique cache identifier.
                beacon.setCacheIdentifier(UUID.randomUUID().toString().toUpperCase(Locale.US));
                this.beaconsByCacheId.put(beacon.getCacheIdentifier(), beacon);
                beacon.setCachedAt(new Date());

                cachedBeacon = beacon;

                if(beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                    result = BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED;
                }
                else {
                    result = BCCachingStatus.BC_CACHING_STATUS_CACHED;
                }

            }
            else if(overrideTransientData ||
                    beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED){
                // the cache contains a beacon with a matching key

                BCLog.Log.d(TAG, "synced beacon");

                cachedBeacon.copyApiPropertiesFromBeacon(beacon);
                

                if(beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                    result = BCCachingStatus.BC_CACHING_STATUS_SYNCED;
                }
                else {
                    result = BCCachingStatus.BC_CACHING_STATUS_CACHED;
                }
            }

            final String cacheId = cachedBeacon.getCacheIdentifier();

            // For a new beacon cachedBeacon is the same object, so this call mainly stamps
            // syncedAt.
            this.updateSyncStatus(cachedBeacon, beacon.getSyncStatus());

            // Indexes are added but never removed here, so an identifier that changed leaves its
            // old entry pointing at the same cache ID.
            if(result != BCCachingStatus.BC_CACHING_STATUS_SKIPPED &&
               !TextUtils2.isBlank(cacheId)) {

                // cache beacon addressing key(s)
                if (!TextUtils2.isBlank(cachedBeacon.getBluetoothAddress())){
                    this.cacheIdByBluetoothAddress.put(cachedBeacon.getBluetoothAddress(), cacheId);
                    BCLog.Log.d(TAG, "cached beacon for bluetooth address");
                }

                if (!TextUtils2.isBlank(cachedBeacon.getIBeaconKey())) {
                    this.cacheIdByIBeaconKey.put(cachedBeacon.getIBeaconKey(), cacheId);
                    BCLog.Log.d(TAG, "cached beacon for IBeacon key");
                }

                if (cachedBeacon.getEddystone() != null &&
                        !TextUtils2.isBlank(cachedBeacon.getEddystone().getUid())) {
                    this.cacheIdByEddystoneUid.put(cachedBeacon.getEddystone().getUid(), cacheId);
                    BCLog.Log.d(TAG, "cached beacon for eddystone uid key");
                }

                // update the local storage for this beacon, saving only if it's synced
                if ((result == BCCachingStatus.BC_CACHING_STATUS_SYNCED ||
                    result == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) &&
                    this.getStorage() != null) {

                    this.getStorage().replaceBeacon(cachedBeacon, cacheId);
                }

                // Example: a newly cached synced beacon is CACHED_AND_SYNCED and triggers both
                // callbacks; onBeaconsAdded gets the incoming object and onBeaconsSynced the
                // cached one.
                for (final BeaconCallbacks listener : this.listeners.values()) {

                    if(result == BCCachingStatus.BC_CACHING_STATUS_CACHED ||
                            result == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {

                        // populate master collection
                        listener.onBeaconsAdded(Arrays.asList(beacon));
                    }

                    if(result == BCCachingStatus.BC_CACHING_STATUS_SYNCED ||
                            result == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {

                        listener.onBeaconsSynced(Arrays.asList(cachedBeacon));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Each identifier present on the beacon removes its index entry together with the cache entry
     * it pointed to; the beacon passed in may be a copy, since only its identifiers are used.
     */
    private void removeFromCaches(final BCBeaconInternal beacon) {

        if (beacon != null) {

            final String iBeaconKey = beacon.getIBeaconKey();
            if (!TextUtils2.isBlank(iBeaconKey)) {
                final String key = this.cacheIdByIBeaconKey.get(iBeaconKey);
                if (key != null) {
                    this.cacheIdByIBeaconKey.remove(iBeaconKey);
                    this.beaconsByCacheId.remove(key);
                }
            }

            final String btAddress = beacon.getBluetoothAddress();
            if (!TextUtils2.isBlank(btAddress)) {
                final String key = this.cacheIdByBluetoothAddress.get(btAddress);
                if (key != null) {
                    this.cacheIdByBluetoothAddress.remove(btAddress);
                    this.beaconsByCacheId.remove(key);
                }
            }

            if(beacon.getEddystone() != null &&
               !TextUtils2.isBlank(beacon.getEddystone().getUid())) {
                final String key = this.cacheIdByEddystoneUid.get(beacon.getEddystone().getUid());
                if (key != null) {
                    this.cacheIdByEddystoneUid.remove(beacon.getEddystone().getUid());
                    this.beaconsByCacheId.remove(key);
                }
            }

            if (!TextUtils2.isBlank(beacon.getPeripheralIdentifier())) {
                final String key = this.cacheIdByPeripheralId.get(beacon.getPeripheralIdentifier());
                if (key != null) {
                    this.cacheIdByPeripheralId.remove(beacon.getPeripheralIdentifier());
                    this.beaconsByCacheId.remove(key);
                }
            }
        }
    }

    /**
     * Uses the same condition as syncApp's first tier, but ignores the other tiers.
     */
    public void syncIfRefreshDue() {

        if(this.isCacheRefreshDue()) {
            // refresh cache

            syncer.queueBeaconAccessSummaries(this.globalSyncState.getLastConfirmDate());
        }
        return;
    }

    public Date getLastSyncDate() {
        return this.globalSyncState.getLastWriteDate();
    }

    // #endregion

    // #region IBeaconRegion tracking and monitoring

    private void evictBeacons(final List<BCBeaconInternal> beacons) {
        if (beacons != null && beacons.size() > 0) {
            for (BCBeaconInternal beacon : beacons) {

                this.removeFromCaches(beacon);
            }
        }
    }

    private void startMonitoringRegions(final List<BCBeaconRegion> regions) {
        if (regions != null && regions.size() > 0) {

            for (final BCBeaconRegion region : regions) {
                this.startMonitoringRegion(region);
            }
        }
    }

    /**
     * Keyed by region identifier, so adding a region with an existing identifier replaces the
     * earlier one.
     */
    private void startMonitoringRegion(final BCBeaconRegion region) {
        this.monitoredRegions.put(region.getIdentifier(), region);
        BCLog.Log.d(TAG, "STARTED MONITORING beacon region with identifier " + region.getIdentifier());
    }

    private void stopMonitoringRegion(final BCBeaconRegion region) {
        this.monitoredRegions.remove(region.getIdentifier());
    }

    // removes any non matching regions
    private void stopStaleRegions(final List<BCBeaconRegion> siteAccess) {

        if (this.monitoredRegions != null && this.monitoredRegions.size() != 0) {

            final List<BCBeaconRegion> stale = new ArrayList<>();
            for (final BCBeaconRegion region : this.monitoredRegions.values()) {

                if(ListFilters.
                        filterByRegionIdentifier(siteAccess,
                            region.getIdentifier()).size() == 0) {

                    stale.add(region);
                }
            }

            if(stale.size() > 0) {
                for(final BCBeaconRegion region : stale) {

                    this.stopMonitoringRegion(region);
                }
            }
        }
    }
    // #endregion

    // #region crowd source updates


    private void sendCrowdSourceUpdate(final List<BCBeaconInternal> beacons) {
        if (!this.commandQueue.hasCurrentCommand()) {
            final Date now = new Date();
            // ensure times between calls
            if (this.lastCrowdSourceUpdate == null ||
               (now.getTime() - this.lastCrowdSourceUpdate.getTime()) >=
                        180000L) {

                for(final BCBeaconInternal beacon : beacons) {

                    final BCBeaconInternal cachedBeacon = this.findCachedBeacon(beacon);

                    // don't crowd source unsynced beacons until they are updated...

                    if(cachedBeacon != null &&
                            cachedBeacon.getSyncStatus() != null &&
                            cachedBeacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED &&
                            cachedBeacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_EXPIRED &&
                            beacon.getRSSI() != null && beacon.getRSSI() > -80) {

                        // verify setting fields / version...

                        if(cachedBeacon.shouldUpdateVersionCrowdSourced(true)) {
                            // The ranged beacon is sent, not the cached copy, and the throttle
                            // time is set only when a command is actually queued.
                            this.sendUpdateCommand(beacon, (BCBeaconCommandCallback) null);

                            this.lastCrowdSourceUpdate = now;

                            BCLog.Log.d(TAG, "crowd_source_update:" + cachedBeacon.getSerialNumber()+", ver:" + cachedBeacon.getPendingVersion());
                            break;
                        }
                    }
                }
            }
        }
    }
    // #endregion

    private List<List<BCBeaconInternal>> partitionBeacons(final List<? extends BCBeacon> beacons) {

        final List<List<BCBeaconInternal>> result = new ArrayList<>();

        for(int i=0; i<7; ++i) {
            result.add(new ArrayList<BCBeaconInternal>());
        }

        for(final BCBeacon baseBeacon : beacons){

            final BCBeaconInternal beacon = (BCBeaconInternal)baseBeacon;
            final BCNetworkAccess access = beacon.getNetworkAccess();

            if(beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
                    beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED) {

                if(access != null && access.getPermittedRoles() != null) {
                    for (final BCNetworkAccessRole role : access.getPermittedRoles()) {

                        // A beacon can fall into several role slots, one for each permitted role
                        // it lists.
                        if (role.getId() == 2) {

                            result.get(6).add(beacon);

                            if(!result.get(0).contains(beacon)) {
                                result.get(0).add(beacon);
                            }

                        } else if (role.getId() == 1) {

                            result.get(1).add(beacon);

                        } else if (role.getId() == 3) {

                            result.get(2).add(beacon);
                        }
                    }
                }

                if(beacon.isNewBorn()) {

                    result.get(3).add(beacon);
                }

                if(beacon.isIBeacon()) {

                    result.get(4).add(beacon);
                    if(!result.get(0).contains(beacon)) {
                        result.get(0).add(beacon);
                    }
                }

                if(beacon.isEddystone()) {

                    result.get(5).add(beacon);
                    if(!result.get(0).contains(beacon)) {
                        result.get(0).add(beacon);
                    }
                }
            }
        }

        return result;
    }
}
