/*
 * Keeps an in-memory cache of sites keyed by site ID, fed by three paths: beacon batches from the
 * beacon cache, sync results handed to onSyncResult, and sites restored from local storage. Beacon
 * batches decide site entry, while exit happens only when the exit monitor reports serial numbers
 * that cover every serial recorded for a site that is inside. Every site is added or updated
 * through cacheSite, which persists synced sites, broadcasts an intent for new ones and notifies
 * observers and the cache listener. The last-sync and latest-modified times decide whether
 * requestSync queues a full sync or a single-site download. Those times are saved to and restored
 * from storage under a token-based key.
 */
package com.valtenor.sdk;

import android.content.Intent;
import android.location.Location;

import com.valtenor.sdk.BCBeacon.BCSyncStatus;
import com.valtenor.sdk.BCInternalDefinitions.BCCachingStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for keeping track of cached sites and providing access to them.
 */
class SiteCacheManager {
    /**
     * Each timestamp has its own lock, so reading one never waits on a write to the other.
     */
    private final Object syncTimeLock = new Object();
    private final Object modifiedTimeLock = new Object();
    /**
     * getCachedSites hands out results of copy(), but getSite returns the stored instance itself,
     * so changes made through getSite reach the cache.
     */
    private Map<String, BCSiteInternal> cachedSites;
    /**
     * One monitor per site ID. getActivityMonitor creates them lazily and this class never removes
     * them, so they outlive clearCache and onStop.
     */
    private Map<String, BCSiteActivityMonitor> activityMonitors;
    /**
     * Serial numbers seen per site, added by recordSerialNumbers and removed by exitSitesNotIn.
     * The inner sets are plain HashSets, so code reaches them only while holding this map's lock.
     */
    private Map<String, Set<String>> serialNumbersBySite;
    /**
     * Keys are weak, so an observer that is garbage collected drops out without removeObserver.
     * The map itself is the lock for every access, and each notification loop iterates a snapshot
     * taken under it.
     */
    private WeakHashMap<Object, SiteListener> observers;
    private SiteChangeListener cacheListener;
    private SiteBeaconsCallback rangeListener;
    private LocalStorageManager siteStorage;
    /**
     * Null means never synced or reset by resetSyncTimes. Null makes isSyncStale true.
     */
    private volatile Date lastSyncTime, latestModifiedTime;
    private LocationProvider locationProvider;
    /**
     * Registered with the beacon cache in the constructor under this class's name. Both the synced
     * and the added callbacks hand non-empty batches to processBeacons through an unchecked cast.
     */
    private BeaconCallbacks rangingCallback = new BeaconCallbacks() {
        @Override
        public void onBeaconsSynced(List<? extends BCBeacon> beacons) {
            if (beacons != null && beacons.size() > 0) {
                processBeacons((List<BCBeaconInternal>) beacons);
            }
        }

        @Override
        public void onBeaconsAdded(List<? extends BCBeacon> beacons) {
            if (beacons != null && beacons.size() > 0) {
                processBeacons((List<BCBeaconInternal>) beacons);
            }
        }

        @Override
        public void onBeaconsFailed(List<? extends BCBeacon> beacons) {
            BCLog.Log.d("BCSiteManager", "ranged " + beacons.size() + " beacons");

            if (beacons != null && beacons.size() > 0) {
                // Beacons with a null site ID are grouped under the empty key.
                Map<String, List<BCBeaconInternal>> groupedBeaconMap = groupBeaconsBySite(beacons);
                List<BCSiteInternal> foundSites = new ArrayList<>();

                if (groupedBeaconMap.size() > 0) {
                    for (String siteID : groupedBeaconMap.keySet()) {
                        List<BCBeaconInternal> beaconsForSite = groupedBeaconMap.get(siteID);

                        // Record the serial numbers of the beacons seen for this site
                        recordSerialNumbers(siteID, beaconsForSite);

                        // getSite returns null for a blank ID, so the empty-key group never yields
                        // a found site, though its serials were still recorded just above.
                        BCSiteInternal potentialSite = getSite(siteID);

                        if (potentialSite != null) {
                            foundSites.add(potentialSite);

                            // The monitor is created the first time a site is seen, so every site
                            // that reaches this point has one.
                            BCSiteActivityMonitor monitor = getActivityMonitor(potentialSite);
                            BCSite.BCSiteState siteState = monitor.getSiteState();

                            /* The site is entered only if at least one ranged beacon has a known proximity */
                            boolean didExitSite = true;
                            // Entry is checked only while the site is not inside, so an inside
                            // site is never entered twice, and this loop never exits a site.
                            // Example: proximities UNKNOWN, UNKNOWN, NEAR clear the flag at the
                            // third beacon, and the site is entered.
                            if (siteState != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                                for (BCBeacon beacon : beaconsForSite) {
                                    if (((BCBeaconInternal) beacon).getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                                        didExitSite = false;
                                        break;
                                    }
                                }
                                if (!didExitSite) {
                                    BCLog.Log.d("BCSiteManager", "Did ENTER site " + potentialSite.getName() + ":" + potentialSite.getSiteID());

                                    // The monitor is marked first, so a listener that reads its
                                    // state during the callbacks already sees the site as inside.
                                    monitor.enteredSite();
                                    ValteNorSDKService.didEnterSite();

                                    List<SiteListener> callbackTargets;
                                    synchronized (observers) {
                                        callbackTargets = new ArrayList<>(observers.values());
                                    }
                                    for (SiteListener listener : callbackTargets) {
                                        if (listener != null) listener.onSiteEntered(potentialSite);
                                    }
                                    if (cacheListener != null) {
                                        cacheListener.onSiteAdded(potentialSite);
                                    }
                                }
                            }

                            // Runs for every found site, entered or not, so the monitor always
                            // holds the latest batch for it.
                            monitor.setRangedBeacons(beaconsForSite);
                            if (rangeListener != null) rangeListener.onSiteBeacons(potentialSite, beaconsForSite);

                            // A sync is considered for each found site on each batch, and
                            // requestSync decides whether anything is actually queued.
                            requestSync(siteID);
                        }
                    }
                }

                // For sites that had no beacons in this batch, set their ranged beacons to be empty
                for (BCSiteActivityMonitor monitor : activityMonitors.values()) {
                    // Sites absent from this batch lose their previous ranged beacons, so a
                    // monitor never keeps beacons from an older batch.
                    if (groupedBeaconMap.get(monitor.getSiteID()) == null) {
                        monitor.setRangedBeacons(new ArrayList<BCBeaconInternal>());
                    }
                }

                // Observers get only the sites found in the cache, but the map still holds every
                // group, including the empty key and groups for unknown sites.
                if (groupedBeaconMap.size() > 0) {
                    List<SiteListener> callbackTargets;
                    synchronized (observers) {
                        callbackTargets = new ArrayList<>(observers.values());
                    }
                    for (SiteListener listener : callbackTargets) {
                        if (listener != null)
                            listener.onSitesBeaconsUpdated(foundSites, groupedBeaconMap);
                    }
                }
            }
        }


        @Override
        public void onStop() {
            // Empties the cache and the sync times and removes the exit callback by the name used
            // in the constructor. The beacon-cache listener stays registered, and monitors and
            // serial sets are kept.
            cachedSites.clear();
            resetSyncTimes();
            ServiceLocator.getInstance().getBeaconExitMonitor().removeCallback(SiteCacheManager.this.getClass().getName());
        }
    };
    /**
     * The exit monitor reports a list of serial numbers, which decides exits in exitSitesNotIn.
     */
    private StringListCallback configCallback = new StringListCallback() {
        @Override
        public void onResult(List<String> params) {
            exitSitesNotIn(params);
        }
    };
    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d("BCSiteManager", "onDidStartService");
            // Timestamps are restored here when the service was not running when this manager was
            // built.
            restoreFromStorage();
        }

        @Override
        public void onDidStopService() {
        }

        @Override
        public void onScanStart(String appToken, long serviceID) {
        }

        @Override
        public void onScanStop(String appToken, long serviceID) {
        }

        @Override
        public void onScanResult(String scanResult) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }
    };

    /**
     * Resolved once, and only after a service context exists. Before that it returns null, and
     * callers that check for null skip storage work.
     */
    private LocalStorageManager getSiteStorage() {
        if (siteStorage == null && ValteNorSDKService.getServiceContext() != null) {
            siteStorage = ServiceLocator.getInstance().getLocalStorageManager();
        }
        return siteStorage;
    }

    public SiteCacheManager() {
        cachedSites = new ConcurrentHashMap<>();
        activityMonitors = new ConcurrentHashMap<>();
        serialNumbersBySite = new ConcurrentHashMap<>();

        observers = new WeakHashMap<>();

        locationProvider = ServiceLocator.getInstance().getLocationProvider();

        // The beacon cache and the exit monitor key these callbacks by class name, which is the
        // same name onStop uses for removal.
        ServiceLocator.getInstance().getBeaconCache().addListener(this.getClass().getName(), rangingCallback);
        ServiceLocator.getInstance().getBeaconExitMonitor().addCallback(this.getClass().getName(), configCallback);

        // With no service context yet, storage may not be reachable, so restoration waits for the
        // service-start callback.
        if (ValteNorSDKService.getServiceContext() == null) {
            ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), serviceCallback);
        } else {
            restoreFromStorage();
        }

    }

    public Date getLastSyncTime() {
        synchronized (syncTimeLock) {
            return lastSyncTime;
        }
    }

    private void setLastSyncTime(Date lastSyncTime) {
        synchronized (syncTimeLock) {
            this.lastSyncTime = lastSyncTime;
        }
    }

    public Date getLatestModifiedTime() {
        synchronized (modifiedTimeLock) {
            return latestModifiedTime;
        }
    }

    private void setLatestModifiedTime(Date latestModifiedTime) {
        synchronized (modifiedTimeLock) {
            this.latestModifiedTime = latestModifiedTime;
        }
    }

    public void setCacheListener(SiteChangeListener listener) {
        cacheListener = listener;
    }

    public void addObserver(Object observer, SiteListener listener) {
        synchronized (observers) {
            observers.put(observer, listener);
        }
    }

    public void removeObserver(Object observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }


    public void setRangeListener(SiteBeaconsCallback listener) {
        rangeListener = listener;
    }

    /**
     * Starts from copies of cached sites within maxDistance of the last known location. When no
     * location is known, only inside sites are returned. Inside sites are added whatever their
     * distance, provided isSyncedOrRestored is true. The contains check relies on BCSiteInternal
     * equality to avoid adding a site twice.
     */
    public Set<BCSite> getSitesWithinRadius(double maxDistance) {
        Location lastLocation = locationProvider.getLocation();
        List<BCSiteInternal> rawSites = getCachedSites();
        List<BCSiteInternal> potentialSites = new ArrayList<>();

        if (lastLocation != null && rawSites.size() > 0) {
            List<BCSiteInternal> nearby = ListFilters.filterByDistance(rawSites, lastLocation, maxDistance);
            if (nearby.size() > 0) {
                potentialSites.addAll(nearby);
            }
        }

        // Also include sites we are currently inside, even when they fall outside the radius
        for (BCSiteActivityMonitor monitor : activityMonitors.values()) {
            if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                BCSiteInternal potentialMatch = getSite(monitor.getSiteID());
                if (potentialMatch != null && potentialMatch.isSyncedOrRestored() && !potentialSites.contains(potentialMatch)) {
                    potentialSites.add(potentialMatch);
                }
            }
        }
        List<BCSiteInternal> sortedSites = (List<BCSiteInternal>) ListFilters.sortSitesByDistance(potentialSites, lastLocation, true);

        return new HashSet<>(sortedSites);
    }

    /**
     * Each entry passes through site.copy(), so the returned list is a new list separate from the
     * map.
     */
    public List<BCSiteInternal> getCachedSites() {
        List<BCSiteInternal> copied = new ArrayList<>();
        for (BCSiteInternal site : cachedSites.values()) {
            copied.add(site.copy());
        }
        return copied;
    }

    /**
     * Writes every cached site to storage through replaceSite, then deletes stored cache states
     * using the same store argument that restoreFromStorage and saveSyncState use. Memory and sync
     * times are cleared last, so hasEverSynced can stay true only through the configuration flag.
     */
    public void clearCache() {
        List<BCSiteInternal> copied = getCachedSites();

        if (getSiteStorage() != null) {
            for (BCSiteInternal site : copied) {
                getSiteStorage().replaceSite(site);
            }
            getSiteStorage().deleteCacheStates(3);
        }
        cachedSites.clear();
        resetSyncTimes();
    }

    /**
     * A blank ID yields null without a lookup, so the empty key never matches.
     */
    public BCSiteInternal getSite(String siteID) {
        return !TextUtils2.isBlank(siteID) ? cachedSites.get(siteID) : null;
    }

    /**
     * Null or empty input gives an empty set. Unknown IDs are skipped, and the set holds the live
     * cached instances.
     */
    public Set<BCSite> getSites(Set<String> siteIDs) {
        Set<BCSite> targets;
        if (siteIDs != null && siteIDs.size() > 0) {
            targets = new HashSet<>();
            for (String siteId : siteIDs) {
                BCSiteInternal site = getSite(siteId);
                if (site != null) {
                    targets.add(site);
                }
            }
        } else {
            targets = new HashSet<>();
        }
        return targets;
    }

    /**
     * Does nothing when the site is not cached. Otherwise it also resets the sync times, which
     * forces the next requestSync into a full sync. When a service context exists, it broadcasts
     * an action name suffixed with the package name that carries the site ID.
     */
    public void removeSite(BCSiteInternal site) {
        if (cachedSites.get(site.getSiteID()) != null) {
            cachedSites.remove(site.getSiteID());
            resetSyncTimes();

            if (ValteNorSDKService.getServiceContext() != null) {
                final Intent siteRemovedIntent = new Intent(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", ValteNorSDKService.getServiceContext().getPackageName()));
                siteRemovedIntent.putExtra("ValteNorSDK_SITE_ID", site.getSiteID());
                ValteNorSDKService.getServiceContext().sendBroadcast(siteRemovedIntent);
            }
        }
    }

    /**
     * Stale when the site is missing, was never stamped with syncedAt, or was stamped longer ago
     * than the refresh interval. Example: interval 3600000 ms, synced 4000000 ms ago, gives stale.
     */
    public boolean isSiteStale(String siteID) {
        BCSiteInternal site = getSite(siteID);
        return (site == null || site.getSyncedAt() == null) || (System.currentTimeMillis() - site.getSyncedAt().getTime()) > ServiceLocator.getInstance().getSdkConfiguration().getCacheRefreshTimeIntervalInMilliseconds();
    }

    /**
     * The configuration flag keeps this true after resetSyncTimes has cleared the in-memory time.
     */
    public boolean hasEverSynced() {
        return getLastSyncTime() != null || ServiceLocator.getInstance().getSdkConfiguration().hasSyncedSites();
    }

    /**
     * True when there is no last sync time or it is older than the refresh interval.
     */
    public boolean isSyncStale() {
        return getLastSyncTime() == null || (System.currentTimeMillis() - getLastSyncTime().getTime()) > ServiceLocator.getInstance().getSdkConfiguration().getCacheRefreshTimeIntervalInMilliseconds();
    }

    public BCCachingStatus cacheSite(BCSiteInternal site) throws Exception {
        return cacheSite(site, false);
    }

    /**
     * A new ID is inserted, stamped with cachedAt and broadcast, and returns CACHED_AND_SYNCED
     * when the site is SYNCED, otherwise CACHED. A known ID is updated in place only when forced
     * or when the incoming site is SYNCED, returning SYNCED or CACHED. Anything else returns
     * SKIPPED.
     */
    public BCCachingStatus cacheSite(BCSiteInternal object, boolean force) throws Exception {
        if (object == null)
            throw new Exception("Expected BCSiteInternal is null");
        else if (!(object instanceof BCSiteInternal))
            throw new Exception("Expected an object of type BCSiteInternal, got " + object.getClass().getName());

        BCSiteInternal site = object;
        BCCachingStatus cachingStatus = BCCachingStatus.BC_CACHING_STATUS_SKIPPED;

        BCSiteInternal existingSite = getSite(site.getSiteID());
        if (existingSite == null) {
            // The passed object itself becomes the cached instance, so the caller keeps a
            // reference into the cache.
            cachedSites.put(site.getSiteID(), site);
            site.setCachedAt(new Date());
            if (site.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                cachingStatus = BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED;
            } else {
                cachingStatus = BCCachingStatus.BC_CACHING_STATUS_CACHED;
            }
            existingSite = site;

            if (ValteNorSDKService.getServiceContext() != null) {
                BCLog.Log.d("BCSiteManager", "didCacheSite " + ValteNorSDKService.getServiceContext().getPackageName());
                final Intent cacheIntent = new Intent(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_CACHE_SITE", ValteNorSDKService.getServiceContext().getPackageName()));
                cacheIntent.putExtra("ValteNorSDK_SITE", site);
                ValteNorSDKService.getServiceContext().sendBroadcast(cacheIntent);
            }
        } else if (force || site.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            // Copying into the existing instance keeps earlier references from getSite valid,
            // rather than swapping the map entry.
            existingSite.copyApiPropertiesFromSite(site);
            cachingStatus = site.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED ? BCCachingStatus.BC_CACHING_STATUS_SYNCED : BCCachingStatus.BC_CACHING_STATUS_CACHED;
        }

        // Runs even when the outcome is SKIPPED, so the cached site takes the incoming status
        // under the rules in updateSyncStatus. Example: cached SYNCED, incoming RESTORED, not
        // forced, is SKIPPED yet becomes RESTORED.
        updateSyncStatus(existingSite, site.getSyncStatus());

        if (cachingStatus != BCCachingStatus.BC_CACHING_STATUS_SKIPPED) {
            // Only synced outcomes are saved to storage. A plain CACHED site stays in memory only.
            if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                getSiteStorage().saveSite(existingSite);
            }

            List<SiteListener> callbackTargets;
            synchronized (observers) {
                callbackTargets = new ArrayList<>(observers.values());
            }
            for (SiteListener listener : callbackTargets) {
                if (listener != null) {
                    // CACHED_AND_SYNCED fires both callbacks: changed first, then entered.
                    if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        listener.onSitesChanged(Arrays.asList(existingSite));
                    }
                    if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        listener.onSitesEntered(Arrays.asList(existingSite));
                    }
                }
            }
            // The cache listener hears only synced outcomes, not sites that were merely cached.
            if (cacheListener != null && (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED)) {
                cacheListener.onSitesAdded(Arrays.asList(existingSite));
            }
        }

        return cachingStatus;
    }

    /**
     * The key joins a fixed prefix with the configured token, so each token keeps its own
     * timestamps. When no entry exists, the current in-memory times are left as they are.
     */
    private void restoreFromStorage() {
        LocalStorageManager storageManager = getSiteStorage();
        if (storageManager != null) {
            String key = "BCSiteManager" + ServiceLocator.getInstance().getSdkConfiguration().getToken();
            Map<String, BeaconTimestamps> states = storageManager.getCacheStates(3);
            if (states.containsKey(key)) {
                BeaconTimestamps state = states.get(key);
                setLastSyncTime(state.getLastReadDate());
                setLatestModifiedTime(state.getLastConfirmDate());
            }
        }
    }

    /**
     * Requests a sync of all sites when the last full sync is stale,
     * otherwise a sync of the given site when it is stale.
     */
    private void requestSync(String siteID) {
        // Example paths: never synced goes straight to the single-site check. Synced and stale
        // queues a full sync since the latest modified time and stops. Synced, fresh, with nearby
        // discovery off does nothing. Synced, fresh, with discovery on queues the site only if
        // isSiteStale says so.
        if (hasEverSynced()) {
            if (isSyncStale()) {
                ServiceLocator.getInstance().getDownloadOperationManager().queueAllSitesSince(getLatestModifiedTime());
                return;
            }
            if (!ServiceLocator.getInstance().getSdkConfiguration().isDiscoverBeaconsNearby()) {
                return;
            }
        }
        if (isSiteStale(siteID)) {
            try {
                // A failure to queue is logged and dropped, so ranging goes on.
                ServiceLocator.getInstance().getDownloadOperationManager().queueSiteWithId(siteID);
            } catch (Exception error) {
                BCLog.Log.e("BCSiteManager", error.toString());
            }
        }
    }

    /**
     * For all beacons ranged, if a new site is detected,
     * restore site if possible and request sync based on timing
     */
    private void processBeacons(List<BCBeaconInternal> beacons) {
        // Only beacons whose status is SYNCED or RESTORED count. Each site ID is handled once per
        // batch, and blank or empty-UUID IDs are skipped.
        List<String> processedIds = new ArrayList<>();
        List<BCSiteInternal> changedSites = new ArrayList<>();
        List<BCSiteInternal> removedSites = new ArrayList<>();

        for (BCBeacon beacon : beacons) {
            BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;
            if (BCSyncStatus.BC_SYNC_STATUS_SYNCED == beaconInternal.getSyncStatus() || BCSyncStatus.BC_SYNC_STATUS_RESTORED == beaconInternal.getSyncStatus()) {
                if (!TextUtils2.isBlank(beacon.getSiteID()) && !processedIds.contains(beaconInternal.getSiteID()) && !TextUtils2.isEmptyUuid(beaconInternal.getSiteID())) {
                    BCSiteInternal matchingSite = getSite(beaconInternal.getSiteID());
                    // A cached site that is not yet SYNCED gets a sync request on every batch that
                    // mentions it.
                    if (matchingSite != null) {
                        if (matchingSite.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED)
                            requestSync(matchingSite.getSiteID());
                    } else {
                        // An uncached ID is first looked up in storage, which marks it RESTORED.
                        // When storage has no entry, a placeholder carrying only the beacon's site
                        // ID and name is cached instead.
                        BCSiteInternal restoredSite = restoreSite(beaconInternal.getSiteID());
                        if (restoredSite == null) {
                            restoredSite = new BCSiteInternal();
                            restoredSite.setSiteID(beaconInternal.getSiteID());
                            restoredSite.setName(beaconInternal.getSiteName());
                        } else {
                            // Restored sites are reported to the cache listener as added. This
                            // list holds only sites that came from storage, not placeholders.
                            removedSites.add(restoredSite);
                        }
                        try {
                            // Since the ID was not cached, cacheSite inserts it, and any site that
                            // is not SYNCED comes back CACHED and gets a sync request. A SYNCED
                            // one comes back CACHED_AND_SYNCED and already notified observers
                            // inside cacheSite.
                            BCCachingStatus status = cacheSite(restoredSite);
                            if (status == BCCachingStatus.BC_CACHING_STATUS_CACHED) { // not synced but ready for sync
                                changedSites.add(restoredSite);
                                requestSync(restoredSite.getSiteID());
                            }
                        } catch (Exception error) {
                            BCLog.Log.e("BCSiteManager", error.toString());
                        }
                    }
                    // The ID is marked processed even when cacheSite threw, so a failing site is
                    // not retried within this batch.
                    processedIds.add(beaconInternal.getSiteID());
                }
            }
        }

        // Observers get one onSitesChanged call per batch covering every newly cached, unsynced
        // site.
        if (changedSites.size() > 0) {
            List<SiteListener> callbackTargets;
            synchronized (observers) {
                callbackTargets = new ArrayList<>(observers.values());
            }
            for (SiteListener listener : callbackTargets) {
                if (listener != null) listener.onSitesChanged(changedSites);
            }
        }
        if (removedSites.size() > 0 && cacheListener != null) {
            cacheListener.onSitesAdded(removedSites);
        }
    }

    /**
     * On 200, each returned site goes through cacheSite. changedSites holds the incoming objects,
     * while updatedSites holds the cached instances, which differ when an existing site was
     * updated in place. The 400, 401, 403, 404 and 5xx codes mark the named site UNAUTHORIZED,
     * which also stamps syncedAt, so isSiteStale holds off retries for one refresh interval. Any
     * other code leaves the cache alone.
     */
    public void onSyncResult(BCSiteSyncResult syncResult) {
        List<BCSiteInternal> changedSites = new ArrayList<>();
        List<BCSiteInternal> updatedSites = new ArrayList<>();

        BCLog.Log.d("BCSiteManager", String.format("Sync result %d with %d sites for siteID: %s", syncResult.getHttpStatusCode(), syncResult.getSites().size(), syncResult.getSiteID()));

        if (syncResult.getHttpStatusCode() == 200) { // success
            for (BCSiteInternal site : syncResult.getSites()) {
                try {
                    BCCachingStatus status = cacheSite(site);
                    if (status == BCCachingStatus.BC_CACHING_STATUS_CACHED || status == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        changedSites.add(site);
                    }
                    if (status == BCCachingStatus.BC_CACHING_STATUS_SYNCED || status == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        updatedSites.add(getSite(site.getSiteID()));
                    }
                } catch (Exception error) {
                    BCLog.Log.e("BCSiteManager", error.toString());
                }
            }
            // Sync times are saved only for results flagged as covering the latest for the app, so
            // a single-site result never advances the full-sync timestamps.
            if (syncResult.isIncludingLatestForApp()) {
                saveSyncState();
            }
            List<SiteListener> callbackTargets;
            synchronized (observers) {
                callbackTargets = new ArrayList<>(observers.values());
            }
            for (SiteListener listener : callbackTargets) {
                if (listener != null) {
                    if (changedSites.size() > 0) listener.onSitesChanged(changedSites);
                    if (updatedSites.size() > 0) listener.onSitesEntered(updatedSites);
                }
            }
            if (cacheListener != null && updatedSites.size() > 0) {
                cacheListener.onSitesAdded(updatedSites);
            }
        } else if (syncResult.getHttpStatusCode() == 400 || syncResult.getHttpStatusCode() == 401 || syncResult.getHttpStatusCode() == 403 || syncResult.getHttpStatusCode() == 404 || syncResult.getHttpStatusCode() >= 500) {
            BCSiteInternal site = getSite(syncResult.getSiteID());
            if (site != null) {
                updateSyncStatus(site, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
            }
        }
    }

    /**
     * Returns the stored site marked RESTORED, or null when storage is not available or holds no
     * entry with an ID.
     */
    private BCSiteInternal restoreSite(final String siteID) {
        BCSiteInternal site;
        if (getSiteStorage() != null) {
            site = getSiteStorage().getSiteById(siteID);
            if (site != null && site.getSiteID() != null) {
                updateSyncStatus(site, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
                return site;
            }
        }
        return null;
    }

    /**
     * The existing status is kept only when isSyncedOrRestored is true and the incoming status is
     * ACCESS_SYNCED. Otherwise the incoming status replaces it. syncedAt is stamped for SYNCED,
     * ACCESS_SYNCED and UNAUTHORIZED even when the status is kept.
     */
    private void updateSyncStatus(BCSiteInternal site, BCSyncStatus syncStatus) {
        // Computed before the status changes because it tests the old status. A restored site that
        // gets rejected is written back so that storage records the rejection.
        boolean shouldSaveSite = site.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED && syncStatus == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;
        site.setSyncStatus(site.isSyncedOrRestored() && syncStatus == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED ? site.getSyncStatus() : syncStatus);

        if (syncStatus == BCSyncStatus.BC_SYNC_STATUS_SYNCED || syncStatus == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED || syncStatus == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
            site.setSyncedAt(new Date());
        }
        if (shouldSaveSite) {
            getSiteStorage().saveSite(site);
        }
    }

    /**
     * The lookup and insert are two separate steps on the concurrent map.
     */
    private BCSiteActivityMonitor getActivityMonitor(BCSiteInternal site) {
        BCSiteActivityMonitor monitor = activityMonitors.get(site.getSiteID());
        if (monitor == null) {
            monitor = new BCSiteActivityMonitor(site.getSiteID());
            activityMonitors.put(site.getSiteID(), monitor);
        }
        return monitor;
    }

    /**
     * A null ID maps to the empty key, matching groupBeaconsBySite.
     */
    private Set<String> getSerialNumberSet(String siteID) {
        if (siteID == null) siteID = "";
        Set<String> serialNumberSet = serialNumbersBySite.get(siteID);
        if (serialNumberSet == null) {
            serialNumberSet = new HashSet<String>();
            serialNumbersBySite.put(siteID, serialNumberSet);
        }
        return serialNumberSet;
    }

    /**
     * Serials build up across batches until exitSitesNotIn removes them, so a site is tied to
     * every beacon seen since its last exit.
     */
    private void recordSerialNumbers(String siteID, List<BCBeaconInternal> beaconsInSite) {
        synchronized (serialNumbersBySite) {
            Set<String> serialNumberSet = getSerialNumberSet(siteID);
            for (BCBeaconInternal beaconInternal : beaconsInSite) {
                serialNumberSet.add(beaconInternal.getSerialNumber());
            }
        }
    }

    /**
     * Returns an empty map for null or empty input. Batch order is kept within each list.
     */
    private Map<String, List<BCBeaconInternal>> groupBeaconsBySite(List<? extends BCBeacon> beacons) {
        Map<String, List<BCBeaconInternal>> groupedBeaconMap = new HashMap<>();
        if (beacons != null && beacons.size() > 0) {
            for (BCBeacon beacon : beacons) {
                BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;
                String key = beaconInternal.getSiteID() != null ? beaconInternal.getSiteID() : "";
                List<BCBeaconInternal> list = groupedBeaconMap.get(key);

                if (list != null) {
                    list.add(beaconInternal);
                } else {
                    list = new ArrayList<>();
                    list.add(beaconInternal);
                    groupedBeaconMap.put(key, list);
                }
            }
        }
        return groupedBeaconMap;
    }

    /**
     * The site stays cached and only its monitor changes state. Observers hear onSiteExited, and
     * the cache listener hears onSiteRemoved.
     */
    private void notifySiteExit(BCSiteActivityMonitor monitor, BCSiteInternal site) {
        BCLog.Log.d("BCSiteManager", "Did EXIT site " + site.getName() + ":" + site.getSiteID());

        monitor.exitedSite();

        ValteNorSDKService.didExitSite();

        List<SiteListener> callbackTargets;

        synchronized (observers) {
            callbackTargets = new ArrayList<>(observers.values());
        }

        for (SiteListener listener : callbackTargets) {
            if (listener != null) listener.onSiteExited(site);
        }

        if (cacheListener != null) {
            cacheListener.onSiteRemoved(site);
        }
    }

    /**
     * Reports UNKNOWN when no monitor exists yet for the site.
     */
    public void notifySiteStateChanged(BCSite site) {
        BCSiteActivityMonitor monitor = activityMonitors.get(site.getSiteID());
        BCSite.BCSiteState state = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        if (monitor != null) {
            state = monitor.getSiteState();
        }
        List<SiteListener> callbackTargets;
        synchronized (observers) {
            callbackTargets = new ArrayList<>(observers.values());
        }
        for (SiteListener listener : callbackTargets) {
            if (listener != null) listener.onSiteStateChanged(state, site);
        }
    }

    /**
     * The latest modified time becomes the maximum of the stored value and each cached site's
     * modifiedAt. Example: stored 1000, sites 900 and 1500, gives 1500. The last sync time is then
     * set to now, and both are persisted under the token key.
     */
    private void saveSyncState() {
        Date latestModifiedDate = getLatestModifiedTime();
        List<BCSiteInternal> sites = getCachedSites();
        for (BCSiteInternal site : sites) {
            // Strictly later dates win, and sites with no modifiedAt are skipped.
            latestModifiedDate = site.getModifiedAt() != null && (latestModifiedDate == null || site.getModifiedAt().getTime() - latestModifiedDate.getTime() > 0) ? site.getModifiedAt() : latestModifiedDate;
        }
        // When neither the stored value nor any site has a date, nothing is written, so a null
        // time stays null.
        if (latestModifiedDate != null) setLatestModifiedTime(latestModifiedDate);
        setLastSyncTime(new Date());

        LocalStorageManager storageManager = getSiteStorage();
        if (storageManager != null) {
            BeaconTimestamps cacheState = new BeaconTimestamps();
            Map<String, BeaconTimestamps> cacheStateMap = new HashMap<>();

            cacheState.setLastReadDate(getLastSyncTime());
            cacheState.setLastConfirmDate(getLatestModifiedTime());

            cacheStateMap.put("BCSiteManager" + ServiceLocator.getInstance().getSdkConfiguration().getToken(), cacheState);
            storageManager.saveCacheStates(cacheStateMap, 3);
        }
    }

    /**
     * Clearing both times makes isSyncStale true. When the configuration still reports synced
     * sites, requestSync then queues a full sync since null.
     */
    private void resetSyncTimes() {
        setLastSyncTime(null);
        setLatestModifiedTime(null);
    }

    /**
     * For each inside site, the reported serials are removed from the site's recorded set, and the
     * site is exited once the set is empty. Example: recorded {A,B} and report [A] leaves {B}, so
     * the site stays inside. A later report [B] empties the set and exits it.
     */
    private void exitSitesNotIn(List<String> configSerialNumbers) {
        // The keys are copied first, so monitors added during the loop are not visited.
        Set<String> siteIDs = new HashSet<>(activityMonitors.keySet());
        // Holding this lock stops recordSerialNumbers from adding serials while they are being
        // removed.
        synchronized (serialNumbersBySite) {
            for (String siteID : siteIDs) {
                BCSiteActivityMonitor monitor = activityMonitors.get(siteID);
                if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                    BCSiteInternal site = getSite(siteID);
                    if (site != null) {
                        Set<String> siteSerialNumbers = serialNumbersBySite.get(siteID);
                        Set<String> configSerialsWithinSite = new HashSet<>();

                        for (String serialNumber : siteSerialNumbers) {
                            if (configSerialNumbers.contains(serialNumber)) {
                                configSerialsWithinSite.add(serialNumber);
                            }
                        }

                        // Drop the reported serial numbers; the site is exited once none remain
                        siteSerialNumbers.removeAll(configSerialsWithinSite);
                        if (siteSerialNumbers.isEmpty()) {
                            notifySiteExit(monitor, site);
                        }
                    }
                }
            }
        }
    }
}
