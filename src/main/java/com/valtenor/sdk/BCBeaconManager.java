/*
 * Connects the SDK's beacon cache, beacon visit tracker and site cache to one app-supplied
 * callback, reposting each event onto the main thread through a Handler. The constructor holds the
 * callback weakly and calls init at once if the service context already exists; otherwise
 * onDidStartService runs init later. init fetches the collaborators from ServiceLocator and
 * registers listeners, and bAttached records whether that has happened. Region methods delegate to
 * the region manager, and state requests answer asynchronously through the callback, so init must
 * have run before any of them is called.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Beacon manager for monitoring beacon regions, ranging beacons and tracking site and beacon presence.
 */
public class BCBeaconManager {
    protected static final String TAG = "BCBeaconManager";

    /**
     * Unique tag for BCBeaconManager. Also used to register.
     */
    private String uniqueTag = UUID.randomUUID().toString();

    /**
     * Null until init runs; every method that filters beacons reads it.
     */
    private BeaconCache mBeaconManagerInternal;
    private BCBeaconRegionManager mBeaconRegionManager;
    private BeaconVisitTracker mVisitTracker;
    private SiteCacheManager mSiteManager;
    private Handler mHandler;
    /**
     * Becomes true at the end of init and false when the service reports it has stopped; also used
     * as the lock object in the service callback and isAttached.
     */
    private Boolean bAttached = false;

    /**
     * Each handler posts a Runnable and reads the weak callback only when that Runnable runs, so a
     * callback collected in between is skipped without error.
     */
    private BeaconCallbacks mBeaconManagerInternalCallback = new BeaconCallbacks() {

        @Override
        void onBeaconsAdded(final List<? extends BCBeacon> beacons) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                    if (callback != null) {
                        callback.didRangeNewbornBeacons((List<BCBeacon>) beacons);
                    }
                }
            });
        }

        @Override
        void onBeaconsRemoved(final List<? extends BCBeacon> beacons) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                    if (callback != null) {
                        callback.didRangeIBeacons((List<BCBeacon>) beacons);
                    }
                }
            });
        }

        @Override
        void onBeaconsSynced(final List<? extends BCBeacon> beacons) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                    if (callback != null) {
                        callback.didRangeEddystoneBeacons((List<BCBeacon>) beacons);
                    }
                }
            });
        }

        @Override
        void onBeaconsDiscovered(List<? extends BCBeacon> list) {
            // Copies the list at event time, so later changes to the cache's list cannot alter
            // what the callback receives after the post; the added, removed and synced handlers
            // pass their list without copying.
            final List<BCBeacon> copy = new ArrayList<>(list);
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                    if (callback != null) {
                        callback.didRangeBeacons(copy);
                    }
                }
            });
        }

        @Override
        void onBeaconsFailed(List<? extends BCBeacon> list) {
            final List<BCBeacon> copy = new ArrayList<>(list);
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                    if (callback != null) {
                        callback.didRangeValteNorBeacons(copy);
                    }
                }
            });
        }

        @Override
        void onBeaconChanged(BCBeacon bcBeacon) {
            // Only beacons that have both a discovered Eddystone URL frame and Eddystone data
            // produce an event.
            if (bcBeacon != null && bcBeacon.hasDiscoveredEddystoneURLFrame() && bcBeacon.getEddystone() != null) {
                try {
                    // The URL is built before posting, so a malformed string is logged in the
                    // catch and no callback is made for it.
                    final URL url = new URL(bcBeacon.getEddystone().getURL());
                    runAsync(new Runnable() {
                        @Override
                        public void run() {
                            BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                            if (callback != null) {
                                callback.didDiscoverEddystoneURL(url);
                            }
                        }
                    });
                } catch (MalformedURLException e) {
                    BCLog.Log.d(TAG, e+", url: "+bcBeacon.getEddystone().getURL());
                }
            }
        }

        @Override
        void onStop() {
            // Unregisters using uniqueTag, the same key init used to register, so only this
            // manager's listener is removed.
            if (mBeaconManagerInternal != null) {
                mBeaconManagerInternal.removeListener(uniqueTag);
            }
        }
    };

    /**
     * Forwards site entry, exit, state and removal events; the location, sites-entered,
     * beacon-update and sites-changed handlers are empty.
     */
    private SiteListener mMicroLocationManagerCallback = new SiteListener() {

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onSitesEntered(List<BCSiteInternal> sites) {

        }

        @Override
        public void onSitesExited(List<String> serialNumbers) {
            // A null or empty list posts nothing.
            if (serialNumbers != null && serialNumbers.size() > 0) {
                // Finds cached beacons whose serial number matches any listed one, compared
                // ignoring case; see getPredicateForFilteringBySerialNumber.
                List<BCBeaconInternal> beaconMatches = mBeaconManagerInternal.filterBeacons(getPredicateForFilteringBySerialNumber(serialNumbers));
                final List<BCBeacon> exitedBeacons = new ArrayList<BCBeacon>(beaconMatches);
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                        if (callback != null) {
                            callback.didExitBeacons(exitedBeacons);
                        }
                    }
                });
            }
        }

        @Override
        public void onSiteEntered(BCSiteInternal site) {
            final BCSite entered = site;
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                    if (callback != null) {
                        callback.didEnterSite(entered);
                    }
                }
            });
        }

        @Override
        public void onSiteExited(BCSiteInternal site) {
            final BCSite exited = site;
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                    if (callback != null) {
                        callback.didExitSite(exited);
                    }
                }
            });
        }

        @Override
        public void onSitesBeaconsUpdated(List<BCSiteInternal> siteWithNewBeacons, Map<String, List<BCBeaconInternal>> siteSerialNumberToNearbyBeacons) {

        }

        @Override
        public void onSitesChanged(List<BCSiteInternal> newSitesAndUpdatedSites) {

        }

        @Override
        public void onSitesRemoved(List<String> allActiveSiteSerialNumbers) {
            // A null or empty list posts nothing, as in onSitesExited.
            if (allActiveSiteSerialNumbers != null && allActiveSiteSerialNumbers.size() > 0) {
                List<BCBeaconInternal> beaconMatches = mBeaconManagerInternal.filterBeacons(getPredicateForFilteringBySerialNumber(allActiveSiteSerialNumbers));
                final List<BCBeacon> enteredBeacons = new ArrayList<BCBeacon>(beaconMatches);
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                        if (callback != null) {
                            callback.didEnterBeacons(enteredBeacons);
                        }
                    }
                });
            }
        }

        @Override
        public void onSiteStateChanged(BCSite.BCSiteState newState, BCSite site) {
           final BCSite.BCSiteState state = newState;
           final BCSite sites = site;

            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                    if (callback != null) {
                        callback.didDetermineState(state,sites);
                    }
                }
            });
        }
    };


    /**
     * Only a weak reference is kept, so the app must hold its own strong reference to the callback
     * or events are dropped once it is collected.
     */
    private WeakReference<BCBeaconManagerCallback> mBeaconManagerCallback;

    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            // Runs init only when not yet attached, so a repeated start notification does not
            // register the listeners a second time.
            synchronized (bAttached) {
                if (!bAttached) {
                    init();
                }
            }
        }

        @Override
        public void onDidStopService() {
            synchronized (bAttached) {
                // Clearing the flag lets the next onDidStartService run init again.
                bAttached = false;
            }
        }

        @Override
        public void onScanStart(String appID, long timestamp) {
        }

        @Override
        public void onScanStop(String appID, long timestamp) {
        }

        @Override
        public void onScanResult(String appID) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }
    };




    /**
     * Constructor
     *
     * @param beaconManagerCallback BCBeaconManagerCallback to receive the callbacks; held weakly.
     */
    public BCBeaconManager(BCBeaconManagerCallback beaconManagerCallback) {
        // The callback may be null when created through the no-argument constructor; each delivery
        // checks get() for null.
        mBeaconManagerCallback = new WeakReference<>(beaconManagerCallback);
        // Attaches immediately only when the service context is present; otherwise attachment
        // waits for onDidStartService.
        if (ValteNorSDKService.getServiceContext() != null) {
            init();
        }
        // Registered under uniqueTag so start and stop notifications for the service reach this
        // instance.
        ValteNorSDKService.registerValteNorSDKServiceCallback(uniqueTag, mValteNorSDKServiceCallback);
    }

    /**
     * Constructor without a callback.
     */
    public BCBeaconManager() {
        // With a null callback every event is still posted but nothing receives it.
        this(null);

    }


    /**
     * Initialize
     */
    public void init() {
        // Collaborators and the handler are set before any listener is added, so an event arriving
        // right after registration finds them ready; bAttached is set last.
        mBeaconManagerInternal = ServiceLocator.getInstance().getBeaconCache();
        mBeaconRegionManager = ServiceLocator.getInstance().getBeaconRegionManager();
        mVisitTracker = ServiceLocator.getInstance().getBeaconVisitTracker();
        mSiteManager = ServiceLocator.getInstance().getSiteCacheManager();
        // Bound to the main looper, which is why every callback runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mBeaconManagerInternal.addListener(uniqueTag, mBeaconManagerInternalCallback);

        mVisitTracker.addListener(this, mMicroLocationManagerCallback);


        mSiteManager.addObserver(this, mMicroLocationManagerCallback);

        bAttached = true;
    }

    public boolean isAttached() {
        synchronized (bAttached) {
            return bAttached;
        }

    }




    /**
     * Tells the beacon manager to monitor a beacon region. The region is marked as app-managed and cached.
     * Regions without a valid proximity UUID are ignored.
     *
     * @param region a BCBeaconRegion region
     */
    public void startMonitoringBeaconRegion(BCBeaconRegion region) {
        //ensure that UUID is formatted properly
        if (region != null && region instanceof BCBeaconRegion && TextUtils2.isUuid(region.getProximityUUIDString())) {
            //store region in cache
            region.setIsAppManaged(true);
            // The caller's region object is marked app-managed before caching, which is what lets
            // getMonitoredBeaconRegions include it through its app-managed filter.
            mBeaconRegionManager.cacheBeaconRegion(region, true);
        }
    }

    /**
     * Tells the beacon manager to stop monitoring a beacon region.
     *
     * @param region the beacon region to stop monitoring
     */
    public void stopMonitoringBeaconRegion(BCBeaconRegion region) {
        // A null region is ignored.
        if (region == null) {
            return;
        }

        //remove region from cache
        mBeaconRegionManager.removeCachedRegion(region, true);
    }


    /**
     * Returns the list of app-managed monitored regions.
     *
     * @return a List of BCBeaconRegion objects
     */
    public List<BCBeaconRegion> getMonitoredBeaconRegions() {
        //get regions from cache
        return ListFilters.filterByAppManaged(mBeaconRegionManager.getCachedRegions(), true);
    }

    /**
     * Requests the state of a site.
     *
     * @param site The site
     */
    public void requestStateForSite(BCSite site) {
        // Sites with no ID are ignored.
        if (site != null && site.getSiteID() != null) {
            mSiteManager.notifySiteStateChanged(site);
        }
    }

    /**
     * Determines the state of a beacon and reports it through didDetermineState.
     *
     * @param beacon  BCBeacon for which you want to request a state
     */
    public void requestStateForBeacon(final BCBeacon beacon) {
        // Stays UNKNOWN when no cached beacon matches the serial number.
        BCBeacon.BCBeaconState beaconState = BCBeacon.BCBeaconState.BC_BEACON_STATE_UNKNOWN;

        // A null beacon posts no callback at all.
        if (beacon != null) {
            List<BCBeaconInternal> beacons = mBeaconManagerInternal.filterBeacons(getPredicateForFilteringBySerialNumber(Arrays.asList(beacon.getSerialNumber())));
            if (beacons != null && beacons.size() > 0) {
                // For example, a beacon present in the cache with a recorded visit reports INSIDE,
                // one present without a visit reports OUTSIDE, and one absent from the cache
                // reports UNKNOWN.
                if (mVisitTracker.getVisit(beacon.getSerialNumber()) == null) {
                    beaconState = BCBeacon.BCBeaconState.BC_BEACON_STATE_OUTSIDE;
                } else {
                    beaconState = BCBeacon.BCBeaconState.BC_BEACON_STATE_INSIDE;
                }
            }


            final BCBeacon.BCBeaconState finalState = beaconState;
            runAsync(new Runnable() {
                @Override
                public void run() {
                    BCBeaconManagerCallback callback = mBeaconManagerCallback.get();
                    if (callback != null) {
                        callback.didDetermineState(finalState, beacon);
                    }
                }
            });
        }
    }



    /**
     * Returns null for a null or empty list. Otherwise a beacon matches when any non-empty entry
     * equals its serial number ignoring case, e.g. ["", "ab12"] matches serial "AB12" through the
     * second entry, while empty entries never match.
     */
    private BCPredicate<BCBeaconInternal> getPredicateForFilteringBySerialNumber(final List<String> serialNumbers) {
        return serialNumbers != null && serialNumbers.size() > 0 ? new BCPredicate<BCBeaconInternal>() {
            @Override
            public boolean apply(BCBeaconInternal beacon) {
                for (String serialNumber : serialNumbers) {
                    if (!serialNumber.isEmpty() && serialNumber.equalsIgnoreCase(beacon.getSerialNumber())) {
                        return true;
                    }
                }
                return false;
            }
        } : null;
    }

    private void runAsync(Runnable runnable) {
        // Posts to the main-looper handler created in init, so this only works after init has run.
        mHandler.post(runnable);
    }
}
