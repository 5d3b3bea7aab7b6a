/*
 * Tracks which beacon sites the device is inside and reports nearby sites, site entry and exit,
 * ranged beacons and combined micro-location snapshots to registered callbacks. Public start calls
 * register a callback in weak maps. If the SDK service has no context yet, the work waits until
 * onDidStartService fires; otherwise the manager attaches the site cache, visit tracker and
 * location provider taken from ServiceLocator. Those components report back through one
 * SiteListener. Its handlers feed per-site BCSiteActivityMonitor objects, kept in a map keyed by
 * site ID, and then rebuild the snapshot in updateMicroLocation. Each callback map is guarded by
 * synchronizing on the map itself, and null keys met while iterating are removed.
 */
package com.valtenor.sdk;

import android.location.Location;

import com.valtenor.sdk.BCBeacon.BCProximity;
import com.valtenor.sdk.BCLocationManager.BCAuthorizationStatus;
import com.valtenor.sdk.BCSite.BCSiteState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usually reached through getInstance, which shares one instance built on first use. newInstance
 * builds an independent manager with its own callback maps and site monitors.
 */
public class BCMicroLocationManager {

    protected static final String TAG = "BCMicroLocationManager";
    //static constants
    private static final double BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS = 3218.69;
    //cached variables
    private BCMicroLocation mMicroLocation;
    /**
     * The site cache, visit tracker and location provider stay null until
     * startUpdatingMicroLocation() fetches them, so each reader checks for null and falls back to
     * an empty or default result.
     */
    private SiteCacheManager mSiteManager;
    private BeaconVisitTracker mVisitTracker;
    private LocationProvider mLocationManagerClient;
    /**
     * Site saved by startRangingBeaconsInSite while the service has no context. onDidStartService
     * ranges it once and clears it, instead of starting micro-location updates.
     */
    private BCSite mSiteToRange;
    /**
     * Single listener handed to the site cache, visit tracker and location provider; each handler
     * routes its event back into this manager.
     */
    private SiteListener mMicroLocationManagerCallback = new SiteListener() {
        @Override
        public void onSiteStateChanged(BCSiteState state, BCSite site) {

        }

        @Override
        public void onSitesChanged(List<BCSiteInternal> sites) {
            // New cache contents may change which sites fall inside the distance filter, so the
            // nearby set is rechecked; callbacks fire only if that set differs.
            BCLog.Log.d(TAG, "Did cache " + String.valueOf(sites.size()) + " sites");
            BCMicroLocationManager.this.fireDidUpdateNearbySitesIfNeeded();
        }

        @Override
        public void onSitesEntered(List<BCSiteInternal> sites) {
            BCLog.Log.d(TAG, "Did sync " + String.valueOf(sites.size()) + " sites");
            BCMicroLocationManager.this.fireDidUpdateNearbySitesIfNeeded();
        }

        @Override
        public void onSiteEntered(BCSiteInternal site) {
            BCLog.Log.d(TAG, "Did ENTER site " + site.getName() + ":" + site.getSiteID());
            // enteredSite ignores a site already marked inside, so repeated entry events produce a
            // single notification.
            BCMicroLocationManager.this.enteredSite(site);
        }

        @Override
        public void onSiteExited(BCSiteInternal site) {
            BCLog.Log.d(TAG, "Did EXIT site " + site.getName() + ":" + site.getSiteID());
            // exitedSite acts only when the site's monitor is currently inside.
            BCMicroLocationManager.this.exitedSite(site);
        }

        @Override
        public void onSitesBeaconsUpdated(List<BCSiteInternal> sites, Map<String, List<BCBeaconInternal>> siteIDToBeaconsMap) {
            // Becomes false when the batch carries a blank site ID. That means beacons tied to no
            // site were ranged, so the orphan monitor under the empty key keeps its list.
            boolean shouldRemoveOrphanBeacons = true;
            BCLog.Log.d(TAG, "ranged " + siteIDToBeaconsMap.size() + " beacons for " + sites.size() + " sites");
            for (String siteID : siteIDToBeaconsMap.keySet()) {
                if (TextUtils2.isBlank(siteID)) {
                    shouldRemoveOrphanBeacons = false;
                }
                // Creates a monitor for the ID if none exists yet, so ranging data is stored even
                // for sites nobody asked to monitor.
                BCSiteActivityMonitor activityMonitor = BCMicroLocationManager.this.getSiteActivityMonitorForSiteID(siteID);
                List<BCBeaconInternal> beacons = siteIDToBeaconsMap.get(siteID);
                activityMonitor.setRangedBeacons(beacons);

                // A site counts as entered when at least one ranged beacon has a known proximity.
                // An empty list, or a list where every beacon is unknown, enters nothing here;
                // exit is left to onSiteExited.
                boolean isOutside = true;
                for (BCBeaconInternal beacon : beacons) {
                    if (beacon.getProximity() != BCProximity.BC_PROXIMITY_UNKNOWN) {
                        isOutside = false;
                        break;
                    }
                }
                if (!isOutside) {
                    // getSite may return null for an ID the cache does not hold, the blank one
                    // included, and enteredSite(BCSite) ignores null.
                    BCMicroLocationManager.this.enteredSite(BCMicroLocationManager.this.mSiteManager.getSite(siteID));
                }

                // Ranging results reach callbacks only when this site's monitor has ranging
                // switched on, and only when the site also appears in the sites list.
                if (activityMonitor.isRangingBeacons()) {
                    for (final BCSite site : sites) {
                        if (site.getSiteID().equals(siteID)) {
                            synchronized (mMicroLocationManagerCallbacks) {
                                Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator();
                                while (iterator.hasNext()) {
                                    BCMicroLocationManagerCallback currentCallback = iterator.next();
                                    if (currentCallback != null) {
                                        // The raw List cast passes the internal beacon list itself
                                        // to a callback typed for public beacons.
                                        currentCallback.onDidRangeBeaconsForSiteID(site, (List) beacons);
                                    } else {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // When every key was a real site ID, the orphan monitor gets an empty list, so earlier
            // unassigned beacons drop out of the next snapshot.
            if (shouldRemoveOrphanBeacons) {
                BCSiteActivityMonitor activityMonitor = BCMicroLocationManager.this.getSiteActivityMonitorForSiteID("");
                if (activityMonitor != null) {
                    activityMonitor.setRangedBeacons(new ArrayList<BCBeaconInternal>());
                }
            }
            // Runs once after every monitor in the batch is updated, so the snapshot reflects the
            // whole batch.
            BCMicroLocationManager.this.updateMicroLocation();
        }

        @Override
        public void onSitesRemoved(List<String> siteIDs) {
            // Null or empty ID lists are not forwarded.
            if (siteIDs != null && siteIDs.size() >= 1) {
                synchronized (mMicroLocationManagerCallbacks) {
                    Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator();
                    while (iterator.hasNext()) {
                        BCMicroLocationManagerCallback currentCallback = iterator.next();
                        if (currentCallback != null) {
                            currentCallback.didBeginVisitForBeaconsWithSerialNumbers(siteIDs);
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        @Override
        public void onSitesExited(List<String> siteIDs) {
            // Unlike onSitesRemoved, the list is forwarded to each callback without any null or
            // size check.
            synchronized (mMicroLocationManagerCallbacks) {
                Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator();
                while (iterator.hasNext()) {
                    BCMicroLocationManagerCallback currentCallback = iterator.next();
                    if (currentCallback != null) {
                        currentCallback.didEndVisitForBeaconsWithSerialNumbers(siteIDs);
                    } else {
                        iterator.remove();
                    }
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // A location change rebuilds the snapshot so that it carries the new location.
            BCMicroLocationManager.this.updateMicroLocation();
        }
    };
    /**
     * Registered with the SDK service only while a start call is waiting for the service to come
     * up. The scan, stop and error hooks do nothing.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onScanStart(String identifier, long timeout) {

        }

        @Override
        public void onScanStop(String identifier, long timeout) {

        }

        @Override
        public void onScanResult(String bluetoothDevice) {

        }

        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // A pending ranging request takes priority. When one is saved, this event ranges that
            // site and does not start micro-location updating.
            if (mSiteToRange != null) {
                BCMicroLocationManager.this.startRangingBeaconsInSite(mSiteToRange);
                mSiteToRange = null;
            } else {
                BCMicroLocationManager.this.startUpdatingMicroLocation();
            }
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onDidFailWithError(BCError error) {

        }
    };
    /**
     * When true, updateMicroLocation skips a callback if the sites and beacon proximities match
     * the last snapshot.
     */
    private volatile Boolean mUpdatingMicroLocationOnlyOnProximityChanges = false;
    /**
     * Set once the observers are attached. It keeps startUpdatingMicroLocation() from attaching
     * them twice, and it is cleared when the last updating callback stops.
     */
    private volatile Boolean mIsUpdatingMicroLocation = false;
    //settings
    private double mDistanceFilter = BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS;
    //callbacks
    private WeakHashMap<BCMicroLocationManagerCallback, BCMicroLocationManagerCallback> mMicroLocationManagerCallbacks = new WeakHashMap<BCMicroLocationManagerCallback, BCMicroLocationManagerCallback>();
    /**
     * Callbacks that asked for micro-location updates; only these get snapshots, and only these
     * get enter and exit events unless the site is monitored. Once this map is empty,
     * stopUpdatingMicroLocation detaches the observers.
     */
    private WeakHashMap<BCMicroLocationManagerCallback, Boolean> mUpdatingMicroLocationEnabled = new WeakHashMap<BCMicroLocationManagerCallback, Boolean>();
    //private
    private Map<String, BCSiteActivityMonitor> mSiteActivityMonitorForSiteID = new ConcurrentHashMap<String, BCSiteActivityMonitor>();
    /**
     * Nearby set from the last notification; each new radius query is compared against it to
     * suppress repeat callbacks.
     */
    private Set<BCSite> mLastNearbySites = Collections.synchronizedSet(new HashSet<BCSite>());

    private BCMicroLocationManager() {
    }

    public static BCMicroLocationManager getInstance() {
        return SingletonHolder.instance;
    }

    public static BCMicroLocationManager newInstance() {
        return new BCMicroLocationManager();
    }

    /**
     * Any state other than inside or outside maps to "Unknown". A null state throws
     * NullPointerException from the enum switch.
     */
    public static String stringForSiteState(BCSiteState state) {
        String string = "Unknown";
        switch (state) {
            case BC_SITE_STATE_INSIDE:
                string = "Inside";
                break;
            case BC_SITE_STATE_OUTSIDE:
                string = "Outside";
                break;
            default:
                break;
        }
        return string;
    }

    public boolean isUpdatingMicroLocationOnlyOnProximityChanges() {
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            return mUpdatingMicroLocationOnlyOnProximityChanges;
        }
    }

    public void setIsUpdatingMicroLocationOnlyOnProximityChanges(boolean isUpdatingMicroLocationOnlyOnProximityChanges) {
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            mUpdatingMicroLocationOnlyOnProximityChanges = isUpdatingMicroLocationOnlyOnProximityChanges;
        }
    }

    public boolean isUpdatingMicroLocation() {
        synchronized (mIsUpdatingMicroLocation) {
            return mIsUpdatingMicroLocation;
        }
    }

    public void setIsUpdatingMicroLocation(boolean isUpdatingMicroLocation) {
        synchronized (mIsUpdatingMicroLocation) {
            mIsUpdatingMicroLocation = isUpdatingMicroLocation;
        }
    }

    public BCMicroLocation getMicroLocation() {
        return mMicroLocation;
    }

    public boolean isLocationServicesEnabled() {
        // Returns false until startUpdatingMicroLocation() has fetched a location provider.
        return mLocationManagerClient != null ? mLocationManagerClient.isLocationServiceEnabled() : false;
    }

    public BCAuthorizationStatus getAuthorizationStatus() {
        // NOT_DETERMINED until a provider is attached; after that the status comes from
        // LocationProvider's static query rather than from the instance.
        return mLocationManagerClient != null ? LocationProvider.getAuthorizationStatus() : BCAuthorizationStatus.NOT_DETERMINED;
    }

    public boolean isMicroLocationUpdatingAvailable() {
        // True only when a provider is attached, the location service is on and the status is
        // AUTHORIZED.
        return mLocationManagerClient != null && LocationProvider.isLocationServiceEnabled() && (LocationProvider.getAuthorizationStatus() == BCAuthorizationStatus.AUTHORIZED);
    }

    public Location getLocation() {
        return mLocationManagerClient != null ? mLocationManagerClient.getLocation() : null;
    }

    public void setDistanceFilter(double distanceFilter) {
        mDistanceFilter = distanceFilter;
        // Changing the radius rechecks the nearby set at once. Callbacks fire only if the sites
        // within the new radius differ from the last reported set and the new set is not empty.
        fireDidUpdateNearbySitesIfNeeded();
    }

    /**
     * Registers the callback in both maps, then either waits for the SDK service or starts at
     * once. Calling it again on a running manager still re-sends the nearby sites and replays
     * current site states, because the private start does both on every call.
     */
    public void startUpdatingMicroLocation(BCMicroLocationManagerCallback microLocationManagerCallback) {
        BCLog.Log.d(TAG, "startUpdatingMicroLocation");
        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.put(microLocationManagerCallback, microLocationManagerCallback);
        }
        synchronized (mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.put(microLocationManagerCallback, true);
        }

        if (ValteNorSDKService.getServiceContext() == null) {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            // The service callback is registered under this class's name, so any later start or
            // stop replaces or removes that same registration.
            ValteNorSDKService.registerValteNorSDKServiceCallback(BCMicroLocationManager.this.getClass().getName(), mValteNorSDKServiceCallback);
        } else {
            startUpdatingMicroLocation();
        }
    }

    public void stopUpdatingMicroLocation(BCMicroLocationManagerCallback microLocationManagerCallback) {
        // Unregistered first, so a deferred start or ranging request is dropped even when other
        // callbacks remain.
        ValteNorSDKService.unregisterValteNorSDKServiceCallback(BCMicroLocationManager.this.getClass().getName());
        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.remove(microLocationManagerCallback);
        }
        synchronized (mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.remove(microLocationManagerCallback);
            // Observers stay attached while another callback is still updating.
            if (!mUpdatingMicroLocationEnabled.isEmpty()) {
                return;
            }
        }

        // Reached only when no callback still wants updates. The cache and tracker listeners keyed
        // by this manager are detached and the flag is cleared, so the next start call attaches
        // them again.
        if (mSiteManager != null) {
            mSiteManager.removeObserver(this);
        }
        if (mVisitTracker != null) {
            mVisitTracker.removeListener(this);
        }
        if (isUpdatingMicroLocation()) {
            BCLog.Log.d(TAG, "stop updating micro location");
            setIsUpdatingMicroLocation(false);
        }
    }

    public void startMonitoringSite(BCSite site) {
        // Null sites are ignored. Otherwise the monitor is created on demand and started only if
        // it is not already monitoring, so repeated calls start it once.
        if (site != null) {
            BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
            if (!siteActivityMonitor.isMonitoringSite()) {
                siteActivityMonitor.startMonitoringSite();
            }
        }
    }

    public void stopMonitoringSite(BCSite site) {
        if (site != null) {
            BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
            if (siteActivityMonitor.isMonitoringSite()) {
                siteActivityMonitor.stopMonitoringSite();
            }
        }
    }

    public void stopMonitoringAllSites() {
        // getMonitoredSites returns cached sites for every ID that has a monitor, monitoring or
        // not, and stopMonitoringSite skips those not monitoring. IDs missing from the cache, or
        // every ID before the cache is attached, are not reached.
        Set<BCSite> monitoredSites = getMonitoredSites();
        for (BCSite site : monitoredSites) {
            stopMonitoringSite(site);
        }
    }

    /**
     * The callback goes only into the weak callback set, not into the updating map. It therefore
     * receives ranging and nearby-site events, but no snapshots unless it was also registered
     * through startUpdatingMicroLocation.
     */
    public void startRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback microLocationManagerCallback) {
        if (site != null) {
            synchronized (mMicroLocationManagerCallbacks) {
                mMicroLocationManagerCallbacks.put(microLocationManagerCallback, microLocationManagerCallback);
            }
            if (ValteNorSDKService.getServiceContext() == null) {
                BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
                // Only one pending site is kept; a second call before the service starts
                // overwrites it.
                mSiteToRange = site;
                ValteNorSDKService.registerValteNorSDKServiceCallback(BCMicroLocationManager.this.getClass().getName(), mValteNorSDKServiceCallback);
            } else {
                BCLog.Log.d(TAG, "startRangingBeaconsInSite");
                startRangingBeaconsInSite(site);
            }
        }
    }

    public void stopRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback microLocationManagerCallback) {
        if (site != null) {
            // Removing the service registration also drops any update or ranging request still
            // waiting for the service.
            ValteNorSDKService.unregisterValteNorSDKServiceCallback(BCMicroLocationManager.this.getClass().getName());
            BCLog.Log.d(TAG, "stopRangingBeaconsInSite");
            synchronized (mMicroLocationManagerCallbacks) {
                mMicroLocationManagerCallbacks.remove(microLocationManagerCallback);
            }
            BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
            if (siteActivityMonitor.isRangingBeacons()) {
                siteActivityMonitor.stopRangingBeacons();
            }
        }
    }

    public Set<BCSite> getNearbySites() {
        // Returns an empty set until the site cache is attached. After that it queries the cache
        // with the current distance filter instead of returning the last reported set.
        if (mSiteManager == null) {
            return new HashSet<BCSite>();
        }
        return mSiteManager.getSitesWithinRadius(mDistanceFilter);
    }

    public Set<BCSite> getMonitoredSites() {
        if (mSiteManager == null) {
            return new HashSet<BCSite>();
        }
        // The keys include every site ID that ever got a monitor: the empty orphan key, and sites
        // that were only ranged or only seen in events. So the result is not limited to sites
        // being monitored.
        Set<String> siteIDs = mSiteActivityMonitorForSiteID.keySet();
        if (siteIDs == null || siteIDs.size() <= 0) {
            return new HashSet<BCSite>();
        }
        Set<BCSite> matchingSites = mSiteManager.getSites(siteIDs);
        if (matchingSites == null || matchingSites.size() <= 0) {
            return new HashSet<BCSite>();
        }
        return matchingSites;
    }

    public boolean isMonitoringSite(BCSite site) {
        // Creates a monitor for the site if none exists; a null site throws from getSiteID.
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        return siteActivityMonitor.isMonitoringSite();
    }

    public Set<BCSite> getRangedSites() {
        if (mSiteManager == null) {
            return new HashSet<BCSite>();
        }
        // Built the same way as getMonitoredSites, from every monitor key rather than only from
        // monitors that are ranging.
        Set<String> siteIDs = mSiteActivityMonitorForSiteID.keySet();
        if (siteIDs == null || siteIDs.size() <= 0) {
            return new HashSet<BCSite>();
        }
        Set<BCSite> matchingSites = mSiteManager.getSites(siteIDs);
        if (matchingSites == null || matchingSites.size() <= 0) {
            return new HashSet<BCSite>();
        }
        return matchingSites;
    }

    /**
     * Attaches the observers only while not already updating. The nearby notification and the
     * state replay run on every call, so a newly added callback learns the current state.
     */
    private void startUpdatingMicroLocation() {
        if (!isUpdatingMicroLocation()) {
            BCLog.Log.d(TAG, "start updating micro location");
            mSiteManager = ServiceLocator.getInstance().getSiteCacheManager();
            mSiteManager.addObserver(this, mMicroLocationManagerCallback);
            mVisitTracker = ServiceLocator.getInstance().getBeaconVisitTracker();
            mVisitTracker.addListener(this, mMicroLocationManagerCallback);
            mLocationManagerClient = ServiceLocator.getInstance().getLocationProvider();
            mLocationManagerClient.setSiteListener(mMicroLocationManagerCallback);
            setIsUpdatingMicroLocation(true);
        }
        // Passing true forces the nearby callbacks even when the set is unchanged, though an empty
        // set still sends nothing.
        fireDidUpdateNearbySitesIfNeeded(true);
        requestStateForAllCachedSites();
    }

    private void startRangingBeaconsInSite(BCSite site) {
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (!siteActivityMonitor.isRangingBeacons()) {
            siteActivityMonitor.startRangingBeacons();
        }
    }

    private BCSiteActivityMonitor getSiteActivityMonitorForSite(BCSite site) {
        // A null site throws here, since its ID is read before the lookup.
        return getSiteActivityMonitorForSiteID(site.getSiteID());
    }

    private BCSiteActivityMonitor getSiteActivityMonitorForSiteID(String siteID) {
        // Get-or-create: never returns null, and a missing ID, the empty one included, gets a
        // fresh monitor stored in the map.
        BCSiteActivityMonitor activityMonitor = mSiteActivityMonitorForSiteID.get(siteID);

        if (activityMonitor == null) {
            activityMonitor = new BCSiteActivityMonitor(siteID);
            mSiteActivityMonitorForSiteID.put(siteID, activityMonitor);
        }
        return activityMonitor;
    }

    private List<BCSiteActivityMonitor> getSiteActivityMonitorsWithSiteState(BCSiteState siteState) {
        // Filters a copy of the monitor values, so the map may change while the filter runs.
        return ListFilters.filterBySiteState(new ArrayList<BCSiteActivityMonitor>(mSiteActivityMonitorForSiteID.values()), siteState);
    }

    private void fireDidUpdateNearbySitesIfNeeded() {
        fireDidUpdateNearbySitesIfNeeded(false);
    }

    /**
     * Example: last set {A,B}. A new query of {A,B} with fire false sends nothing. A query of {A},
     * or fire true, stores the new set and, if it is not empty, sends it to each callback.
     */
    private void fireDidUpdateNearbySitesIfNeeded(boolean fire) {
        if (mSiteManager != null) {
            Set<BCSite> nearbySites = mSiteManager.getSitesWithinRadius(mDistanceFilter);
            if (!TextUtils2.containsSameElements(mLastNearbySites, nearbySites) || fire) {
                mLastNearbySites = nearbySites;
                List<BCSite> nearbySitesArray = new ArrayList<BCSite>(nearbySites);
                // An empty nearby set still replaces mLastNearbySites but is never sent.
                if (nearbySitesArray.size() > 0) {
                    synchronized (mMicroLocationManagerCallbacks) {
                        Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator();
                        while (iterator.hasNext()) {
                            BCMicroLocationManagerCallback currentCallback = iterator.next();
                            if (currentCallback != null) {
                                currentCallback.onDidUpdateNearbySites(nearbySitesArray);
                            } else {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    private void requestStateForAllCachedSites() {
        // Replays the stored state of each cached site to callbacks without changing the monitors:
        // inside is sent as an entry and outside as an exit, and other states send nothing.
        if (mSiteManager != null) {
            for (BCSite cachedSite : mSiteManager.getCachedSites()) {
                BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(cachedSite);
                try {
                    if (siteActivityMonitor.getSiteState() == BCSiteState.BC_SITE_STATE_INSIDE) {
                        enteredSite(siteActivityMonitor, cachedSite);
                    } else if (siteActivityMonitor.getSiteState() == BCSiteState.BC_SITE_STATE_OUTSIDE) {
                        exitedSite(siteActivityMonitor, cachedSite);
                    }
                } catch (Exception exception) {
                    BCLog.Log.d(TAG, exception.toString());
                }
            }
            // Runs after the replay, and only when the cache is attached.
            ValteNorSDKService.refreshApplicationState();
        }
    }

    private void enteredSite(BCSite site) {
        // Moves to inside only from another state. The monitor is updated before the callbacks
        // run, so the updateMicroLocation call made per callback already counts the site as
        // inside.
        if (site != null) {
            BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
            if (siteActivityMonitor.getSiteState() != BCSiteState.BC_SITE_STATE_INSIDE) {
                siteActivityMonitor.enteredSite();
                try {
                    enteredSite(siteActivityMonitor, site);
                } catch (Exception exception) {
                    BCLog.Log.d(TAG, exception.toString());
                }
            }
        }
    }

    private void exitedSite(BCSite site) {
        // Only a site whose monitor is inside can exit; sites outside or in an unknown state are
        // ignored.
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (siteActivityMonitor.getSiteState() == BCSiteState.BC_SITE_STATE_INSIDE) {
            siteActivityMonitor.exitedSite();
            try {
                exitedSite(siteActivityMonitor, site);
            } catch (Exception exception) {
                BCLog.Log.d(TAG, exception.toString());
            }
        }
    }

    /**
     * When the site itself is monitored, callbacks that did not ask for updates still get the
     * entry; null keys are pruned. updateMicroLocation iterates a copy and the lock is reentrant,
     * so calling it here leaves this iterator intact. With two enabled callbacks the snapshot is
     * rebuilt twice.
     */
    private void enteredSite(BCSiteActivityMonitor siteActivityMonitor, BCSite site) throws Exception {
        synchronized (mUpdatingMicroLocationEnabled) {
            Iterator<Entry<BCMicroLocationManagerCallback, Boolean>> enabledEntries = mUpdatingMicroLocationEnabled.entrySet().iterator();
            while (enabledEntries.hasNext()) {
                Entry<BCMicroLocationManagerCallback, Boolean> entry = enabledEntries.next();
                BCMicroLocationManagerCallback microLocationManagerCallback = entry.getKey();
                boolean updatingMicroLocationEnabled = entry.getValue();
                if (!siteActivityMonitor.isMonitoringSite() && (microLocationManagerCallback == null || !updatingMicroLocationEnabled)) {
                    if (microLocationManagerCallback == null) {
                        enabledEntries.remove();
                    }
                    continue;
                }
                // Each callback receives its own copy of the site.
                microLocationManagerCallback.onDidEnterSite(site.copy());
                updateMicroLocation();
            }
        }
    }

    private void exitedSite(BCSiteActivityMonitor siteActivityMonitor, BCSite site) throws Exception {
        synchronized (mUpdatingMicroLocationEnabled) {
            Iterator<Entry<BCMicroLocationManagerCallback, Boolean>> iterator = mUpdatingMicroLocationEnabled.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<BCMicroLocationManagerCallback, Boolean> entry = iterator.next();
                BCMicroLocationManagerCallback microLocationManagerCallback = entry.getKey();
                boolean updatingMicroLocationEnabled = entry.getValue();
                // Mirrors enteredSite: a monitored site reports its exit to every entry, otherwise
                // only enabled callbacks are told.
                if (siteActivityMonitor.isMonitoringSite() || (microLocationManagerCallback != null && updatingMicroLocationEnabled)) {
                    microLocationManagerCallback.onDidExitSite(site.copy());
                    updateMicroLocation();
                    continue;
                } else {
                    if (microLocationManagerCallback == null) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * For each enabled callback, builds a snapshot of every site whose monitor is inside, plus its
     * last ranged beacons, and sends it together with the previous snapshot.
     */
    private void updateMicroLocation() {
        synchronized (mUpdatingMicroLocationEnabled) {
            // Iterates a copy of the map, so removing null keys here affects only the copy, not
            // the registered map.
            Iterator<Entry<BCMicroLocationManagerCallback, Boolean>> iterator = new WeakHashMap<BCMicroLocationManagerCallback, Boolean>(mUpdatingMicroLocationEnabled).entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<BCMicroLocationManagerCallback, Boolean> entry = iterator.next();
                BCMicroLocationManagerCallback microLocationManagerCallback = entry.getKey();
                boolean updatingMicroLocationEnabled = entry.getValue();
                if ((microLocationManagerCallback == null || !updatingMicroLocationEnabled)) {
                    if (microLocationManagerCallback == null) {
                        iterator.remove();
                    }
                    continue;
                }

                // The snapshot is rebuilt from scratch for each callback, so every callback sees
                // the same sites and beacons, with its own timestamp.
                List<BCSite> containingSites = new ArrayList<BCSite>();
                Map<String, List<BCBeaconInternal>> beaconsForSiteID = new HashMap<String, List<BCBeaconInternal>>();
                List<BCSiteActivityMonitor> siteActivityMonitors = getSiteActivityMonitorsWithSiteState(BCSiteState.BC_SITE_STATE_INSIDE);

                for (BCSiteActivityMonitor activityMonitor : siteActivityMonitors) {
                    if (mSiteManager != null) {
                        BCSite site = mSiteManager.getSite(activityMonitor.getSiteID());
                        // Monitors whose ID the cache no longer knows are skipped, which also
                        // leaves their beacons out of the snapshot.
                        if (site == null) {
                            continue;
                        }
                        containingSites.add(site.copy());
                        if (activityMonitor.getLastRangedBeacons() != null && activityMonitor.getLastRangedBeacons().size() > 0) {
                            beaconsForSiteID.put(site.getSiteID(), activityMonitor.getLastRangedBeacons());
                        }
                    }
                }

                // Beacons ranged without a site are stored under the empty key, although no site
                // with that ID is listed.
                BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSiteID("");
                if (siteActivityMonitor != null) {
                    if (siteActivityMonitor.getLastRangedBeacons().size() > 0) {
                        beaconsForSiteID.put("", siteActivityMonitor.getLastRangedBeacons());
                    }
                }

                final BCMicroLocation newMicroLocation = new BCMicroLocation();
                newMicroLocation.setSites(containingSites);
                newMicroLocation.setBeaconsForSiteID(beaconsForSiteID);
                newMicroLocation.setTimestamp(new Date());
                if (mLocationManagerClient != null) {
                    newMicroLocation.setLocation(mLocationManagerClient.getLocation());
                }
                List<BCMicroLocation> microLocations = new ArrayList<BCMicroLocation>();
                // The list holds [previous, new], or only [new] on the first report, and a single
                // element always counts as different.
                if (mMicroLocation == null) {
                    microLocations.add(newMicroLocation);
                } else {
                    microLocations.add(mMicroLocation);
                    microLocations.add(newMicroLocation);
                }

                // With proximity-only mode on, an unchanged snapshot is skipped and mMicroLocation
                // keeps the older value.
                if (!microLocationsAreDifferent(microLocations) && isUpdatingMicroLocationOnlyOnProximityChanges()) {
                    continue;
                }

                microLocationManagerCallback.onDidUpdateMicroLocation(microLocations);

                // Stored after each callback. With two callbacks, the second one compares against
                // the snapshot just sent to the first, and in proximity-only mode it is skipped
                // when nothing changed.
                mMicroLocation = newMicroLocation;
            }
        }
    }

    /**
     * Compares the first and last snapshots: the site lists by size and IDs, then each site's
     * beacon lists by size, beacon ID and proximity. Example: old {A} with beacon b1 NEAR and new
     * {A} with b1 FAR returns true, while equal IDs and proximities return false. Site order,
     * timestamps and locations are not compared.
     */
    private boolean microLocationsAreDifferent(List<BCMicroLocation> microLocations) {
        if (microLocations == null || microLocations.size() == 0) {
            return false;
        }
        if (microLocations.size() == 1) {
            return true;
        }
        BCMicroLocation oldest = microLocations.get(0);
        BCMicroLocation newest = microLocations.get(microLocations.size() - 1);
        List<BCSite> oldestSites = oldest.getSites();
        List<BCSite> newestSites = newest.getSites();
        if ((oldestSites == null) && (newestSites == null)) {
            return false;
        } else if ((oldestSites == null) && (newestSites != null)) {
            return true;
        } else if ((oldestSites != null) && (newestSites == null)) {
            return true;
        } else if (oldestSites.size() != newestSites.size()) {
            return true;
        } else if ((oldestSites.size() == 0) && (newestSites.size() == 0)) {
            return false;
        } else {
            BCSite site = null;
            for (BCSite newestSite : newestSites) {
                site = null;
                for (BCSite oldestSite : oldestSites) {
                    if (oldestSite.getSiteID().equals(newestSite.getSiteID())) {
                        site = oldestSite;
                        break;
                    }
                }
                if (site == null) {
                    return true;
                }
                // Beacon lists are looked up in each snapshot's map by site ID, and a site with no
                // stored beacons in both snapshots counts as unchanged.
                List<BCBeacon> oldestBeacons = (List) oldest.getBeaconsForSiteID().get(site.getSiteID());
                List<BCBeacon> newestBeacons = (List) newest.getBeaconsForSiteID().get(newestSite.getSiteID());
                if ((oldestBeacons == null) && (newestBeacons == null)) {
                    continue;
                }
                if ((oldestBeacons == null) && (newestBeacons != null)) {
                    return true;
                }
                if ((oldestBeacons != null) && (newestBeacons == null)) {
                    return true;
                }
                if (oldestBeacons.size() != newestBeacons.size()) {
                    return true;
                }
                if ((oldestSites.size() == 0) && (newestSites.size() == 0)) {
                    continue;
                }
                for (BCBeacon newBeacon : newestBeacons) {
                    BCBeacon oldBeacon = null;
                    // The inner loop keeps the last match, so with duplicate beacon IDs the
                    // proximity of the last one is compared.
                    for (BCBeacon n : oldestBeacons) {
                        if (n.getBeaconID().equals(newBeacon.getBeaconID())) {
                            oldBeacon = n;
                        }
                    }
                    if (oldBeacon == null) {
                        return true;
                    }
                    if (newBeacon.getProximity() != oldBeacon.getProximity()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * The instance is built when getInstance first touches this holder, relying on the JVM's
     * thread-safe class initialization.
     */
    private static class SingletonHolder {
        static final BCMicroLocationManager instance = new BCMicroLocationManager();
    }
}
