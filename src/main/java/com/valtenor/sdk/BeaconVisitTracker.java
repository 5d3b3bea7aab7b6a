/*
 * Turns ranging results into visit records keyed by beacon serial number. Each ranged batch either
 * starts a visit for a newly seen beacon or updates the closest distance, proximity and ranging
 * time of the existing one. Serials reported missing end their visits, which are saved and queued
 * for upload. The map visitsBySerial is shared by the ranging callback, the missing-beacon
 * callback and the restore run on service start. Listeners registered per owner hear about newly
 * started serials and ended serials after each change.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Monitors for the current visit state, and triggers creation and updates of BCBeaconVisits.
 *
 */
class BeaconVisitTracker {

    /**
     * Gates ranging batches: while false, batches from the beacon cache are ignored. Ending
     * missing visits does not check this flag.
     */
    private volatile Boolean running = false;
    /**
     * Beacon visits by serial number.
     */
    private Map<String, BCBeaconVisit> visitsBySerial = new ConcurrentHashMap<String, BCBeaconVisit>();
    /**
     * Collaborators are fetched once, when the field is initialised, so the service locator must
     * already be populated when a tracker is constructed.
     */
    private IdentityProvider deviceIdentity = ServiceLocator.getInstance().getIdentityProvider();
    private UploadOperationManager uploadManager = ServiceLocator.getInstance().getUploadOperationManager();
    private LocationProvider locationProvider = ServiceLocator.getInstance().getLocationProvider();
    private LocalStorageManager visitStore = ServiceLocator.getInstance().getLocalStorageManager();
    /**
     * Weak keys let an owner be garbage-collected without calling removeListener. Access
     * synchronizes on the map, and notification loops iterate over a copy so listener callbacks
     * run outside that lock.
     */
    private WeakHashMap<Object, SiteListener> listeners = new WeakHashMap<Object, SiteListener>();
    private BeaconCache listenerRegistry = ServiceLocator.getInstance().getBeaconCache();

    /**
     * Receives serials the exit monitor reports as gone and closes the matching visits.
     */
    private StringListCallback missingBeaconListener = new StringListCallback() {
        @Override
        public void onResult(List<String> missingSerials) {
            endMissingVisits(missingSerials);
        }
    };
    /**
     * Receives ranged beacon batches from the beacon cache. The list is cast to BCBeaconInternal,
     * so the cache must deliver that type. Null or empty batches, and batches arriving while not
     * running, are dropped.
     */
    private BeaconCallbacks beaconRangeListener = new BeaconCallbacks() {
        @Override
        public void onBeaconsLost(List<? extends BCBeacon> visibleSiteList) {
            if (visibleSiteList != null && visibleSiteList.size() > 0 && isRunning()) {
                // updateVisits must run first, because it creates visits for newly seen beacons
                // and returns the serial-to-beacon map that updateRangedVisits uses to stamp
                // lastRangedAt.
                Map<String, BCBeaconInternal> visibleBeacons = updateVisits((List<BCBeaconInternal>) visibleSiteList);
                updateRangedVisits(visibleBeacons);
            }
        }

    };
    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onDidStartService() {
            BCLog.Log.d("BCVisitTracker", "onDidStartService");
            // Pruning runs before restoreVisits and postUnpostedVisits, so both queries read the
            // store only after rows older than the cutoff have been passed to prune.
            long maxMs = 259200000L; // Three days in milliseconds
            Date minDate = new Date(new Date().getTime() - maxMs);

            visitStore.pruneBeaconVisits(minDate, 2000);
            restoreVisits();
            postUnpostedVisits();
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onScanStart(String scanID, long startTime) {

        }

        @Override
        public void onScanStop(String scanID, long finishTime) {


        }

        @Override
        public void onScanResult(String results) {

        }

    };

    /**
     * Must be set true before ranging batches update any visit.
     */
    public void setRunning(boolean value) {
        synchronized (running) {
            running = value;
        }
    }

    private boolean isRunning() {
        boolean result = false;
        synchronized (running) {
            result = running;
        }
        return result;
    }

    /**
     * Treats the scanner's power-saving flag as the background state. When no scanner exists yet,
     * background is assumed.
     */
    private boolean isInBackground() {
        BaseScanner scanner = ValteNorSDKService.getValteNorBLEScanner();

        if (scanner != null)
            return scanner.isPowerSavingEnabled();

        return true;
    }

    /**
     * Returns the lookback time used when restoring stored visits.
     *
     * @return The lookback time, in ms
     */
    private long getLookbackMs() {
        // With no scanner, or a scanner that has not scanned yet, the lookback stays at this
        // 40-second base.
        long lookbackInMs = 40000; // 40 seconds
        BaseScanner valteNorBLEScanner = ValteNorSDKService.getValteNorBLEScanner();
        if (valteNorBLEScanner != null) {
            long scannedAt = valteNorBLEScanner.getLastScanTime();
            if (scannedAt > 0) {
                BCLog.Log.d("BCVisitTracker", "last scanned at " + new Date(scannedAt));
                lookbackInMs += valteNorBLEScanner.getLastScanTime();
            }
        }
        return lookbackInMs;
    }

    /**
     * Subscribes to ranging batches and exit reports at construction. Service start events arrive
     * only after register() is called.
     */
    public BeaconVisitTracker() {
        listenerRegistry.addListener(getClass().getName(), beaconRangeListener);
        ServiceLocator.getInstance().getBeaconExitMonitor().addCallback(getClass().getName(), missingBeaconListener);
    }

    /**
     * Each owner holds one listener, so adding again for the same owner replaces the earlier
     * listener.
     */
    public void addListener(Object owner, SiteListener listener) {
        synchronized (listeners) {
            listeners.put(owner, listener);
        }
    }

    public void removeListener(Object owner) {
        synchronized (listeners) {
            listeners.remove(owner);
        }
    }

    /**
     * Until this runs, service start never triggers pruning, restoring or re-posting of stored
     * visits.
     */
    public void register() {
        ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), serviceCallback);
    }

    /**
     * Gets a visit, by serialNumber
     *
     * @param serialNumber The serial number for the visit to retrieve.
     * @return The visit, or null.
     */
    public BCBeaconVisit getVisit(String serialNumber) {
        // Blank serials return null without a map lookup.
        if (TextUtils2.isBlank(serialNumber)) {
            return null;
        } else {
            return visitsBySerial.get(serialNumber);
        }

    }

    /**
     * Updates the visit information for all the BCBeaconInternal
     */
    private Map<String, BCBeaconInternal> updateVisits(List<BCBeaconInternal> beaconList) {
        // One timestamp is used for every change in the batch, so visits updated together share
        // the same time.
        Date now = new Date();

        Map<String, BCBeaconInternal> beaconMap = new HashMap<String, BCBeaconInternal>();
        List<BCBeaconVisit> newVisits = new ArrayList<BCBeaconVisit>();
        List<String> removedSiteList = new ArrayList<String>();

        for (BCBeaconInternal beacon : beaconList) {
            BCBeacon.BCProximity proximity = beacon.getProximity();
            // A beacon that already has a visit updates it. Otherwise a visit starts only if the
            // beacon's proximity is known and it has a serial.
            BCBeaconVisit existingVisit = visitsBySerial.get(beacon.getSerialNumber());
            if (existingVisit != null) {
                // Resuming a visit saves it at once. The distance and proximity updates below stay
                // in memory until closeVisits saves the visit.
                if (!existingVisit.isCurrentlyVisiting()) {
                    existingVisit.setIsCurrentlyVisiting(true);
                    visitStore.saveBeaconVisit(existingVisit);
                    BCLog.Log.d("BCVisitTracker", "did resume beacon visit " + existingVisit.getSerialNumber());
                }
                existingVisit.setVerificationStatusID(beacon.getVerificationStatus().getValue());
                if (beacon.getBeaconMode() != null)
                    existingVisit.setBeaconModeID(beacon.getBeaconMode().getBeaconModeID());
                // Accuracy must exceed -0.5, which keeps negative values out, and the closest
                // distance only ever shrinks. For example, with 2.0 stored, a reading of 1.4
                // replaces it and stamps the time and RSSI, while 3.0 leaves it unchanged.
                if (beacon.getAccuracy() > -0.5 && (existingVisit.getCDist() == null || beacon.getAccuracy() < existingVisit.getCDist())) {
                    existingVisit.setCDist(beacon.getAccuracy());
                    existingVisit.setDeviceWasClosestAt(now);
                    existingVisit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
                }
                // A smaller proximity value records a new entry and clears the exit time. A larger
                // value, or unknown, records the exit only once, because exitedCProxAt is then
                // non-null until the next entry.
                if (proximity.getValue() < existingVisit.getCProx().getValue() && proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    existingVisit.setEnteredCProxAt(now);
                    existingVisit.setExitedCProxAt(null);
                    existingVisit.setCProx(proximity);
                    existingVisit.setRSSIWhenCProxEntered(beacon.getRSSI());
                } else if (existingVisit.getExitedCProxAt() == null && (proximity.getValue() > existingVisit.getCProx().getValue() || proximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {
                    existingVisit.setExitedCProxAt(now);
                    existingVisit.setRSSIWhenCProxExited(beacon.getRSSI());
                }
            } else if (proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN && beacon.getSerialNumber() != null) {
                BCBeaconVisit newVisit = createVisit(beacon);
                newVisits.add(newVisit);
                // Serials of visits started in this batch are collected here and handed to
                // listeners through onSitesRemoved below.
                removedSiteList.add(beacon.getSerialNumber());
                BCLog.Log.d("BCVisitTracker", "did begin beacon visit " + newVisit.getSerialNumber());
            }

            // Beacons with a null serial are left out of the returned map, so updateRangedVisits
            // never matches them.
            if (beacon.getSerialNumber() != null)
                beaconMap.put(beacon.getSerialNumber(), beacon);

        }

        // New visits are saved together in a single call after the loop.
        if (newVisits.size() > 0)
            visitStore.saveBeaconVisits(newVisits);

        List<SiteListener> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList<SiteListener>(listeners.values());
        }

        // Listeners are called even when no visit started in this batch, so they may receive an
        // empty list.
        for (SiteListener listener : listenersCopy) {
            if (listener != null)
                listener.onSitesRemoved(removedSiteList);
        }

        return beaconMap;
    }

    /**
     * Only visits still marked current and present in this batch get a new lastRangedAt and
     * background flag. Visits missing from the batch keep their older values.
     */
    private void updateRangedVisits(Map<String, BCBeaconInternal> visibleBeaconList) {
        // update the last ranged time of current visits whose beacon is visible
        for (BCBeaconVisit existingVisit : visitsBySerial.values()) {
            if (existingVisit.isCurrentlyVisiting()) {
                BCBeaconInternal visibleSite = visibleBeaconList.get(existingVisit.getSerialNumber());
                if (visibleSite != null) {
                    existingVisit.setLastRangedAt(visibleSite.getLastDiscoveredAt());
                    existingVisit.setEndedInBackground(isInBackground());
                }
            }
        }
    }

    /**
     * Creates a BCBeaconVisit object from a beacon object
     *
     * @param site The site from which to create the visit
     * @return The created visit
     */
    private BCBeaconVisit createVisit(BCBeaconInternal site) {
        Date now = new Date();
        // These values are read as strings from the latest advertisement data. The battery level
        // is set only when that string is not blank.
        String version = site.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_VERSION_KEY");
        String firmware = site.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
        String battery = site.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_BATTERY_LEVEL_KEY");

        BCBeaconVisit visit = new BCBeaconVisit();
        // A random UUID identifies the visit record itself, separately from the serial that keys
        // the map.
        visit.setBeaconVisitID(UUID.randomUUID().toString());
        visit.setProximityUUIDString(site.getProximityUUIDString());
        visit.setBluetoothAddress(site.getBluetoothAddress());
        visit.setMajor(site.getMajor());
        visit.setMinor(site.getMinor());
        visit.setVersion(version);
        visit.setSerialNumber(site.getSerialNumber());
        visit.setSDKVersion("2.0.0-rc-2");
        visit.setFirmwareVersion(firmware);
        if (!TextUtils2.isBlank(battery))
            visit.setBatteryLevel(Integer.parseInt(battery));
        visit.setSiteID(site.getSiteID());
        visit.setLocation(locationProvider.getLocation());
        visit.setDeviceUUID(deviceIdentity.getAdvertisingIdentifier());
        visit.setSessionUUID(deviceIdentity.getIdentityKey());
        visit.setBeganAt(now);
        visit.setRSSIWhenVisitBegan(site.getRSSI());
        visit.setRSSIWhenVisitEnded(null);
        // The visit opens with the beacon's current proximity, distance and RSSI, all stamped with
        // the same time, so later batches compare against these starting values.
        visit.setCProx(site.getProximity());
        visit.setEnteredCProxAt(now);
        visit.setRSSIWhenCProxEntered(site.getRSSI());
        visit.setExitedCProxAt(null);
        visit.setRSSIWhenCProxExited(null);
        visit.setDeviceWasClosestAt(now);
        visit.setCDist(site.getAccuracy());
        visit.setRSSIWhenDeviceWasClosest(site.getRSSI());
        visit.setLastRangedAt(site.getLastDiscoveredAt());
        visit.setEndedAt(null);
        visit.setBeganInBackground(isInBackground());
        if (site.getBeaconMode() != null)
            visit.setBeaconModeID(site.getBeaconMode().getBeaconModeID());
        visit.setIsCurrentlyVisiting(true);

        // Putting the visit in the map here makes later batches for this serial take the update
        // path instead of starting a second visit.
        visitsBySerial.put(visit.getSerialNumber(), visit);
        return visit;
    }

    /**
     * Restores visits from the local store
     */
    private void restoreVisits() {
        // Loads stored visits that never ended, plus ended visits ranged after the lookback
        // cutoff, oldest ranging first, and merges them into the in-memory map.
        Date minDate = new Date(new Date().getTime() - getLookbackMs());
        List<BCBeaconVisit> endedVisits = new ArrayList<BCBeaconVisit>();
        Long lastRanged = minDate.getTime();
        // The cutoff goes into the query's placeholder as epoch milliseconds in string form.
        List<BCBeaconVisit> visits = BCBeaconVisit.getStoredVisitsForSelection("endedAt is null or (lastRangedAt > ? and endedAt is not null) order by lastRangedAt asc", new String[]{lastRanged.toString()});
        BCLog.Log.d("BCVisitTracker", "loaded " + visits.size() + " visits from local store");
        for (BCBeaconVisit visit : visits) {
            // Stored rows without a serial cannot be keyed, so they are skipped.
            if (visit.getSerialNumber() != null) {
                BCBeaconVisit existingVisit = visitsBySerial.get(visit.getSerialNumber());
                if (existingVisit != null) {
                    BCLog.Log.d("BCVisitTracker", "visit " + visit.getSerialNumber() + " exists");
                    if ((new Date()).getTime() - existingVisit.getBeganAt().getTime() >= 0) {
                        // end the stored visit at the time the tracked visit began
                        visit.setEndedAt(existingVisit.getBeganAt());
                        endedVisits.add(visit);
                    } else {
                        existingVisit.setEndedAt(visit.getBeganAt());

                        endedVisits.add(existingVisit);

                        // track the stored visit instead
                        visitsBySerial.put(visit.getSerialNumber(), visit);
                    }
                } else {
                    BCLog.Log.d("BCVisitTracker", "visit " + visit.getSerialNumber() + " does not exist");
                    // add the visit to the tracked visits
                    if (visit.getEndedAt() != null) {
                        visit.setIsCurrentlyVisiting(true);
                    }
                    // A stored visit with no in-memory counterpart is tracked as loaded, so the
                    // next ranging batch for that serial updates it instead of starting a new one.
                    visitsBySerial.put(visit.getSerialNumber(), visit);
                }
            }
        }

    }

    /**
     * Re-queues stored visits that began within the last three days and ended without ever being
     * posted, or that ended after their last post. Visits without a serial are skipped, and
     * addVisit drops any visit when visit tracking is disabled.
     */
    private void postUnpostedVisits() {
        long maxMs = 259200000L; // Three days in milliseconds
        Date minDate = new Date(new Date().getTime() - maxMs);

        List<BCBeaconVisit> unpostedVisits = BCBeaconVisit.getStoredVisitsForSelection("(beganAt > ? and endedAt is not null and lastPostedAt is null) or (endedAt > lastPostedAt)",
                new String[]{Long.valueOf(minDate.getTime()).toString()});

        BCLog.Log.d("BCVisitTracker", "posting " + unpostedVisits.size() + " unposted visits from local store");
        for (BCBeaconVisit visit : unpostedVisits) {
            if (visit.getSerialNumber() != null)
                uploadManager.addVisit(visit);
        }

    }

    /**
     * Ends any missing visits, and posts them to the upload manager
     *
     * @param missingBeacons The serial numbers to examine
     */
    private void endMissingVisits(List<String> missingBeacons) {
        // Every serial with a visit is removed from the map, but only visits still marked current
        // are closed and uploaded. Serials with no visit are ignored and not reported to
        // listeners.
        List<BCBeaconVisit> endedVisits = new ArrayList<BCBeaconVisit>();
        List<String> endedSerials = new ArrayList<String>();

        // Lookup, closing and removal run under one lock on the map, so two exit reports handled
        // through this method cannot interleave.
        synchronized (visitsBySerial) {
            // iterate through all of the exited sites and check if we are visiting
            for (String street : missingBeacons) {
                BCBeaconVisit site = visitsBySerial.get(street);
                if (site != null) {
                    if (site.isCurrentlyVisiting())
                        endedVisits.add(site);

                    endedSerials.add(street);
                }
            }

            // Visits are closed before they leave the map. closeVisits saves them, so the ended
            // state reaches storage.
            closeVisits(endedVisits);

            // remove the exited sites
            for (String serial : endedSerials) {
                BCLog.Log.d("BCVisitTracker", "did end beacon visit " + serial);
                visitsBySerial.remove(serial);
            }
        }

        List<SiteListener> listenersCopy;
        synchronized (listeners)
        {
            listenersCopy = new ArrayList<SiteListener>(listeners.values());
        }

        // notify the listeners
        for (SiteListener listener : listenersCopy ) {
            // Listeners receive every serial that had a visit, including ones that were no longer
            // current, and are called after the map lock is released.
            if (listener != null) {
                listener.onSitesExited(endedSerials);
            }
        }
    }

    /**
     * Ends the visits, and posts them to the upload manager
     *
     * @param visits The visits to close
     */
    private void closeVisits(List<BCBeaconVisit> visits) {
        // Each visit is marked ended with the current time and background state, then queued for
        // upload. The whole list is saved in one call afterwards, even when it is empty.
        for (BCBeaconVisit visit : visits) {
            visit.setIsCurrentlyVisiting(false);
            visit.setEndedAt(new Date());
            visit.setEndedInBackground(isInBackground());
            BCLog.Log.d("BCVisitTracker", "posting beacon visit " + visit.getSerialNumber());
            uploadManager.addVisit(visit);
        }

        visitStore.saveBeaconVisits(visits);
    }
}
