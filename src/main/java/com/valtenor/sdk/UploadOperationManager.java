package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class handles the uploading of data to the cloud.
 */
class UploadOperationManager implements Runnable {

    private static final String TAG = "BCUploadOperationManager";
    /**
     * Sleep time for the upload thread while polling for pending operations
     */
    private static final long UPLOAD_SLEEP_MS = 200;
    /**
     * Number of events to post per operation
     */
    private static final int EVENTS_CHUNK_SIZE = 10;
    /**
     * Number of beacon visits to post per operation
     */
    private static final int VISITS_CHUNK_SIZE = 5;

    private static Thread uploadThread;
    /**
     * Takes care of the cleanup after an operation completes
     */
    private OperationCallback operationCallback = new OperationCallback() {
        @Override
        public void onOperationComplete(BCOperation operation, Bundle result) {
            BCLog.Log.d(TAG, "OPERATION SUCCEEDED for " + operation.getType());
            onOperationFinished(operation, result);
        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle result) {

        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {
            BCLog.Log.d(TAG, "OPERATION FAILED for " + operation.getType() + " with error " + error.toString() + ".");
            onOperationFinished(operation, null);
        }
    };
    /**
     * Provides data to the operations
     */
    private OperationHandler operationDataProvider = new OperationHandler() {

        @Override
        public void handleOperation(BCOperation operation) {
        }

        @Override
        public int getOperationCode(BCOperation.BCOperationType operationType) {
            // Returns the size of the next batch: at most VISITS_CHUNK_SIZE visits, so 12 pending
            // visits give 5. It returns 0 when nothing is pending or the type is neither visits
            // nor events.
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                if (hasPendingVisits())
                    return Math.min(pendingVisits.size(), VISITS_CHUNK_SIZE);
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                if (hasPendingEvents())
                    return Math.min(pendingEvents.size(), EVENTS_CHUNK_SIZE);
            }
            return 0;
        }

        @Override
        public Bundle buildOperationBundle(int numberOfBeaconVisits, BCOperation.BCOperationType operationType) {
            Bundle operationBundle = new Bundle();
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                if (pendingVisits != null && pendingVisits.size() >= numberOfBeaconVisits) {

                    List<BCBeaconVisit> chunk = new ArrayList<BCBeaconVisit>();
                    for (int i = 0; i < numberOfBeaconVisits; i++) {
                        BCBeaconVisit visit = pendingVisits.poll();
                        // A visit restored from storage may have no device id. It gets the current
                        // advertising identifier before it is posted.
                        if (visit != null && TextUtils2.isBlank(visit.getDeviceUUID())) {
                            BCLog.Log.e(TAG, "BCBeaconVisit's device uuid is null");
                            visit.setDeviceUUID(ServiceLocator.getInstance().getIdentityProvider().getAdvertisingIdentifier());
                        }
                        chunk.add(visit);
                    }
                    // The key must match the key read back in onOperationFinished, or the posted
                    // visits cannot be recovered from the result.
                    operationBundle.putParcelableArrayList("ValteNorSDK_BEACON_VISITS", (ArrayList<? extends Parcelable>) chunk);
                }
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                if (pendingEvents != null && pendingEvents.size() >= numberOfBeaconVisits) {
                    List<BCEvent> chunk = new ArrayList<BCEvent>();
                    for (int i = 0; i < numberOfBeaconVisits; i++) {
                        BCEvent event = pendingEvents.poll();
                        chunk.add(event);
                    }
                    // Uses the same key that onOperationFinished reads for events.
                    operationBundle.putParcelableArrayList("ValteNorSDK_EVENTS", (ArrayList<? extends Parcelable>) chunk);
                }
            }
            return operationBundle;
        }
    };
    /**
     * The queue of pending operations to be sent via {@link #processNext()}
     */
    private Queue<BCOperation> pendingOperations = new ConcurrentLinkedQueue<BCOperation>();
    /**
     * Starts as a no-op rather than null, so the first synchronized (activeOperation) has an
     * object to lock on. Each setter swaps the lock object. This means two threads can hold
     * different monitors at the same time.
     */
    private volatile BCOperation activeOperation = new NoOpOperation();
    private Queue<BCBeaconVisit> pendingVisits = new ConcurrentLinkedQueue<BCBeaconVisit>();
    private Queue<BCEvent> pendingEvents = new ConcurrentLinkedQueue<BCEvent>();
    /**
     * True while the upload thread should keep processing operations.
     */
    private volatile Boolean running = false;

    public UploadOperationManager() {
    }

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

    private BCOperation getActiveOperation() {
        synchronized (activeOperation) {
            return activeOperation;
        }
    }

    private void setActiveOperation(BCOperation operation) {
        synchronized (activeOperation) {
            activeOperation = operation;
        }
    }

    @Override
    public void run() {
        // Polls every UPLOAD_SLEEP_MS (200 ms) and runs at most one queued operation per pass. An
        // interrupt during the sleep restores the flag and ends the loop.
        while (isRunning() && !(Thread.currentThread().isInterrupted())) {
            processNext();
            try {
                Thread.sleep(UPLOAD_SLEEP_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Call start to start processing the UploadOperationManager
     */
    public void start() {
        // Only the first start on a stopped manager creates a thread. uploadThread is static, so
        // it is shared by every instance.
        if (!isRunning()) {
            setRunning(true);
            if (uploadThread == null) {
                uploadThread = new Thread(this, "UploadOperationManagerThread");
                // lowest priority, below the UI thread
                uploadThread.setPriority(Thread.MIN_PRIORITY);
                uploadThread.start();
            }
        }
    }

    /**
     * Call stop to stop processing the UploadOperationManager
     */
    public void stop() {
        // Clears the running flag before interrupting, so the loop ends on its next check even if
        // the interrupt lands outside sleep. The thread reference is dropped so that a later start
        // creates a fresh thread.
        if (isRunning()) {
            setRunning(false);
            if (uploadThread != null) {
                uploadThread.interrupt();
                uploadThread = null;
            }
            cancelAll();
        }

    }

    /**
     * Call to enqueue a beacon visit that will get posted to the cloud
     *
     * @param visit The visit
     */
    public void addVisit(BCBeaconVisit visit) {
        // While tracking is disabled, the item is dropped rather than queued.
        if (ServiceLocator.getInstance().getSdkConfiguration().isBeaconVisitTrackingEnabled()) {
            pendingVisits.add(visit);

            //execute the operations
            enqueueVisitPost();
        }
    }

    /**
     * Call to enqueue an event that will get posted to the cloud
     *
     * @param event The event
     */
    public void addEvent(BCEvent event) {
        if (ServiceLocator.getInstance().getSdkConfiguration().isBeaconVisitTrackingEnabled()) {
            pendingEvents.add(event);

            //execute the operations
            enqueueEventPost();
        }
    }

    /**
     * Enqueue pending data for Cloud upload
     */
    public void enqueueOperations() {
        //enqueue and execute the operation
        enqueueVisitPost();
        enqueueEventPost();
    }

    /**
     * Add a new visit post operation to the upload queue
     */
    private void enqueueVisitPost() {
        //check for disconnected state
        if (!ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext())) {
            return;
        }

        // At most one unfinished, uncancelled visit-post operation sits in the queue at a time.
        if (canEnqueue(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS)) {
            if (hasPendingVisits()) {
                PostObjectsOperation operation = PostObjectsOperation.createBeaconVisitsOperation();
                pendingOperations.add(operation);
            }
        }
    }

    /**
     * Add a new event post operation to the pending queue
     */
    private void enqueueEventPost() {
        //check for disconnected state
        if (!ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext())) {
            return;
        }

        // Same single-operation-per-type rule as for visits.
        if (canEnqueue(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS)) {
            if (hasPendingEvents()) {
                PostObjectsOperation operation = PostObjectsOperation.createEventsOperation();
                pendingOperations.add(operation);
            }
        }
    }

    private boolean hasPendingVisits() {
        if (pendingVisits != null && pendingVisits.size() > 0)
            return true;
        return false;
    }

    private boolean hasPendingEvents() {
        if (pendingEvents != null && pendingEvents.size() > 0)
            return true;
        return false;
    }

    /**
     * Remove objects from the outgoing visits queue
     *
     * @param visitsToRemove The list of visits to remove
     */
    private void removeSentVisits(List<BCBeaconVisit> visitsToRemove) {
        if (pendingVisits != null) {
            pendingVisits.removeAll(visitsToRemove);
        }
    }

    /**
     * Remove objects from the outgoing events queue
     *
     * @param eventsToRemove The list of events to remove
     */
    private void removeSentEvents(List<BCEvent> eventsToRemove) {
        if (pendingEvents != null) {
            pendingEvents.removeAll(eventsToRemove);
        }
    }


    /**
     * Returns true if an operation of a given type can be added to the queue
     *
     * @param type The operation type to test
     * @return true if the operation can be begin, or false if an operation of the same type exists in the queue.
     */
    private boolean canEnqueue(BCOperation.BCOperationType type) {
        // Any null entry in the queue, or tracking being disabled, blocks enqueueing of every
        // type. Finished or cancelled operations of the same type do not block.
        for (BCOperation pending : pendingOperations) {
            if (!isOperationValid(pending)) {
                return false;
            } else {
                if (pending.getType() == type) {
                    if (!pending.isFinished() && !pending.isCancelled()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns true if an operation can be processed from the queue
     *
     * @param operation The operation to test
     * @return true if the operation can be executed, or false if not.
     */
    private boolean isOperationValid(BCOperation operation) {
        boolean trackingEnabled = ServiceLocator.getInstance().getSdkConfiguration().isBeaconVisitTrackingEnabled();
        return trackingEnabled && operation != null;
    }

    /**
     * Returns true if an operation can be processed from the queue
     *
     * @param operation The operation to test
     * @return true if the operation can be executed, or false if not.
     */
    private boolean canExecute(BCOperation operation) {
        // Execution additionally requires a verified app token and a live connection, which are
        // rechecked just before each run. An operation whose type is neither visits nor events is
        // never executable.
        boolean trackingEnabled = ServiceLocator.getInstance().getSdkConfiguration().isBeaconVisitTrackingEnabled();
        boolean keyVerified = ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED && ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext());
        if (trackingEnabled && keyVerified && operation != null) {
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS)
                return hasPendingVisits();
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS)
                return hasPendingEvents();
        }
        return false;
    }

    /**
     * Cancels all pending operations, clears pending operations and cancels all active operations
     */
    private void cancelAll() {
        // Every queued operation has cancel() called before the queue is cleared, and so does the
        // active one.
        for (BCOperation operation : pendingOperations) {
            operation.cancel();
        }
        pendingOperations.clear();

        if (getActiveOperation() != null)
            getActiveOperation().cancel();
    }

    /**
     * Execute the next pending operation.
     *
     * If the queue is empty, do nothing.
     */
    private void processNext() {


        BCOperation operation = pendingOperations.poll();
        if (operation != null) {
            setActiveOperation(operation);
            // Only operations still in the ready state are run or cancelled. An operation that has
            // left the ready state is dropped from the queue without action.
            if (getActiveOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
                // When the operation can start, it is marked executing before its result is
                // delivered. It then receives the data provider that polls the batch and the
                // callback that handles cleanup.
                if (canExecute(getActiveOperation()) && getActiveOperation().shouldStart()) {
                    getActiveOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    getActiveOperation().deliverResult(operationDataProvider, operationCallback);
                } else {
                    getActiveOperation().cancel();
                }
            }
        }
    }

    /**
     * Call this method to handle operation Completion
     *
     * @param operation The operation that completed
     * @param result    The result of the operation
     */
    private void onOperationFinished(BCOperation operation, Bundle result) {
        //update the state of the operation to be finished
        operation.setState(BCOperation.BCOperationState.BC_OPERATION_FINISHED_STATE);

        //remove completed objects
        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
            // A null result means failure: the operation is marked finished, no items are recorded
            // as posted, and no follow-up post is enqueued from here.
            if (result != null) {
                // The list is read back under the same key that buildOperationBundle used.
                List<BCBeaconVisit> visits = result.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                for (BCBeaconVisit visit : visits) {
                    visit.setLastPostedAt(new Date());
                }

                //save the success posts to local store
                ServiceLocator.getInstance().getLocalStorageManager().saveBeaconVisits(visits);

                // The batch was already polled from the queue, so this removeAll usually finds
                // nothing. The follow-up enqueue then posts whatever remained, for example the
                // other 7 out of 12 visits.
                removeSentVisits(visits);

                //check to see if we can post again
                enqueueVisitPost();

            }

        } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
            if (result != null) {
                List<BCEvent> events = result.getParcelableArrayList("ValteNorSDK_EVENTS");
                for (BCEvent event : events) {
                    event.setLastPostedAt(new Date());
                }

                //save the success posts to local store
                ServiceLocator.getInstance().getLocalStorageManager().saveEvents(events);

                // Same handling as for visits: the items are stamped, saved, removed from the
                // queue, and then another event post is attempted.
                removeSentEvents(events);

                //check to see if we can post again
                enqueueEventPost();
            }
        }
    }
}
