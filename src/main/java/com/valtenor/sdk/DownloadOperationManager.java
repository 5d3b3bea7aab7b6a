/*
 * Runs four background work lanes: beacon, site, beacon-region and long-running. Each lane has its
 * own queue, current operation, running flag and processing flag. The public queue methods first
 * look for an equal operation that is still pending, then append. startProcessingQueues starts one
 * low-priority polling thread per lane, and that thread starts the next READY operation only while
 * the lane's processing flag is false. Operations report back through operationCallback, which
 * clears the flag, or through operationHandler, which frees the lane and re-queues the operation
 * as paused on the long lane. A static last-known location is kept alongside under its own
 * read-write lock.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;

import com.valtenor.sdk.BCOperation.BCOperationState;
import com.valtenor.sdk.BCOperation.BCOperationType;

import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The thread handles, the location and its lock are static and shared by every instance, while the
 * queues, flags and current operations belong to each instance.
 */
class DownloadOperationManager {

    private final static String TAG = "BCDownloadOperationManager";

    /**
     * Beacon-lane loop: every 200 ms it polls for the next operation, unless one is still in
     * flight. It ends when the running flag turns false or the thread is interrupted.
     */
    private final Runnable beaconRunnable = new Runnable() {
        @Override
        public void run() {
            BCLog.Log.d(TAG, "started mBeaconThread");
            while (isBeaconThreadRunning() && !Thread.currentThread().isInterrupted()) {
                if (!isBeaconProcessing()) {
                    BCLog.Log.d(TAG, "download-thread-is-running...");
                    // Reached only while beaconProcessing is false, so each tick polls at most one
                    // operation from the queue.
                    processNextBeaconOperation();
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d(TAG, "mBeaconThread interrupted");
                    // Thread.sleep clears the interrupt status when it throws, so the status is
                    // set again before returning and stays visible to anything that checks it
                    // later.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            BCLog.Log.d(TAG, "stopped mBeaconThread");
        }
    };

    /**
     * Same polling pattern and 200 ms tick as the beacon loop, but it drains siteQueue through
     * processNextSiteOperation and reads siteProcessing.
     */
    private final Runnable siteRunnable = new Runnable() {
        @Override
        public void run() {
            BCLog.Log.d(TAG, "started mSiteThread");
            while (isSiteThreadRunning() && !Thread.currentThread().isInterrupted()) {
                if (!isSiteProcessing()) {
                    processNextSiteOperation();
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d(TAG, "mSiteThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            BCLog.Log.d(TAG, "stopped mSiteThread");
        }
    };

    /**
     * Same polling pattern and 200 ms tick, draining beaconRegionQueue and gated by
     * beaconRegionProcessing.
     */
    private final Runnable beaconRegionRunnable = new Runnable() {
        @Override
        public void run() {
            BCLog.Log.d(TAG, "started mBeaconRegionThread");
            while (isBeaconRegionThreadRunning() && !Thread.currentThread().isInterrupted()) {
                if (!isBeaconRegionProcessing()) {
                    processNextBeaconRegionOperation();
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d(TAG, "mBeaconRegionThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            BCLog.Log.d(TAG, "stopped mBeaconRegionThread");
        }
    };

    /**
     * Long lane: it polls every 1000 ms instead of 200 ms. It serves operations added through
     * addLongOperation and those moved over by operationHandler.
     */
    private final Runnable longOperationRunnable = new Runnable() {
        @Override
        public void run() {
            BCLog.Log.d(TAG, "started mLongOperaionThread");
            while (isLongOperationThreadRunning() && !Thread.currentThread().isInterrupted()) {
                if (!isLongOperationProcessing()) {
                    BCLog.Log.d(TAG, "long-operation-thread-is-running...");
                    processNextLongOperation();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    BCLog.Log.d(TAG, "mLongOperaionThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            BCLog.Log.d(TAG, "stopped mLongOperaionThread");
        }
    };

	// ===========================================================
	// Fields
	// ===========================================================

    private static final ReentrantReadWriteLock locationLock = new ReentrantReadWriteLock();

    /**
     * Read lock for lastLocation: any number of readers may hold it at once.
     */
    private static final Lock locationReadLock = locationLock.readLock();

    /**
     * Write lock for lastLocation: a writer shuts out readers and other writers while it stores
     * the new value.
     */
    private static final Lock locationWriteLock = locationLock.writeLock();

	/**
	 * One FIFO queue per lane. ConcurrentLinkedQueue lets callers on any thread add work while the
	 * lane thread polls and the duplicate checks iterate.
	 */
	private Queue<BCOperation> beaconQueue;
	private Queue<BCOperation> siteQueue;
	private Queue<BCOperation> beaconRegionQueue;
	private Queue<BCOperation> longOperationQueue;

	/**
	 * The operation most recently polled on each lane. It stays set after it finishes or is
	 * cancelled, so the duplicate checks and clearQueues still inspect it.
	 */
	private volatile BCOperation beaconOperation;
	private volatile BCOperation siteOperation;
	private volatile BCOperation beaconRegionOperation;
	private volatile BCOperation longOperation;

	/**
	 * A lane loop keeps running while its flag is true. startProcessingQueues sets it before the
	 * thread starts, and stopProcessingQueues sets it false to end the loop.
	 */
	private volatile Boolean beaconThreadRunning;
	private volatile Boolean siteThreadRunning;
	private volatile Boolean beaconRegionThreadRunning;
	private volatile Boolean longOperationThreadRunning;

	/**
	 * True from the moment a lane starts an operation until that operation is finished or handed
	 * off. While it is set, the lane thread skips polling.
	 */
	private volatile Boolean beaconProcessing;
	private volatile Boolean siteProcessing;
	private volatile Boolean beaconRegionProcessing;
	private volatile Boolean longOperationProcessing;

    /**
     * Static handles: a non-null handle stops startProcessingQueues from creating a second thread
     * for that lane, and stopProcessingQueues clears it.
     */
    private static Thread beaconThread;
    private static Thread siteThread;
    private static Thread beaconRegionThread;
    private static Thread longOperationThread;

    /**
     * Read and written only through the lock-guarded static accessors below.
     */
    private static Location lastLocation;

    // ===========================================================
	// Getters / Setters
	// ===========================================================

	private boolean isBeaconThreadRunning() {
		// Synchronizes on the Boolean object the field holds. A null field would throw
		// NullPointerException, so the constructor stores false in every flag before any accessor
		// runs.
		synchronized (beaconThreadRunning) {
			return beaconThreadRunning;
		}
	}

	private void setBeaconThreadRunning(final boolean newValue) {
		synchronized (beaconThreadRunning) {
			beaconThreadRunning = newValue;
		}
	}

	private boolean isSiteThreadRunning() {
		synchronized (siteThreadRunning) {
			return siteThreadRunning;
		}
	}

	private void setSiteThreadRunning(final boolean newValue) {
		synchronized (siteThreadRunning) {
			siteThreadRunning = newValue;
		}
	}

	private boolean isBeaconRegionThreadRunning() {
		synchronized (beaconRegionThreadRunning) {
			return beaconRegionThreadRunning;
		}
	}

	private void setBeaconRegionThreadRunning(final boolean newValue) {
		synchronized (beaconRegionThreadRunning) {
			beaconRegionThreadRunning = newValue;
		}
	}

    private boolean isLongOperationThreadRunning() {
        synchronized (longOperationThreadRunning) {
            return longOperationThreadRunning;
        }
    }

    private void setLongOperationThreadRunning(final boolean newValue) {
        synchronized (longOperationThreadRunning) {
            longOperationThreadRunning = newValue;
        }
    }

	private boolean isBeaconProcessing() {
		synchronized (beaconProcessing) {
			return beaconProcessing;
		}
	}

	/**
	 * Public so that code outside this class can clear or set the beacon lane's gate. The lane
	 * loop reads it through isBeaconProcessing.
	 */
	public void setBeaconProcessing(final boolean isProcessing) {
		synchronized (beaconProcessing) {
			beaconProcessing = isProcessing;
		}
	}

	/**
	 * A paused operation is one that operationHandler moved to the long lane, so its flag lives
	 * there. Example: a paused beacon operation finishing with false clears
	 * longOperationProcessing and leaves beaconProcessing as it was.
	 */
	public void markBeaconOperationProcessing(final BCOperation beaconCacheOperation, final boolean isProcessing) {
        if (beaconCacheOperation.getPaused()) {
            setLongOperationProcessing(isProcessing);
        } else {
            setBeaconProcessing(isProcessing);
        }
	}

	private boolean isSiteProcessing() {
		synchronized (siteProcessing) {
			return siteProcessing;
		}
	}

	public void setSiteProcessing(final boolean isProcessing) {
		synchronized (siteProcessing) {
			siteProcessing = isProcessing;
		}
	}

	/**
	 * Same rule for the site lane: paused operations update the long lane's flag, all others
	 * update siteProcessing.
	 */
	public void markSiteOperationProcessing(final BCOperation siteCacheOperation, final boolean isProcessing) {
        if (siteCacheOperation.getPaused()) {
            setLongOperationProcessing(isProcessing);
        } else {
            setSiteProcessing(isProcessing);
        }
	}

	private boolean isBeaconRegionProcessing() {
		synchronized (beaconRegionProcessing) {
			return beaconRegionProcessing;
		}
	}

	public void setBeaconRegionProcessing(final boolean isProcessing) {
		synchronized (beaconRegionProcessing) {
			beaconRegionProcessing = isProcessing;
		}
	}

	/**
	 * Same rule for the beacon-region lane: paused operations update longOperationProcessing, all
	 * others update beaconRegionProcessing.
	 */
	public void markBeaconRegionOperationProcessing(final BCOperation beaconRegionOperation, final boolean isProcessing) {
        if (beaconRegionOperation.getPaused()) {
            setLongOperationProcessing(isProcessing);
        } else {
            setBeaconRegionProcessing(isProcessing);
        }
	}

    private boolean isLongOperationProcessing() {
        synchronized (longOperationProcessing) {
            return longOperationProcessing;
        }
    }

    /**
     * Cleared by finishProcessingOperation for paused operations and by stopProcessingQueues; set
     * by processNextLongOperation just before it delivers.
     */
    public void setLongOperationProcessing(boolean isProcessing) {
        synchronized (longOperationProcessing) {
            longOperationProcessing = isProcessing;
        }
    }

    /**
     * Returns the shared reference under the read lock. It is null until setLastLocation has
     * stored a value.
     */
    public static Location getLastLocation() {
        locationReadLock.lock();
        try {
            return lastLocation;
        } finally {
            locationReadLock.unlock();
        }
    }

    /**
     * Replaces the shared reference under the write lock. A null argument is stored as given.
     */
    public static void setLastLocation(Location location) {
        locationWriteLock.lock();
        try {
            lastLocation = location;
        } finally {
            locationWriteLock.unlock();
        }
    }

    /**
     * Locks on the current operation object itself, which is why the constructor fills this field
     * with a NoOpOperation instead of leaving it null.
     */
    private BCOperation getBeaconOperation() {
		synchronized (beaconOperation) {
			return beaconOperation;
		}
	}

	/**
	 * Called only with a non-null operation just polled from the queue, so the field never becomes
	 * null after construction.
	 */
	private void setBeaconOperation(final BCOperation newOperation) {
		synchronized (beaconOperation) {
			beaconOperation = newOperation;
		}
	}

	private BCOperation getSiteOperation() {
		synchronized (siteOperation) {
			return siteOperation;
		}
	}

	private void setSiteOperation(final BCOperation newOperation) {
		synchronized (siteOperation) {
			siteOperation = newOperation;
		}
	}

	private BCOperation getBeaconRegionOperation() {
		synchronized (beaconRegionOperation) {
			return beaconRegionOperation;
		}
	}

	private void setBeaconRegionOperation(final BCOperation newOperation) {
		synchronized (beaconRegionOperation) {
			beaconRegionOperation = newOperation;
		}
	}

    /**
     * Same pattern for the long lane's current operation, which also starts as a NoOpOperation.
     */
    private BCOperation getLongOperation() {
        synchronized (longOperation) {
            return longOperation;
        }
    }

    private void setLongOperation(final BCOperation newOperation) {
        synchronized (longOperation) {
            longOperation = newOperation;
        }
    }

    // ===========================================================
	// Constructors
	// ===========================================================
    public static double getDefaultRegionRadius() {
        // Fixed value: 1.25 × 100.0 = 125.0. No state is read.
        return 1.25d * 100.0;
    }

	/**
	 * Fills every field that an accessor synchronizes on before any accessor can run. The current
	 * operations start as NoOpOperation, so duplicate checks and clearQueues always have an
	 * object. All flags start false, so no work runs until startProcessingQueues.
	 */
	public DownloadOperationManager() {
		beaconOperation = new NoOpOperation();
		siteOperation = new NoOpOperation();
		beaconRegionOperation = new NoOpOperation();
		longOperation = new NoOpOperation();

		beaconQueue = new ConcurrentLinkedQueue<BCOperation>();
		siteQueue = new ConcurrentLinkedQueue<BCOperation>();
		beaconRegionQueue = new ConcurrentLinkedQueue<BCOperation>();
		longOperationQueue = new ConcurrentLinkedQueue<BCOperation>();

		beaconThreadRunning = false;
		siteThreadRunning = false;
		beaconRegionThreadRunning = false;
		longOperationThreadRunning = false;

		beaconProcessing = false;
		siteProcessing = false;
		beaconRegionProcessing = false;
		longOperationProcessing = false;
	}

	/**
	 * Each lane's running flag is set true before its thread starts; otherwise the new loop could
	 * read false on its first check and exit at once. A second call while the lanes run changes
	 * nothing, because both guards fail.
	 */
	public void startProcessingQueues() {
		BCLog.Log.d(TAG, "startProcessingOperationQueues");
		if (!isBeaconThreadRunning()) {
			setBeaconThreadRunning(true);
            if (beaconThread == null) {
                beaconThread = new Thread(beaconRunnable, "DownloadOperationManagerBeaconThread");
                beaconThread.setPriority(Thread.MIN_PRIORITY);
                beaconThread.start();
            }
		}
		if (!isSiteThreadRunning()) {
			setSiteThreadRunning(true);
            if (siteThread == null) {
                siteThread = new Thread(siteRunnable, "DownloadOperationManagerSiteThread");
                siteThread.setPriority(Thread.MIN_PRIORITY);
                siteThread.start();
            }
		}
		if (!isBeaconRegionThreadRunning()) {
			setBeaconRegionThreadRunning(true);
            if (beaconRegionThread == null) {
                beaconRegionThread = new Thread(beaconRegionRunnable, "DownloadOperationManagerBeaconRegionThread");
                beaconRegionThread.setPriority(Thread.MIN_PRIORITY);
                beaconRegionThread.start();
            }
		}
        if (!isLongOperationThreadRunning()) {
            setLongOperationThreadRunning(true);
            if (longOperationThread == null) {
                longOperationThread = new Thread(longOperationRunnable, "DownloadOperationManagerLongOperationThread");
                longOperationThread.setPriority(Thread.MIN_PRIORITY);
                longOperationThread.start();
            }
        }
	}

	/**
	 * The running flag is cleared first so the loop condition fails, then interrupt() cuts the
	 * sleep short, and the handle is dropped so a later start makes a fresh thread. The processing
	 * flag is reset, so a restarted lane polls again even if its last operation never reported
	 * back.
	 */
	public void stopProcessingQueues() {
		BCLog.Log.d(TAG, "stopProcessingOperationQueues");
		if (isBeaconThreadRunning()) {
			setBeaconThreadRunning(false);
            if (beaconThread != null) {
                beaconThread.interrupt();
                beaconThread = null;
            }
			setBeaconProcessing(false);
		}
		if (isSiteThreadRunning()) {
			setSiteThreadRunning(false);
            if (siteThread != null) {
                siteThread.interrupt();
                siteThread = null;
            }
			setSiteProcessing(false);
		}
		if (isBeaconRegionThreadRunning()) {
			setBeaconRegionThreadRunning(false);
            if (beaconRegionThread != null) {
                beaconRegionThread.interrupt();
                beaconRegionThread = null;
            }
			setBeaconRegionProcessing(false);
		}
        if (isLongOperationThreadRunning()) {
            setLongOperationThreadRunning(false);
            if (longOperationThread != null) {
                longOperationThread.interrupt();
                longOperationThread = null;
            }
            setLongOperationProcessing(false);
        }
		// Pending operations are not dropped silently. Each queued and current operation gets
		// cancel() before the queues are emptied.
		clearQueues();
	}

	// ===========================================================
	// Operation queue helpers
	// ===========================================================
	public void queueBeaconAccessSummaries(final Date updatedSince) {
		// Adds a beacons-for-app operation only when shouldQueueAllBeaconsForApp finds no
		// unfinished, uncancelled all-beacons operation in the beacon queue, the long queue or the
		// current beacon slot.
		if (!isQueueingEnabled()) return;
		if (shouldQueueAllBeaconsForApp())
			addBeaconOperation(BeaconCacheOperation.beaconsForAppSince(updatedSince));
	}

	/**
	 * Uses a broader check: an unfinished all-access-summaries or all-beacons operation in any of
	 * those places blocks the new one. Exceptions thrown while building or adding it are logged
	 * and swallowed.
	 */
	public void queueAllBeaconAccessSummariesForApp() {
		if (!isQueueingEnabled()) return;
		if (shouldQueueAllBeaconAccessSummaries()) {
			try {
				addBeaconOperation(BeaconCacheOperation.allAccessSummariesForApp());
                BCLog.Log.d(TAG, "add operation cacheAllBeaconAccessSummariesForApp");
			} catch (Exception e) {
                BCLog.Log.d(TAG, e.toString());
            }
		} else {
            BCLog.Log.d(TAG, "skip operation cacheAllBeaconAccessSummariesForApp");
        }
	}

	/**
	 * Ids that TextUtils2.isBlank flags throw. Otherwise the operation is added unless an
	 * unfinished access-summaries-in-site or beacons-in-site operation with an equal site id is
	 * pending.
	 */
	public void queueBeaconsInSite(final String siteId) throws Exception {
		if (!isQueueingEnabled()) return;
		if (TextUtils2.isBlank(siteId))
			throw new Exception("site id is null");
		if (isBeaconAccessSummariesInSiteQueued(siteId)) {
            addBeaconOperation(BeaconCacheOperation.accessSummariesInSite(siteId));
        }
	}

	/**
	 * Only null is rejected here. Duplicates are judged only against unfinished beacons-in-site
	 * operations whose site id equals this one.
	 */
	public void queueBeaconsInSiteSince(final String siteId, final Date updatedSince) throws Exception {
		if (!isQueueingEnabled()) return;
		if (siteId == null) {
			throw new Exception("Expected String is null");
		}
		if (isBeaconsInSiteQueued(siteId)) {
            addBeaconOperation(BeaconCacheOperation.beaconsInSite(siteId, updatedSince));
        }
	}

	/**
	 * Skips the add when an unfinished lookup for the same address is queued on the beacon or long
	 * lane or is current. The match uses String.equals, so addresses that differ only in case
	 * count as different.
	 */
	public void queueNearbyBeaconByBluetoothAddress(final String bluetoothAddress) throws Exception {
		if (!isQueueingEnabled()) return;
        if (bluetoothAddress == null) {
            throw new Exception("Expected String is null");
        }
		if (isNearbyBluetoothQueued(bluetoothAddress)) {
            addBeaconOperation(BeaconCacheOperation.nearbyBeaconByBluetoothAddress(bluetoothAddress));
        }
	}

	/**
	 * Null keys throw. An equal key on an unfinished, uncancelled iBeacon-key operation that is
	 * queued or current prevents a second one.
	 */
	public void queueNearbyBeaconByIBeaconKey(final String key) throws Exception {
		if (!isQueueingEnabled()) return;
		if (key == null) {
			throw new Exception("Expected String is null");
		}
		if (isIBeaconKeyQueued(key)) {
            addBeaconOperation(BeaconCacheOperation.nearbyBeaconByIbeaconKey(key));
        }
	}

    /**
     * The id must be exactly 32 characters long; for example, a 31-character string throws.
     * Duplicates are looked for in beaconQueue and the current beacon operation.
     */
    public void queueNearbyBeaconByEddystoneUid(final String uid) throws Exception {
        if (!isQueueingEnabled()) return;
        if (TextUtils2.isBlank(uid) || uid.length() != 32) {
            throw new Exception("Eddystone UID is null or length is not 32.");
        }
        if (isEddystoneUidQueued(uid)) {
            addBeaconOperation(BeaconCacheOperation.nearbyBeaconByEddystoneUid(uid));
        }
    }

	/**
	 * Goes to the site lane, and only when no unfinished all-sites operation is in the site queue,
	 * the long queue or the current site slot.
	 */
	public void queueAllSitesSince(final Date updatedSince) {
		if (!isQueueingEnabled()) return;
		if (shouldQueueAllSites())
            addSiteOperation(BeaconCacheOperation.sitesForAppSince(updatedSince));
	}

	/**
	 * There is no duplicate check, so every non-null location adds a new site operation.
	 */
	public void queueSitesNearLocation(final Location location) throws Exception {
		if (!isQueueingEnabled()) return;
		if (location == null) {
			throw new Exception("Expected Location is null");
		}
		addSiteOperation(BeaconCacheOperation.sitesNearLocation(location));
	}

	/**
	 * Goes to the beacon-region lane with no duplicate check. A failure while building the
	 * operation is logged as an error and not rethrown.
	 */
	public void queueBeaconRegionOperation(final String identifier) {
		if (!isQueueingEnabled()) return;
		try {
			addBeaconRegionOperation(BeaconCacheOperation.beaconRegionsForApp(identifier));
		} catch (Exception e) {
			BCLog.Log.e(TAG, e.toString());
		}
	}

	/**
	 * Duplicates are looked for only in siteQueue and the current site operation, matching on type
	 * and object id.
	 */
	public void queueSiteWithId(final String siteId) throws Exception {
		if (!isQueueingEnabled()) return;
		if (siteId == null) {
			throw new Exception("Expected String is null");
		}
		if (isSiteWithIdQueued(siteId)) {
            addSiteOperation(GetObjectsOperation.createSiteOperation(siteId));
        }
	}

	// ===========================================================
	// Private helpers
	// ===========================================================
	private boolean isBeaconsInSiteQueued(final String siteId) {
		// Returns true when queueing may go ahead, that is, when every queued beacon and long
		// operation and the current beacon operation passed the test. One matching pending
		// operation makes it false. So does disabled API use, because isOperationAllowed then
		// fails on the first item checked, even with empty queues.
		for (final BCOperation o : beaconQueue)
			if (!isBeaconsInSiteOperation(o, siteId))
				return false;
		for (final BCOperation o : longOperationQueue)
			if (!isBeaconsInSiteOperation(o, siteId))
				return false;
		return isBeaconsInSiteOperation(getBeaconOperation(), siteId);
	}

	/**
	 * True means no conflict. A null operation or disabled API use gives false. If getSiteId
	 * returns null, the equals call throws; that is logged, and the operation counts as no
	 * conflict.
	 */
	private boolean isBeaconsInSiteOperation(final BCOperation operation, final String siteId) {
		if (!isOperationAllowed(operation))
			return false;
		if (operation instanceof BeaconCacheOperation) {
			final BeaconCacheOperation beaconCacheOperation = (BeaconCacheOperation) operation;
			try {
				if (beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID &&
						beaconCacheOperation.getSiteId().equals(siteId) &&
						!beaconCacheOperation.isFinished() &&
						!beaconCacheOperation.isCancelled())
					return false;
			} catch (final Exception e) {
                BCLog.Log.e(TAG, e.toString());
			}
		}
		return true;
	}

	/**
	 * Stops at the first blocking operation and logs which place blocked it. With both queues
	 * empty, the result depends only on the current beacon operation.
	 */
	private boolean shouldQueueAllBeaconAccessSummaries() {
		for (final BCOperation o : beaconQueue)
			if (!isAllBeaconAccessSummariesOperation(o)) {
                BCLog.Log.d(TAG, "shouldAddOperationForAllBeaconAccessSummariesForApp1 false");
                return false;
            }
		for (final BCOperation o : longOperationQueue)
			if (!isAllBeaconAccessSummariesOperation(o)) {
                BCLog.Log.d(TAG, "shouldAddOperationForAllBeaconAccessSummariesForApp3 false");
                return false;
            }
		return isAllBeaconAccessSummariesOperation(getBeaconOperation());
	}

	/**
	 * Blocks on either the all-access-summaries type or the all-beacons type, so a pending full
	 * beacon download also prevents a separate summaries download. Exceptions are ignored and
	 * count as no conflict.
	 */
	private boolean isAllBeaconAccessSummariesOperation(final BCOperation operation) {
		if (!isOperationAllowed(operation))
			return false;
        if (operation instanceof BeaconCacheOperation) {
			final BeaconCacheOperation beaconCacheOperation = (BeaconCacheOperation) operation;
			try {
				if ((beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP ||
						beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) &&
						!beaconCacheOperation.isFinished() &&
						!beaconCacheOperation.isCancelled()) {
                    BCLog.Log.d(TAG, "shouldAddOperationForAllBeaconAccessSummariesForApp2 false");
                    return false;
                }
			} catch (final Exception e) {
			}
		}
		return true;
	}

	/**
	 * Checks the beacon queue, then the long queue, then the current beacon operation, and returns
	 * false at the first conflict.
	 */
	private boolean shouldQueueAllBeaconsForApp() {
		for (final BCOperation o : beaconQueue)
			if (!isAllBeaconsForAppOperation(o))
				return false;
		for (final BCOperation o : longOperationQueue)
			if (!isAllBeaconsForAppOperation(o))
				return false;
		return isAllBeaconsForAppOperation(getBeaconOperation());
	}

	/**
	 * Only the all-beacons type blocks here; an all-access-summaries operation does not prevent a
	 * beacons-for-app download.
	 */
	private boolean isAllBeaconsForAppOperation(final BCOperation operation) {
		if (!isOperationAllowed(operation))
			return false;
        if (operation instanceof BeaconCacheOperation) {
			final BeaconCacheOperation beaconCacheOperation = (BeaconCacheOperation) operation;
			try {
				if (beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP &&
						!beaconCacheOperation.isFinished() &&
						!beaconCacheOperation.isCancelled()) {
                    return false;
                }
			} catch (final Exception e) {
                BCLog.Log.e(TAG, e.toString());
			}
		}
		return true;
	}

	/**
	 * Same walk as the other checks: beacon queue, long queue, then the current beacon operation.
	 */
	private boolean isBeaconAccessSummariesInSiteQueued(final String siteId) {
		for (final BCOperation o : beaconQueue)
			if (!isBeaconAccessSummariesInSiteOperation(o, siteId))
				return false;
		for (final BCOperation o : longOperationQueue)
			if (!isBeaconAccessSummariesInSiteOperation(o, siteId))
				return false;
		return isBeaconAccessSummariesInSiteOperation(getBeaconOperation(), siteId);
	}

	/**
	 * A blank siteId makes every BeaconCacheOperation count as a conflict, so nothing would be
	 * queued. The comparison calls equals on siteId, so a null id on the operation simply fails to
	 * match.
	 */
	private boolean isBeaconAccessSummariesInSiteOperation(final BCOperation operation, final String siteId) {
		if (!isOperationAllowed(operation))
			return false;
		if (operation instanceof BeaconCacheOperation) {
			final BeaconCacheOperation beaconCacheOperation = (BeaconCacheOperation) operation;
			if (TextUtils2.isBlank(siteId))
				return false;
			try {
				if ((beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID || beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) &&
						siteId.equals(beaconCacheOperation.getSiteId()) &&
						!beaconCacheOperation.isFinished() &&
						!beaconCacheOperation.isCancelled())
					return false;
			} catch (final Exception e) {
                BCLog.Log.d(TAG, e.toString());
			}
		}
		return true;
	}

	/**
	 * Walks the beacon queue, the long queue and the current beacon operation, and returns false
	 * as soon as one holds a pending lookup for the same address.
	 */
	private boolean isNearbyBluetoothQueued(final String bluetoothAddress) {
		for (final BCOperation o : beaconQueue)
			if (!isBluetoothAddressOperation(o, bluetoothAddress))
				return false;
		for (final BCOperation o : longOperationQueue)
			if (!isBluetoothAddressOperation(o, bluetoothAddress))
				return false;
		return isBluetoothAddressOperation(getBeaconOperation(), bluetoothAddress);
	}

	/**
	 * A null address stored on the operation makes equals throw; that is logged, and the operation
	 * counts as no conflict.
	 */
	private boolean isBluetoothAddressOperation(final BCOperation operation, final String operationBluetoothAddress) {
		if (!isOperationAllowed(operation))
			return false;
        if (operation instanceof BeaconCacheOperation) {
			final BeaconCacheOperation beaconCacheOperation = (BeaconCacheOperation) operation;
			try {
				if (beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS &&
						beaconCacheOperation.getBluetoothAddress().equals(operationBluetoothAddress) &&
						!beaconCacheOperation.isFinished() &&
						!beaconCacheOperation.isCancelled())
					return false;
			} catch (final Exception e) {
                BCLog.Log.e(TAG, e.toString());
			}
		}
		return true;
	}

	private boolean isIBeaconKeyQueued(final String key) {
		for (final BCOperation o : beaconQueue)
			if (!isIBeaconKeyOperation(o, key))
				return false;
		for (final BCOperation o : longOperationQueue)
			if (!isIBeaconKeyOperation(o, key))
				return false;
		return isIBeaconKeyOperation(getBeaconOperation(), key);
	}

	/**
	 * Conflict only when the type is the iBeacon-key lookup, the keys are equal, and the operation
	 * is neither finished nor cancelled.
	 */
	private boolean isIBeaconKeyOperation(final BCOperation operation, final String key) {
		if (!isOperationAllowed(operation))
			return false;
        if (operation instanceof BeaconCacheOperation) {
			final BeaconCacheOperation beaconCacheOperation = (BeaconCacheOperation) operation;
			try {
				if (beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY &&
						beaconCacheOperation.getIbeaconKey().equals(key) &&
						!beaconCacheOperation.isFinished() &&
						!beaconCacheOperation.isCancelled())
					return false;
			} catch (final Exception e) {
                BCLog.Log.e(TAG, e.toString());
			}
		}
		return true;
	}

    private boolean isEddystoneUidQueued(final String uid) {
        for (final BCOperation o : beaconQueue)
            if (!isEddystoneUidOperation(o, uid))
                return false;
        return isEddystoneUidOperation(getBeaconOperation(), uid);
    }

    /**
     * The null check on getEddystoneUid keeps an operation without a uid from throwing during the
     * comparison; it just fails to match.
     */
    private boolean isEddystoneUidOperation(final BCOperation operation, final String uid) {
        if (!isOperationAllowed(operation))
            return false;
        if (operation instanceof BeaconCacheOperation) {
            final BeaconCacheOperation beaconCacheOperation = (BeaconCacheOperation) operation;
            try {
                if (beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID &&
                        beaconCacheOperation.getEddystoneUid() != null && beaconCacheOperation.getEddystoneUid().equals(uid) &&
                        !beaconCacheOperation.isFinished() &&
                        !beaconCacheOperation.isCancelled())
                    return false;
            } catch (final Exception e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
        return true;
    }

	/**
	 * Site-lane version of the walk: site queue, long queue, then the current site operation.
	 */
	private boolean shouldQueueAllSites() {
		for (final BCOperation o : siteQueue)
			if (!isAllSitesForAppOperation(o))
				return false;
		for (final BCOperation o : longOperationQueue)
			if (!isAllSitesForAppOperation(o))
				return false;
		return isAllSitesForAppOperation(getSiteOperation());
	}

	/**
	 * Only a BeaconCacheOperation of the all-sites type can block; other operation classes never
	 * conflict here.
	 */
	private boolean isAllSitesForAppOperation(final BCOperation operation) {
		if (!isOperationAllowed(operation))
			return false;
		if (operation instanceof BeaconCacheOperation) {
			final BeaconCacheOperation beaconCacheOperation = (BeaconCacheOperation) operation;
			if (beaconCacheOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP &&
					!beaconCacheOperation.isFinished() &&
					!beaconCacheOperation.isCancelled())
				return false;
		}
		return true;
	}

	/**
	 * Looks only at siteQueue and the current site operation.
	 */
	private boolean isSiteWithIdQueued(final String siteId) {
		for (final BCOperation o : siteQueue)
			if (!isSiteWithIdOperation(o, siteId))
				return false;
		return isSiteWithIdOperation(getSiteOperation(), siteId);
	}

	/**
	 * Matches a GetObjectsOperation of the site-by-id type whose object id equals siteId and that
	 * is neither finished nor cancelled.
	 */
	private boolean isSiteWithIdOperation(final BCOperation operation, final String siteId) {
		if (!isOperationAllowed(operation))
			return false;
		if (operation instanceof GetObjectsOperation) {
			final GetObjectsOperation objectsOperation = (GetObjectsOperation) operation;
			if (objectsOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID &&
					objectsOperation.getObjectId().equals(siteId) &&
					!objectsOperation.isFinished() &&
					!objectsOperation.isCancelled())
				return false;
		}
		return true;
	}

	/**
	 * Shared gate for every duplicate check: false when the SDK configuration turns API use off or
	 * the operation is null.
	 */
	private boolean isOperationAllowed(final BCOperation operation) {
		return ServiceLocator.getInstance().getSdkConfiguration().isUseApi() && operation != null;
	}

	/**
	 * Stricter gate used just before starting: it also needs a verified app token and a connected
	 * network. When it fails, the lane cancels the operation instead of starting it.
	 */
	private boolean isOperationExecutable(final BCOperation operation) {
		return ServiceLocator.getInstance().getSdkConfiguration().isUseApi() &&
				ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED &&
				ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext()) &&
				operation != null;
	}

	/**
	 * Queued operations run cancel() before each clear, then the four current operations run it
	 * as well.
	 */
	private void clearQueues() {
		// Cancelling while iterating is allowed, because ConcurrentLinkedQueue iterators do not
		// fail when the queue changes.
		for (final BCOperation o : beaconQueue)
			o.cancel();
		beaconQueue.clear();

		for (final BCOperation o : siteQueue)
			o.cancel();
		siteQueue.clear();

		for (final BCOperation o : beaconRegionQueue)
			o.cancel();
		beaconRegionQueue.clear();

        for (final BCOperation o : longOperationQueue)
            o.cancel();
        longOperationQueue.clear();

		// The current operations may already have finished; cancel() is still called on each of
		// them.
		if (getBeaconOperation() != null) {
			getBeaconOperation().cancel();
		}
		if (getSiteOperation() != null) {
			getSiteOperation().cancel();
		}
		if (getBeaconRegionOperation() != null) {
			getBeaconRegionOperation().cancel();
		}
        if (getLongOperation() != null) {
            getLongOperation().cancel();
        }
	}

	private boolean isQueueingEnabled() {
		return true;
	}

	private void addBeaconOperation(final BCOperation beaconCacheOperation) {
		beaconQueue.add(beaconCacheOperation);
	}

	private void addSiteOperation(final BCOperation operation) {
		siteQueue.add(operation);
	}

	private void addBeaconRegionOperation(final BCOperation operation) {
		beaconRegionQueue.add(operation);
	}

    /**
     * Public entry that places work straight on the long lane, with no duplicate check.
     */
    public void addLongOperation(final BCOperation operation) {
        longOperationQueue.add(operation);
    }

	// ===========================================================
	// Runnable methods
	// ===========================================================
    private final OperationListener operationCallback = new OperationListener() {

        // Only two operation types push their result into a cache, and only when the bundle holds
        // the expected parcelable. finishProcessingOperation runs in every case, so the lane's
        // flag is always cleared.
        @Override
        public void onOperationComplete(final BCOperation operation, final Bundle resultBundle) {
            BCLog.Log.d(TAG, "OPERATION SUCCEEDED for " + operation.getType());
            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                // A single beacon is wrapped in a one-element list, so the beacon cache receives
                // it the same way it receives a sync result.
                BCBeaconInternal beacon = resultBundle.getParcelable("ValteNorSDK_BEACON");
                if (beacon != null) {
                    BeaconCache beaconCacheManager = ServiceLocator.getInstance().getBeaconCache();
                    BeaconSyncState result = new BeaconSyncState();
                    result.setRetryCount(200);
                    result.setBeacons(Arrays.asList(beacon));
                    beaconCacheManager.handleSyncResult(result);
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                BCSiteInternal site = resultBundle.getParcelable("ValteNorSDK_SITE");
                if (site != null) {
                    SiteCacheManager sitesCacheManager = ServiceLocator.getInstance().getSiteCacheManager();
                    BCSiteSyncResult result = new BCSiteSyncResult();
                    // The one site is passed on as a sync result marked with HTTP status 200.
                    result.setHttpStatusCode(200);
                    result.setSites(Arrays.asList(site));
                    sitesCacheManager.onSyncResult(result);
                }
            }
            finishProcessingOperation(operation);
        }

        @Override
        public void onOperationProgress(final BCOperation operation, final Bundle resultBundle) {

        }

        // A failure is only logged. The operation is still finished, so its lane can move on, and
        // it is not queued again here.
        @Override
        public void onOperationFailed(final BCOperation operation, final BCError error) {
            BCLog.Log.d(TAG, "OPERATION FAILED for " + operation.getType() + " with error " + error.toString() + ".");
            finishProcessingOperation(operation);
        }
    };

    /**
     * Handed to operations started on the beacon, site and region lanes; the long lane passes null
     * in its place.
     */
    private OperationHandler operationHandler = new OperationHandler() {

        @Override
        public int getOperationCode(BCOperationType type) {
            return 0;
        }

        @Override
        public Bundle buildOperationBundle(int operationCode, BCOperationType type) {
            return null;
        }

        // Moves the operation over to the long operation queue and frees its original queue.
        @Override
        public void handleOperation(BCOperation operation) {
            // Clearing the original lane's flag lets that lane start its next operation on the
            // following tick. Resetting to READY is needed because processNextLongOperation only
            // starts READY operations. setPaused(true) makes the later finish clear
            // longOperationProcessing instead.
            if (operation.isBeaconCacheOperation()) {
                setBeaconProcessing(false);
            } else if (operation.isSiteOperation()) {
                setSiteProcessing(false);
            } else if (operation.isBeaconRegionOperation()) {
                setBeaconRegionProcessing(false);
            }
            operation.setPaused(true);
            operation.setState(BCOperationState.BC_OPERATION_READY_STATE);
            addLongOperation(operation);
        }
    };

	private void processNextBeaconOperation() {
		// Takes the head of the queue, or does nothing when it is empty. An operation polled in
		// any state other than READY becomes current but is neither started nor cancelled, and it
		// is gone from the queue.
		final BCOperation nextOperation = beaconQueue.poll();
        if (nextOperation != null) {
			 BCLog.Log.d(TAG, "access_summaries_op_check: total ops:" + beaconQueue.size() + ",current op:" + nextOperation.getType());
			// Becomes current before any check, so the duplicate checks see it whether it runs or
			// is cancelled.
			setBeaconOperation(nextOperation);
			if (getBeaconOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
				// When the operation can't run now (API off, token unverified, no network) or
				// declines to start, it is given cancel() instead of start(). The processing flag
				// stays false, so the next poll happens on the next tick.
				if (!isOperationExecutable(getBeaconOperation()) || !getBeaconOperation().shouldStart()) {
					getBeaconOperation().cancel();
				} else {
					BCLog.Log.d(TAG, "processNextBeaconOperationInQueue " + beaconQueue.size());
					// The flag is set before delivery, so if the operation reports back
					// synchronously, the callback's clear comes after this set and the lane is not
					// left blocked.
					setBeaconProcessing(true);
					getBeaconOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
					// Given both the handler, through which it can move itself to the long lane,
					// and the listener, whose completion and failure paths call
					// finishProcessingOperation.
					getBeaconOperation().deliverResult(operationHandler, operationCallback);
				}
			}
		}
	}

	/**
	 * Same steps as the beacon lane, applied to siteQueue, the current site operation and
	 * siteProcessing.
	 */
	private void processNextSiteOperation() {
		final BCOperation nextOperation = siteQueue.poll();
		if (nextOperation != null) {
			setSiteOperation(nextOperation);
			if (getSiteOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
				if (!isOperationExecutable(getSiteOperation()) || !getSiteOperation().shouldStart()) {
					getSiteOperation().cancel();
				} else {
					BCLog.Log.d(TAG, "processNextSiteOperationInQueue " + siteQueue.size());
					setSiteProcessing(true);
					getSiteOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
					getSiteOperation().deliverResult(operationHandler, operationCallback);
				}
			}
		}
	}

	/**
	 * Same steps as the beacon lane, applied to beaconRegionQueue, the current region operation
	 * and beaconRegionProcessing.
	 */
	private void processNextBeaconRegionOperation() {
		final BCOperation nextOperation = beaconRegionQueue.poll();
		if (nextOperation != null) {
			setBeaconRegionOperation(nextOperation);
			if (getBeaconRegionOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
				if (!isOperationExecutable(getBeaconRegionOperation()) || !getBeaconRegionOperation().shouldStart()) {
					getBeaconRegionOperation().cancel();
				} else {
					BCLog.Log.d(TAG, "processNextBeaconRegionOperationInQueue " + beaconRegionQueue.size());
					setBeaconRegionProcessing(true);
					getBeaconRegionOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
					getBeaconRegionOperation().deliverResult(operationHandler, operationCallback);
				}
			}
		}
	}

    /**
     * Starts READY operations from the long queue, including those that operationHandler reset to
     * READY when it moved them here.
     */
    private void processNextLongOperation() {
        final BCOperation nextOperation = longOperationQueue.poll();
        if (nextOperation != null) {
            setLongOperation(nextOperation);
            BCLog.Log.d(TAG, "long_op_check: total ops:" + beaconQueue.size() + ",current op:" + nextOperation.getType());
            if (getLongOperation().getState() == BCOperationState.BC_OPERATION_READY_STATE) {
                if (!isOperationExecutable(getLongOperation()) || !getLongOperation().shouldStart()) {
                    getLongOperation().cancel();
                } else {
                    BCLog.Log.d(TAG, "processNextLongOperationInQueue " + longOperationQueue.size());
                    setLongOperationProcessing(true);
                    getLongOperation().setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    // Receives null in place of operationHandler; only the listener is passed.
                    getLongOperation().deliverResult(null, operationCallback);
                }
            }
        }
    }

	/**
	 * Sets the operation's state to FINISHED, then clears the processing flag of its lane, or of
	 * the long lane if it is paused. An operation of none of the three kinds only has its state
	 * set, and no flag changes.
	 */
	private void finishProcessingOperation(final BCOperation operation) {
		BCLog.Log.d(TAG, "finishProcessingOperation " + operation.getType().toString());
		operation.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
		if (operation.isBeaconCacheOperation()) {
			markBeaconOperationProcessing(operation, false);
		} else if (operation.isSiteOperation()) {
			markSiteOperationProcessing(operation, false);
		} else if (operation.isBeaconRegionOperation()) {
			markBeaconRegionOperationProcessing(operation, false);
		}
	}
}
