/*
 * Keeps beacon regions in memory, keyed by identifier, and mirrors them to preferences storage. It
 * also decides when to ask the API for a fresh region list. On service start, the callback
 * restores the saved regions and next-attempt time, picks a default next attempt or seeds a
 * region, and then calls scheduleRefresh. scheduleRefresh queues a download when shouldRefresh
 * allows it, and handleRegionsResponse merges the result, prunes regions, pushes the next attempt
 * three hours out and persists everything. nextAttemptAt is the shared gate between these methods.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class BCBeaconRegionManager {
    public enum BCBeaconRegionCachingStatus {
        BC_BEACON_REGION_CACHING_STATUS_UNKNOWN,
        BC_BEACON_REGION_CACHING_STATUS_CACHED,
    }

    /**
     * Keyed by region identifier, so caching a region whose identifier is already present replaces
     * the old entry.
     */
    private Map<String, BCBeaconRegion> beaconRegions;
    private BCSharedPreferencesManager preferences;
    /**
     * A null value means no waiting period, so shouldRefresh's time test passes at once.
     */
    private Date nextAttemptAt;
    /**
     * Guards only nextAttemptAt; the region map relies on its own concurrent implementation.
     */
    private Object lock = new Object();
    private BeaconCallbacks listener;

    private Date getNextAttemptAt() {
        synchronized (lock) {
            return nextAttemptAt;
        }
    }

    private void setNextAttemptAt(Date date) {
        synchronized (lock) {
            nextAttemptAt = date;
        }
    }

    public BCBeaconRegionManager() {
        this.beaconRegions = new ConcurrentHashMap<>();
        this.preferences = ServiceLocator.getInstance().getPreferences();
    }

    //Hook for syncing the beacon regions list
    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            // Loading from storage only happens if registerServiceCallback was called first.
            BCLog.Log.d("BCBeaconRegionManager", "onDidStartService");

            // Without a service context nothing is restored, and the sync below works on whatever
            // is already in memory.
            if (ValteNorSDKService.getServiceContext() != null) {
                //Load next attempt from objectstorage
                Date loadNextAttemptAt = preferences.loadBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
                if (loadNextAttemptAt != null) {
                    setNextAttemptAt(loadNextAttemptAt);
                }

                //Load Regions from objectstorage if any
                Map<String, BCBeaconRegion> regions = preferences.loadBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext());
                // An empty stored map leaves the current map in place, so entries cached before
                // start survive.
                if (regions.size() > 0) {
                    beaconRegions = new ConcurrentHashMap<>(regions);
                }
            }

            //Begin Sync

            //Any API managed regions?
            List<BCBeaconRegion> apiManagedBeaconRegions = ListFilters.filterByAppManaged(new ArrayList<>(beaconRegions.values()), false);

            BCLog.Log.d("BCBeaconRegionManager", "apiManagedBeaconRegions: " + apiManagedBeaconRegions.size());

            //Set the default next attempt
            if (apiManagedBeaconRegions.size() > 0) {
                // The first filtered region sets the default, e.g. a cachedAt of 10:00 gives 13:00
                // (3 × 3,600,000 = 10,800,000 ms); a null cachedAt keeps any restored value.
                Date latestCachedAt = apiManagedBeaconRegions.get(0).getCachedAt();
                if (latestCachedAt != null) {
                    setNextAttemptAt(new Date(latestCachedAt.getTime() + 3 * 3600000L));
                }
            } else {
                //No managed regions. Determine if should cache ALL regions.
                if (ServiceLocator.getInstance().getSdkConfiguration().isMonitorAllAvailableRegionsOnStartup()) {
                    //Seed the cache with a region using the ValteNor UUID
                    BCBeaconRegion beaconRegion = new BCBeaconRegion();
                    beaconRegion.setIdentifier("com.valtenor.ValteNor");
                    beaconRegion.setProximityUUIDString("61687109-905F-4436-91F8-E602F514C96D");
                    beaconRegions.put(beaconRegion.getIdentifier(), beaconRegion);
                }
            }

            // Still gated by shouldRefresh, so a restored next attempt that lies in the future
            // suppresses the request.
            scheduleRefresh();
        }

        @Override
        public void onDidStopService() {
            //Do Nothing
        }


        @Override
        public void onScanStart(String scanId, long timestamp) {
            // Do nothing.
        }

        @Override
        public void onScanStop(String scanId, long timestamp) {
            // Do nothing.
        }

        @Override
        public void onScanResult(String s) {
            // Do nothing.
        }

        @Override
        public void onDidFailWithError(BCError error) {
            // Do nothing.
        }
    };

    public void registerServiceCallback() {
        ValteNorSDKService.registerValteNorSDKServiceCallback(this.getClass().getName(), serviceCallback);
    }

    public void setListener(BeaconCallbacks listener) {
        this.listener = listener;
    }

    //Determine if backend should be notified of new region
    public void refreshIfNewRegion(BCBeaconRegion beaconRegion) {
        // A null region is ignored. An unknown identifier empties the cache and nulls
        // nextAttemptAt, so the following scheduleRefresh needs only a verified token to queue a
        // request.
        if (beaconRegion != null) {
            //If not found in local cache, we want to see if there is a new one from server
            if (!beaconRegions.containsKey(beaconRegion.getIdentifier())) {
                //Clear Cache
                clearCachedRegions();

                //New Region
                scheduleRefresh();
            }
        }
    }

    public void scheduleRefresh() {
        // The configured token is used as the site id; a blank token queues nothing and leaves
        // nextAttemptAt unchanged.
        if (shouldRefresh()) {
            String siteId = ServiceLocator.getInstance().getSdkConfiguration().getToken();
            if (!TextUtils2.isBlank(siteId)) {
                Date now = new Date();
                //Default retry in 30 seconds
                setNextAttemptAt(new Date(now.getTime() + (long) (30 * 1000)));

                //Request the regions from the API
                ServiceLocator.getInstance().getDownloadOperationManager().queueBeaconRegionOperation(siteId);
            }

        }
    }

    /**
     * Every read can trigger a refresh, and the returned list is a copy, so callers may remove
     * entries while iterating it.
     */
    public List<BCBeaconRegion> getCachedRegions() {
        //This is called from getProximityUUIDs and so will keep the cache fresh
        scheduleRefresh();

        List<BCBeaconRegion> regions = new ArrayList<BCBeaconRegion>(beaconRegions.values());
        return regions;
    }

    public Set<String> getProximityUUIDs() {
        // The set merges regions that share a UUID into one entry.
        Set<String> proximityUUIDs = new HashSet<String>();
        List<BCBeaconRegion> regions = getCachedRegions();

        for (BCBeaconRegion region : regions) {
            proximityUUIDs.add(region.getProximityUUIDString());
        }

        return proximityUUIDs;
    }

    public void removeCachedRegion(BCBeaconRegion beaconRegion, boolean shouldNotifyListener) {
        // An identifier not in the cache is a no-op, with no notification or persistence.
        if (beaconRegions.containsKey(beaconRegion.getIdentifier())) {
            beaconRegions.remove(beaconRegion.getIdentifier());

            // Persistence only happens with notification, so callers passing false, like
            // handleRegionsResponse, must persist themselves. Passing true requires setListener to
            // have been called.
            if (shouldNotifyListener) {
                this.listener.onStart();
                if (ValteNorSDKService.getServiceContext() != null) {
                    preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getNextAttemptAt());
                    preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), this.beaconRegions);

                }
            }
        }
    }

    public void cacheBeaconRegion(BCBeaconRegion beaconRegion, boolean shouldNotifyListener) {
        // Rejected regions are only logged; a region with a valid UUID but a blank identifier is
        // dropped without a log.
        if (beaconRegion == null)
            BCLog.Log.d("BCBeaconRegionManager", "Beacon Region is null");

        else if (!(beaconRegion instanceof BCBeaconRegion))
            BCLog.Log.d("BCBeaconRegionManager", "Expected an object of type BCBeaconRegion, got " + beaconRegion.getClass().getName());

        else if (!TextUtils2.isUuid(beaconRegion.getProximityUUIDString()))
            BCLog.Log.d("BCBeaconRegionManager", "Beacon Region Not Valid");

        else if (!TextUtils2.isBlank(beaconRegion.getIdentifier())) {

            BCLog.Log.d("BCBeaconRegionManager", "cacheBeaconRegion " + beaconRegion.getIdentifier());
            // cachedAt is stamped on the stored object itself, replacing any value it arrived
            // with.
            beaconRegions.put(beaconRegion.getIdentifier(), beaconRegion);

            beaconRegion.setCachedAt(new Date());

            if (shouldNotifyListener) {
                this.listener.onStart();


                if (ValteNorSDKService.getServiceContext() != null) {
                    preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getNextAttemptAt());
                    preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), this.beaconRegions);


                }
            }
        }
    }

    public void handleRegionsResponse(RegionBatch regionBatch) {
        // Only a batch whose count equals 200 is processed; otherwise the cache and the 30-second
        // retry set by scheduleRefresh stay as they are.
        if (regionBatch.getCount() == 200) {
            List<BCBeaconRegion> responseRegions = new ArrayList<BCBeaconRegion>();
            for (BCBeaconRegion responseRegion : regionBatch.getRegions()) {
                // Entries with an invalid UUID are left out of responseRegions. A cached
                // non-app-managed region with the same identifier is therefore removed below.
                if (TextUtils2.isUuid(responseRegion.getProximityUUIDString())) {
                    cacheBeaconRegion(responseRegion, false);
                    responseRegions.add(responseRegion);
                }
            }

            List<BCBeaconRegion> deletedRegions = new ArrayList<BCBeaconRegion>();
            // Iterates a snapshot, so removing inside the loop is allowed; the call also runs
            // scheduleRefresh, gated as usual.
            for (BCBeaconRegion cachedRegion : getCachedRegions()) {
                List<BCBeaconRegion> filteredBeaconRegions = ListFilters.filterByRegionIdentifier(responseRegions, cachedRegion.getIdentifier());

                if (filteredBeaconRegions == null || filteredBeaconRegions.size() == 0) {
                    // App-managed regions are kept even when the server no longer lists them.
                    if (!cachedRegion.isAppManaged()) {
                        //Remove
                        removeCachedRegion(cachedRegion, false);
                        deletedRegions.add(cachedRegion);
                    }
                }
            }

            if (responseRegions.size() > 0) {
            }

            if (deletedRegions.size() > 0) {
            }

            // The listener is told once per batch, and only if something was received or removed.
            if ((responseRegions.size() > 0 || deletedRegions.size() > 0) && this.listener != null) {
                this.listener.onStart();
            }

            Date now = new Date();
            // 3 × 3600 × 1000 = 10,800,000 ms, so the next refresh waits three hours.
            setNextAttemptAt(new Date(now.getTime() + (long) (3 * 3600 * 1000)));

            // A single save covers the whole batch, since each item above was cached or removed
            // without persisting.
            if (ValteNorSDKService.getServiceContext() != null) {
                preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getNextAttemptAt());
                preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), this.beaconRegions);

            }
        }
    }

    public void clearCachedRegions() {
        //Clear Regions Cache
        setNextAttemptAt(null);
        beaconRegions.clear();

        // Without a context the stored copy stays and is reloaded on the next service start.
        if (ValteNorSDKService.getServiceContext() != null) {
            preferences.clearBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
            preferences.clearBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext());
        }
        BCLog.Log.d("BCBeaconRegionManager", "clearCachedBeaconsRegions !!");
    }


    private boolean shouldRefresh() {
        boolean result = false;

        // Every refresh needs a verified app token. An empty cache then refreshes regardless of
        // radio state, while a non-empty cache also needs Bluetooth enabled and location
        // authorized.
        if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            if (getNextAttemptAt() == null || getNextAttemptAt().before(new Date())) {

                BCLog.Log.d("BCBeaconRegionManager", getNextAttemptAt() + " before " + new Date());
                if (beaconRegions.size() == 0) {
                    result = true;
                } else {
                    if (ValteNorSDK.isBluetoothEnabled()) {
                        if (ValteNorSDK.isLocationAuthorized()) {
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

}
