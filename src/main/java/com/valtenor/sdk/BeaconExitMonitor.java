/*
 * Tracks which beacons, keyed by serial number, are still being heard across successive scans, and
 * tells registered listeners when one has been missed for too many consecutive updates. register
 * hooks a service callback whose start event restores saved visit statuses into the shared
 * activeBeacons map and then clears them from storage. Each call to updateBeaconPresence resets
 * the counters of beacons that were heard and counts misses for the rest. It saves newly heard
 * beacons and finally passes the list of exited serials to every entry in callbacks. The miss
 * limit depends on the scanner's current scan state.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class BeaconExitMonitor {
    /**
     * Looked up lazily in getExitTimeout and kept once it is non-null.
     */
    private BaseScanner bleScanner;

    public BeaconExitMonitor() {

    }

    public void register() {
        // Must be called for onDidStartService to run and restore saved statuses; the class name
        // serves as the registration key.
        ValteNorSDKService.registerValteNorSDKServiceCallback(this.getClass().getName(), serviceCallback);
    }

    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d("BCExitMonitor", "onDidStartService");

            // load the saved visit statuses, then remove them from storage
            LocalStorageManager localStorageManager = ServiceLocator.getInstance().getLocalStorageManager();

            List<VisitStatus> visitStatuses = localStorageManager.getVisitStatuses("", null);
            // Locks the same map object as updateBeaconPresence, so a restore cannot interleave
            // with an update pass.
            synchronized (activeBeacons) {
                for (VisitStatus retryState : visitStatuses) {
                    // Restored entries land in activeBeacons, so updateBeaconPresence treats them
                    // as already known and does not save them again as first heard.
                    activeBeacons.put(retryState.getKey(), retryState);
                }
            }

            // Storage is cleared right after the restore; from then on only beacons first heard
            // later are written back.
            localStorageManager.deleteAllVisitStatuses();
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onDidFailWithError(BCError error) {

        }

        @Override
        public void onScanStart(String serial, long milliseconds) {

        }

        @Override
        public void onScanStop(String serial, long milliseconds) {

        }

        @Override
        public void onScanResult(String result) {

        }
    };

    // Beacons heard so far, keyed by serial number
    private Map<String, VisitStatus> activeBeacons = new ConcurrentHashMap<>();
    /**
     * Listeners keyed by a caller-supplied id; adding with an id already present replaces the
     * earlier listener.
     */
    private Map<String, StringListCallback> callbacks = new ConcurrentHashMap<>();

    public void addCallback(String id, StringListCallback cb) {
        synchronized (callbacks) {
            callbacks.put(id, cb);
        }
    }

    public void removeCallback(String id) {
        synchronized (callbacks) {
            callbacks.remove(id);
        }
    }

    /**
     * Updates beacon visitor status to account for currently visible beacons.
     */
    public void updateBeaconPresence(List<? extends BCBeacon> allVisibleBeacons) {
        Map<String, BCBeaconInternal> incomingBeacons = new HashMap<>();
        List<String> exitedBeaconKeys = new ArrayList<>();

        // skip beacons without a serial number
        for (BCBeacon b : allVisibleBeacons) {
            if (b.getSerialNumber() != null) {
                // A later beacon with the same serial replaces an earlier one. Every element must
                // be a BCBeaconInternal, or this cast throws ClassCastException.
                incomingBeacons.put(b.getSerialNumber(), (BCBeaconInternal) b);
            }
        }

        Set<String> incomingBeaconKeys = incomingBeacons.keySet();
        synchronized (activeBeacons) {
            // adjust status for current
            // check whether beacons have exited
            Date now = new Date();

            // Backoff acts as a state flag here: 1 means currently heard and 2 means the exit was
            // already reported. A value of 2 stops further counting, so each departure is reported
            // once until the beacon is heard again.
            for (String exitingKey : activeBeacons.keySet()) {
                VisitStatus retryState = activeBeacons.get(exitingKey);
                if (incomingBeaconKeys.contains(exitingKey)) {
                    // this is an active beacon, reset the timeout
                    retryState.setAttempts(0);
                    retryState.setLastAttemptAt(now);
                    retryState.setBackoff(1);
                } else if (retryState.getBackoff() != 2) {
                    // increment tries until we get a callback
                    retryState.setAttempts(retryState.getAttempts() + 1);

                    // if the the exit timeout has expired, trigger a callback
                    if (hasExceededTimeout(retryState, now)) {
                        // With scan state 1 the limit is 20, so attempts must reach 21; the 21st
                        // consecutive update without the beacon reports the exit. Exited entries
                        // stay in the map with backoff 2.
                        exitedBeaconKeys.add(exitingKey);
                        retryState.setBackoff(2);
                        BCLog.Log.d("BCExitMonitor", "exiting beacon " + exitingKey);
                    }
                }
            }

            // add active beacons
            Set<String> activeKeySet = new HashSet<>(activeBeacons.keySet());

            for (String newBeaconKey : incomingBeaconKeys) {
                if (!activeKeySet.contains(newBeaconKey)) {
                    VisitStatus status = new VisitStatus(now, newBeaconKey);
                    activeBeacons.put(newBeaconKey, status);

                    LocalStorageManager localStorageManager = ServiceLocator.getInstance().getLocalStorageManager();
                    // Only first-heard beacons are persisted; later changes to attempts and
                    // backoff stay in memory.
                    localStorageManager.saveVisitStatus(status);
                    BCLog.Log.d("BCExitMonitor", "First heard " + newBeaconKey);
                }
            }

        }

        if (exitedBeaconKeys.size() > 0) {
            BCLog.Log.d("BCExitMonitor", "beacons_exits: " + Arrays.toString(exitedBeaconKeys.toArray(new String[exitedBeaconKeys.size()])));

            // Callbacks run after the activeBeacons lock is released, and each receives the same
            // list instance.
            synchronized (callbacks) {
                for (StringListCallback cb : callbacks.values()) {
                    cb.onResult(exitedBeaconKeys);
                }
            }
        }
    }

    private long getExitTimeout() {
        // number of missed scans after which a beacon counts as exited, by scan state
        long exitInSeconds = 3;

        // While the scanner is unavailable, the lookup repeats on each call and the limit stays 3.
        if (bleScanner == null) {
            bleScanner = ValteNorSDKService.getValteNorBLEScanner();
        }

        if (bleScanner != null) {
            // State 0 and any unlisted value give 40 misses, states 1, 3 and 4 give 20, and state
            // 2 keeps the default of 3.
            switch (bleScanner.getScanState()) {
                case 0:
                    exitInSeconds = 40;
                    break;
                case 1:
                case 3:
                case 4:
                    exitInSeconds = 20;
                    break;
                case 2:
                    break;
                default:
                    exitInSeconds = 40;
                    break;
            }
        }

        return exitInSeconds;
    }

    private boolean hasExceededTimeout(VisitStatus status, Date currentTime) {
        if (status == null) {
            return false;
        }

        // Compares the miss count, not elapsed time; a null status never counts as exited.
        return (status.getAttempts() > getExitTimeout());
    }
}
