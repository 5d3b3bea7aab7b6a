package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This singleton provides a way to monitor {@link BCEvent}s, and log {@link BCEvent}s to the ValteNor backend.
 */
public class BCEventManager {

    private static final String TAG = "BCEventManager";

    /**
     * Both intervals are in milliseconds: 3,600,000 ms is 60 minutes and 600,000 ms is 10 minutes.
     */
    private static final long BC_POST_EVENTS_INTERVAL_LOW_PRIORITY = 3600000;    // one hour
    private static final long BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY = 600000;    // 10 minutes
    private static final long BC_SAVE_EVENT_SUMMARIES_INTERVAL = 30000;  // 30 seconds

    private static final String BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER = "";

    private IdentityProvider mIdentityProvider;
    private UploadOperationManager mUploadOperationManager;

    private SiteCacheManager mSiteManager;
    private BeaconCache mBeaconManager;

    /**
     * High-priority events are inserted at index 0 so they reach the uploader before normal ones
     * when the list is drained.
     */
    private List<BCEvent> mLoggedEvents;
    /**
     * A concurrent map lets the ranging callback remove expired monitors through its iterator
     * while other calls add or remove monitors.
     */
    private Map<String, EventTriggerProcessor> mEventMonitors;

    private Date mLastPostedEvents;

    public static BCEventManager getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * <code>BCEventManager</code> determines when to upload Events. High priority events are posted more frequently.
     */
    public enum BCEventPriority {

        /**
         * The :BC_EVENT_PRIORITY_NORMAL: setting will result in this event being marked as "eligable for upload" with no priority.
         */
        BC_EVENT_PRIORITY_NORMAL,
        /**
         * The :BC_EVENT_PRIORITY_HIGH: setting will result in this event being marked as "eligable for upload" as well as priority for upload.
         */
        BC_EVENT_PRIORITY_HIGH
    }

    /**
     * Only SingletonHolder calls this. The instance is created when getInstance first loads the
     * holder class.
     */
    private BCEventManager() {
        BCLog.Log.d(TAG, "BCEventManager constructor");
        mEventMonitors = new ConcurrentHashMap<String, EventTriggerProcessor>();
        mLoggedEvents = Collections.synchronizedList(new ArrayList<BCEvent>());
    }

    /**
     * The collaborators stay null until the service start callback runs this. logEvent and the
     * ranging callback depend on them, so they should not be used before that.
     */
    private void init() {
        mIdentityProvider = ServiceLocator.getInstance().getIdentityProvider();
        mUploadOperationManager = ServiceLocator.getInstance().getUploadOperationManager();
        mSiteManager = ServiceLocator.getInstance().getSiteCacheManager();
        mBeaconManager = ServiceLocator.getInstance().getBeaconCache();
        mBeaconManager.addListener(getClass().getName(), mEventManagerCallback);
    }

    /**
     * Only the in-memory queue is dropped here. logEvent has already written each event to local
     * storage before queuing it.
     */
    private void cleanUp() {
        mBeaconManager = null;
        mSiteManager = null;
        mUploadOperationManager = null;
        mIdentityProvider = null;
        mLoggedEvents.clear();
        mEventMonitors.clear();
    }


    private static class SingletonHolder {
        static final BCEventManager instance = new BCEventManager();
    }

    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onScanStart(String filterId, long filterHash) { }

        @Override
        public void onScanStop(String filterId, long filterHash) { }

        @Override
        public void onScanResult(String sightings) { }

        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            init();
            // prune old events
            Date threeDaysAgo = new Date(new Date().getTime() - (1000 * 60 * 60 * 24 * 3));
            LocalStorageManager localStorage = ServiceLocator.getInstance().getLocalStorageManager();
            localStorage.pruneEvents(threeDaysAgo, 2000);
            // load and post any events stored locally
            postUnPostedEventsFromLocalStore();
        }

        @Override
        public void onDidStopService() {
            cleanUp();
        }

        @Override
        public void onDidFailWithError(BCError error) { }
    };

    private Startable mValteNorSDKCallback = new Startable() {
        @Override
        public void start() {
            BCLog.Log.d(TAG, "onDidEnterBackground");
        }


        @Override
        public void stop() {
            BCLog.Log.d(TAG, "onDidEnterForeground");
            postAllEvents();
        }
    };


    private BeaconCallbacks mEventManagerCallback = new BeaconCallbacks() {

        @Override
        public void onBeaconsFailed(List<? extends BCBeacon> beacons) {

            BCLog.Log.d(TAG, "onDidRangeBeacons " + beacons.size() + " beacons for " + mEventMonitors.size() + " events");

            // With no monitors there is nothing to evaluate, so site lookups are skipped.
            if (mEventMonitors.size() == 0) {
                BCLog.Log.d(TAG, "mEventMonitors is 0");
                return;
            }

            if (beacons != null && beacons.size() > 0) {
                // Each distinct non-blank site ID is looked up once per callback. IDs the site
                // manager cannot resolve are left out of siteList.
                Map<String, BCSiteInternal> sites = new HashMap<>();
                for (BCBeacon beacon : beacons) {
                    if (TextUtils2.isBlank(beacon.getSiteID()) == false) {
                        if (sites.get(beacon.getSiteID()) == null) {
                            BCSiteInternal site = mSiteManager.getSite(beacon.getSiteID());
                            if (site != null) {
                                sites.put(beacon.getSiteID(), site);
                            }
                        }
                    }
                }
                List<BCSiteInternal> siteList = new ArrayList<>(sites.values());

                BCLog.Log.d(TAG, String.format("EventManager processing events for %d beacons", beacons.size()));
                // An explicit iterator is used so expired monitors can be removed in place during
                // the walk.
                for (Iterator it = mEventMonitors.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    EventTriggerProcessor eventProcessor = (EventTriggerProcessor) pairs.getValue();
                    BCTriggeredEvent triggeredEvent = eventProcessor.evaluate(beacons, siteList);
                    if (triggeredEvent != null) {
                        BCTriggeredEvent.BCTriggerState triggerState = triggeredEvent.getTriggerState();
                        if (triggerState == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {

                            BCLog.Log.d(TAG, "triggered event " + triggeredEvent.getEvent().getEventIdentifier());
                            //this is callback for client app.
                            BCEventManagerCallback callback = eventProcessor.getCallback().get();
                            // The client callback is read through get() and may return null, so it
                            // is invoked only when present.
                            if (callback != null) {
                                callback.onTriggeredEvent(triggeredEvent);
                            }

                            //save eventSummary
                            eventProcessor.getEventSummary().setFirstTriggeredAt(triggeredEvent.getFirstTriggeredAt());
                            eventProcessor.getEventSummary().setLastTriggeredAt(triggeredEvent.getLastTriggeredAt());
                            eventProcessor.getEventSummary().setTriggeredCount(triggeredEvent.getTriggeredCount());

                            Date lastSavedAt = eventProcessor.getEventSummary().getLastTriggeredAt();
                            // lastSavedAt has just been set from the triggered event. The summary
                            // is saved when that time is null, less than 30,000 ms old, or the
                            // count is a multiple of 10 (for example 10 or 20).
                            if (lastSavedAt == null ||
                                    (new Date()).getTime() - lastSavedAt.getTime() < BC_SAVE_EVENT_SUMMARIES_INTERVAL ||
                                    eventProcessor.getEventSummary().getTriggeredCount() % 10 == 0) {
                                saveEventSummary(eventProcessor.getEventSummary());
                            }
                        } else if (triggerState == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED) {
                            // An expired monitor is dropped and is not evaluated on later
                            // callbacks.
                            it.remove();
                        }
                    }
                }
            }
        }
    };


    private void saveEventSummary(BCEventSummary eventSummary) {
        LocalStorageManager localStorage = ServiceLocator.getInstance().getLocalStorageManager();
        localStorage.saveEventSummary(eventSummary);
    }

    /**
     * Get all the event identifiers that the BCEventManager is monitoring
     */
    public List<String> getAllMonitoredEventIdentifiers() {
        return new ArrayList<>(mEventMonitors.keySet());
    }


    /**
     * Monitors for events on Beacons that match the specified {@link BCTrigger}
     *
     * @param trigger  the {@link BCTrigger} predicate to monitor and trigger on
     * @param callback callback for BCTrigger
     */
    public void monitorEventWithTrigger(BCTrigger trigger, BCEventManagerCallback callback) {
        monitorEventWithTrigger(trigger, false, callback);
    }

    /**
     * Monitors for events on Beacons that match the specified {@link BCTrigger}
     *
     * @param trigger    the {@link BCTrigger} predicate to monitor and trigger on
     * @param restoreEventStateFromBackend if the {@link BCEventManager} should attempt to restore the event summary from the current monitor or local storage
     * @param callback   callback for BCTrigger
     */
    public void monitorEventWithTrigger(BCTrigger trigger, boolean restoreEventStateFromBackend, BCEventManagerCallback callback) {
        // Restore order is: a copy of the summary from the current monitor, then local storage if
        // enabled, and otherwise a fresh summary.
        BCEventSummary eventSummary = null;
        if (restoreEventStateFromBackend) {
            final EventTriggerProcessor existingEventSummary = mEventMonitors.get(trigger.getEventIdentifier());
            if (existingEventSummary != null) {
                eventSummary = existingEventSummary.getEventSummary().copy();
            } else {
                final LocalStorageManager localStorage = ServiceLocator.getInstance().getLocalStorageManager();
                if (localStorage.isStorageEnabled()) {
                    String[] args = {trigger.getEventIdentifier()};
                    eventSummary = localStorage.getEventSummary("eventIdentifier = ?", args);
                }
            }
        }
        if (eventSummary == null) {
            eventSummary = new BCEventSummary();
            eventSummary.setEventIdentifier(trigger.getEventIdentifier());
            eventSummary.setEventName(trigger.getEventName());
        }

        // Any monitor with the same identifier is replaced, so each identifier has at most one
        // monitor.
        removeMonitoredEvent(trigger.getEventIdentifier());
        EventTriggerProcessor eventTriggerProcessor = new EventTriggerProcessor();
        eventTriggerProcessor.setTrigger(trigger);
        eventTriggerProcessor.setCallback(callback);
        eventTriggerProcessor.setEventSummary(eventSummary);
        // The name always comes from the trigger, even when the summary was restored.
        eventTriggerProcessor.getEventSummary().setEventName(trigger.getEventName());
        mEventMonitors.put(trigger.getEventIdentifier(), eventTriggerProcessor);
    }


    /**
     * Stops monitoring for the event with provided identifier
     *
     * @param eventIdentifier the eventIdentifier of the monitored trigger to remove
     */
    public void removeMonitoredEvent(String eventIdentifier) {
        BCLog.Log.d(TAG, "removeMonitoredEvent");
        mEventMonitors.remove(eventIdentifier);
    }


    /**
     * Stops monitoring for all events.
     */
    public void removeAllMonitoredEvents() {
        BCLog.Log.d(TAG, "removeAllMonitoredEvents");
        mEventMonitors.clear();
    }


    /**
     * Stores the event locally and queues it for uploading.
     *
     * @param eventData     the event data, which contains event and device information
     * @param priorityLevel a hint to the SDK on how and when this event should be processed
     */
    public void logEvent(BCEvent eventData, BCEventPriority priorityLevel) {
        // mIdentityProvider is set by init, so this requires the service to have started.
        eventData.setDeviceUUID(mIdentityProvider.getAdvertisingIdentifier());
        eventData.setSessionUUID(mIdentityProvider.getIdentityKey());

        // A null custom identifier is replaced by the default constant, so the stored event always
        // has a non-null value.
        if (eventData.getCustomDeviceIdentifier() == null) {
            eventData.setCustomDeviceIdentifier(BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER);
        }

        // The event is saved before queuing. postUnPostedEventsFromLocalStore later reloads stored
        // events whose lastPostedAt is null.
        ServiceLocator.getInstance().getLocalStorageManager().saveEvent(eventData);

        if (priorityLevel == BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            mLoggedEvents.add(0, eventData);
        } else {
            mLoggedEvents.add(eventData);
        }


        // For example, a high-priority event logged 11 minutes after the last post triggers a
        // post, but a normal one does not until 60 minutes have passed.
        long eventInterval = priorityLevel == BCEventPriority.BC_EVENT_PRIORITY_HIGH ? BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY : BC_POST_EVENTS_INTERVAL_LOW_PRIORITY;  // post once the interval for this priority has passed since the last post
        // The first event logged after construction always posts, because mLastPostedEvents starts
        // null.
        if (mLastPostedEvents == null || (new Date()).getTime() - mLastPostedEvents.getTime() > eventInterval) {
            postAllEvents();
        }

    }

    /**
     * Hands every queued event to the upload manager and empties the queue. The timestamp changes
     * only if at least one event was handed over.
     */
    private void postAllEvents() {
        if (mLoggedEvents.size() > 0) {
            synchronized (mLoggedEvents) {
                Iterator<BCEvent> iter = mLoggedEvents.iterator();
                while (iter.hasNext()) {
                    BCEvent currentEvent = iter.next();
                    mUploadOperationManager.addEvent(currentEvent);
                    iter.remove();
                }
            }

            mLastPostedEvents = new Date();
        }
    }

    private void postUnPostedEventsFromLocalStore() {
        // Stored events whose lastPostedAt is null are queued again and posted at once.
        List<BCEvent> unpostedEvents = BCEvent.getStoredEventsForSelection("lastPostedAt is null", null);
        for (BCEvent event : unpostedEvents) {
            mLoggedEvents.add(event);
        }
        postAllEvents();
    }

    public void registerValteNorSDKServiceCallback() {
        // Both registrations use the class name as the key.
        ValteNorSDKService.registerValteNorSDKServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
    }

    public void registerValteNorSDKCallback() {
        ValteNorSDKService.registerValteNorSDKCallback(this.getClass().getName(), mValteNorSDKCallback);
    }


}
