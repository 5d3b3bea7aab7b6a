/*
 * Tracks scan sessions by scan ID and, on a background thread, turns the newest session's
 * per-beacon RSSI filters into a list of ranged beacon copies, sorted by accuracy, which it hands
 * to the listener about once per second. onScanStarted creates a session that links to the
 * previous scan ID, and onScanStopped records the last scan and prunes old sessions.
 * onRangingSample feeds RSSI samples into the session for a scan, creating it first if needed. The
 * scan-ID fields have their own locks, and the session map is guarded by its own monitor, because
 * callers and the ranging thread use them at the same time. Ranging runs only between start and
 * stop.
 */
package com.valtenor.sdk;

import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BeaconRanger {

    /**
     * Static, so every BeaconRanger instance shares one thread; start creates a thread only when
     * this is null, and stop resets it to null.
     */
    private static Thread rangerThread = null;

    private BeaconCache beaconCache;
    private Object currentScanIdLock = new Object();
    private Object lastScanIdLock = new Object();
    private Object pendingScanIdLock = new Object();
    private volatile String currentScanId;
    private volatile String lastScanId;
    private volatile String pendingScanId;
    private volatile Boolean running;
    /**
     * Maps a scan ID to its session; a session's getId() holds the previous scan ID, so following
     * getId() walks back through earlier scans. Every access is done inside synchronized
     * (scanSessions).
     */
    private Map<String, CacheEntry> scanSessions;
    private BeaconCallbacks rangingListener;

    public BeaconRanger(final BeaconCache cache, BeaconCallbacks listener) {
        this.rangingListener = listener;
        this.running = false;
        this.beaconCache = cache;
        this.scanSessions = new HashMap<String, CacheEntry>();
    }

    private String getCurrentScanId() {
        synchronized (currentScanIdLock) {
            return this.currentScanId;
        }
    }

    private void setCurrentScanId(String value) {
        synchronized (currentScanIdLock) {
            this.currentScanId = value;
        }
    }

    private String getLastScanId() {
        synchronized (lastScanIdLock) {
            return this.lastScanId;
        }
    }

    private void setLastScanId(String value) {
        synchronized (lastScanIdLock) {
            this.lastScanId = value;
        }
    }

    private String getPendingScanId() {
        synchronized (pendingScanIdLock) {
            return this.pendingScanId;
        }
    }

    private void setPendingScanId(String value) {
        synchronized (pendingScanIdLock) {
            this.pendingScanId = value;
        }
    }

    private boolean isRunning() {
        synchronized (running) {
            return this.running;
        }
    }

    private void setRunning(boolean value) {
        synchronized (running) {
            this.running = value;
        }
    }


    /**
     * Does nothing below API 18 or when already running. The running flag is set before the thread
     * starts so the loop condition holds on its first check.
     */
    public void start() {
        // ranging requires API level 18 (Jelly Bean MR2) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !isRunning()) {
            setRunning(true);
            if (rangerThread == null) {
                rangerThread = new Thread(this.rangingTask, "mBeaconRangerThread");
                // NORM_PRIORITY is 5, so this gives priority 1, the platform minimum.
                rangerThread.setPriority(Thread.NORM_PRIORITY - 4); // lowest priority
                rangerThread.start();
            }
        }
    }

    /**
     * Interrupting wakes the thread from its sleep so it leaves the loop, and clearing the
     * reference lets the next start create a fresh thread.
     */
    public void stop() {
        if (isRunning()) {
            setRunning(false);
            if (rangerThread != null) {
                rangerThread.interrupt();
                rangerThread = null;
            }
        }
    }

    private Runnable rangingTask = new Runnable() {
        @Override
        public void run() {
            while (isRunning() && Thread.currentThread().isInterrupted() == false) {
                long now = new Date().getTime();
                String scanId = getCurrentScanId();
                // The fallback runs once per stopped scan: storing the ID as pending makes this
                // test fail on later passes, so scanId stays blank until onScanStarted clears the
                // pending ID.
                if (TextUtils2.isBlank(scanId) && TextUtils2.isBlank(getPendingScanId()) && !TextUtils2.isBlank(getLastScanId())) {
                    // no scan is active: fall back to the last finished scan.
                    scanId = getLastScanId();
                    setPendingScanId(scanId); // rescues the pending ID so we don't keep reusing it.
                    BCLog.Log.d("BCBeaconRanger", "Using previous scan " + scanId);
                }

                // Only logs the scanner's power-saving and screen-off state; ranging does not
                // depend on it.
                BCLog.Log.d("BCBeaconRanger", "app state is background?" + ValteNorSDKService.getValteNorBLEScanner().isPowerSavingEnabled() + "," + "screenoff:" + ValteNorSDKService.getValteNorBLEScanner().isScreenOff());

                List<BCBeaconInternal> visibleBeacons = new ArrayList<BCBeaconInternal>();
                if (!TextUtils2.isBlank(scanId)) {
                    BCLog.Log.d("BCBeaconRanger", "scanning " + scanId);
                    // Holding the map lock for the whole pass makes concurrent onRangingSample and
                    // scan start/stop calls wait until the list is built.
                    synchronized (scanSessions) {
                        CacheEntry entry = scanSessions.get(scanId);
                        if (entry != null) {
                            for (String cacheId : entry.getCounters().keySet()) {
                                RssiFilter filter = entry.getCounters().get(cacheId);
                                BCBeaconInternal beacon =beaconCache.getBeaconByCacheId(cacheId);
                                BCBeaconInternal beaconCopy;
                                if (beacon != null) {
                                    // The timestamps go on the cached beacon before copying, so
                                    // both the cache and the reported copy carry them.
                                    beacon.setLastRangedAt(new Date());
                                    if (beacon.getFirstRangedAt() == null) {
                                        beacon.setFirstRangedAt(new Date());
                                    }
                                    beaconCopy = beacon.copy();

                                    // A negative smoothed value means the filter got at least one
                                    // in-range sample or inherited a negative average; the beacon
                                    // is reported only when measured power at 1 m is known from
                                    // its advertising data.
                                    if(filter.getSmoothedRssi() < 0) {
                                        // set beacon accuracy and proximity from the smoothed RSSI
                                        beaconCopy.setRSSI(filter.getSmoothedRssi());
                                        Integer localMeasuredPower = beacon.getMeasuredPowerAt1MeterFromAdData();
                                        if (localMeasuredPower != null) {
                                            beaconCopy.setAccuracy(BeaconUtils.estimateDistance(beaconCopy.getRSSI(), localMeasuredPower));
                                            beaconCopy.setProximity(BeaconUtils.proximityFromDistance(beaconCopy.getAccuracy()));
                                            visibleBeacons.add(beaconCopy);
                                        }
                                    } else {
                                        // scanned, but not seen during this session (and within the last 3 previous scans)
                                        if (!TextUtils2.isBlank(entry.getId())) {
                                            // Walks back through at most 3 earlier sessions. Each
                                            // earlier session whose filter for this beacon exists
                                            // with a non-negative average moves the walk one step
                                            // further back. The first session with no filter, or
                                            // with a negative average, reports the beacon with
                                            // unknown proximity and ends the walk. If 3 steps
                                            // pass, or the chain ends first, the beacon is not
                                            // reported.
                                            CacheEntry cursor = scanSessions.get(entry.getId());
                                            int count = 0;
                                            // A session whose previous ID is blank stops the walk
                                            // without being examined, so the oldest session in a
                                            // chain is never checked here.
                                            while (cursor != null && !TextUtils2.isBlank(cursor.getId()) && count < 3) {
                                                RssiFilter innerFilter = cursor.getCounters().get(cacheId);
                                                if (innerFilter != null && innerFilter.getAverageRssi() >= 0) {
                                                    cursor = scanSessions.get(cursor.getId());
                                                    count++;
                                                } else {
                                                    cursor = null;
                                                    count = 3;
                                                    // report the beacon with an unknown proximity.
                                                    beaconCopy.setRSSI(0);
                                                    beaconCopy.setAccuracy(-1.0);
                                                    beaconCopy.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
                                                    visibleBeacons.add(beaconCopy);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                BCLog.Log.d("BCBeaconRanger", "ranged " + visibleBeacons.size() + " beacons");
                // Called on every pass, with an empty list when no scan ID is available or nothing
                // qualified.
                rangingListener.onBeaconsDiscovered(ListFilters.sortBeaconsByAccuracy(visibleBeacons, true));

                try {
                    // Keeps passes about 1000 ms apart: a pass that took 300 ms sleeps 700 ms, and
                    // one that took 1200 ms does not sleep.
                    long remainingMillis = 1000 - (new Date().getTime() - now);
                    if( remainingMillis > 0 ) {
                        Thread.sleep(remainingMillis);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, then exits the loop; this is
                    // how stop ends a sleeping thread.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };

    /**
     * Blank IDs are ignored. Clearing the pending ID re-enables the ranging thread's fallback
     * after the next stop. A session is created only if none exists for this ID.
     */
    public void onScanStarted(String scanId, long startTime) {
        BCLog.Log.d("BCBeaconRanger", "didStartScanning for scanID " + scanId);
        if (!TextUtils2.isBlank(scanId)) {
            setCurrentScanId(scanId);
            setPendingScanId(null);
            synchronized (scanSessions) {
                CacheEntry session = scanSessions.get(scanId);
                if (session == null) {
                    String previousScanId = this.getLastScanId();
                    session = new CacheEntry(scanId, previousScanId, new Date(startTime));
                    // special handling for continuation scans.
                    boolean clearCache = false;
                    if (!TextUtils2.isBlank(previousScanId)) {
                        CacheEntry previousSession = scanSessions.get(previousScanId);
                        if (previousSession != null && previousSession.getTimestamp() != null) {
                            // Example: previous timestamp T and new start T+90000 gives 90000 >
                            // 60000, so all sessions are dropped. The new session still stores the
                            // previous ID, but that ID no longer resolves.
                            if (startTime - previousSession.getTimestamp().getTime() > 60000) {
                                clearCache = true; // previous session is too old to continue.
                            } else {
                                session.mergeFrom(previousSession);
                            }
                        }
                    }
                    if (clearCache) {
                        // The clear happens before the put, so the new session is the only entry
                        // afterwards.
                        scanSessions.clear();
                    }
                    scanSessions.put(scanId, session);
                }
            }
        }
    }

    /**
     * Clearing the current ID lets the ranging thread fall back to this scan as the last one.
     */
    public void onScanStopped(String scanId, long endTime) {
        if (!TextUtils2.isBlank(scanId)) {
            synchronized (scanSessions) {
                CacheEntry session = scanSessions.get(scanId);
                if (session != null) {
                    session.setLastAccessed(new Date(endTime));
                }
                setLastScanId(scanId);
                setCurrentScanId(null);

                // cleanup old scan sessions.
                CacheEntry iterator = scanSessions.get(scanId);
                while (iterator != null && scanSessions.size() > 5) {
                    if (TextUtils2.isBlank(iterator.getId())) {
                        scanSessions.remove(iterator.getName());
                        iterator = null; // done. reached "top" of chain.
                    } else {
                        CacheEntry next = scanSessions.get(iterator.getId());
                        if (next == null) {
                            // found a broken chain.
                            scanSessions.remove(iterator.getName());
                            iterator = null; // done. reached "top" of chain.
                        } else {
                            // continuing through.
                            iterator = next;
                        }
                    }
                }
            }
        }
    }


    /**
     * Blank scan IDs are dropped. An unknown ID stops the last scan and starts this one; both
     * calls take the scanSessions monitor again, which Java allows on the same thread. After that,
     * the lookup finds the session that onScanStarted created.
     */
    public void onRangingSample(String scanId, String cacheId, int rssi) {
        if (!TextUtils2.isBlank(scanId)) {
            synchronized (scanSessions) {
                CacheEntry session = scanSessions.get(scanId);
                if (session == null) {
                    this.onScanStopped(this.getLastScanId(), new Date().getTime());
                    this.onScanStarted(scanId, new Date().getTime());
                    session = scanSessions.get(scanId);
                }
                session.increment(cacheId, rssi);
            }
        }
    }
}
