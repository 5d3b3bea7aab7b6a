/*
 * Decides on each evaluation whether one trigger should produce an event from the beacons and
 * sites supplied. evaluate first checks the trigger's repeat limit and validity window. It then
 * runs the trigger's filters in sequence over a shared filter context, with each filter's output
 * becoming the next one's input. The context, and with it the event being built, is kept between
 * calls only while its state stays incomplete. Once the trigger fires, the counters in
 * eventSummary advance and the event is completed from the first surviving beacon. The callback is
 * held weakly and is only stored and returned here.
 */
package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 Tracks state about an individual trigger and determines if, based on a filtered list of beacons, it should fire
 */
class EventTriggerProcessor {
    public void setTrigger(BCTrigger trigger) {
        this.trigger = trigger;
    }

    /**
     Tracking information for this trigger - keep track of repeats and expiration
     */
    private BCEventSummary eventSummary = new BCEventSummary();

    /**
     Description of the trigger, and the state necessary to filter beacons and determine if it should fire.
     */
    private BCTrigger trigger;

    public BCEventSummary getEventSummary() {
        return eventSummary;
    }

    public void setEventSummary(BCEventSummary eventSummary) {
        this.eventSummary = eventSummary;
    }

    public WeakReference<BCEventManagerCallback> getCallback() {
        return callback;
    }

    /**
     * Held through a WeakReference so this processor does not keep the callback alive; callers of
     * getCallback must check get() for null.
     */
    public void setCallback(BCEventManagerCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    private WeakReference<BCEventManagerCallback> callback;

    /**
     Context shared by the filters while they are evaluated.
     */
    private BCEventFilterContext filterContext;

    /**
     * Power-saving mode counts as background, and when no scanner is available the result is also
     * background.
     */
    private boolean isInBackground() {
        BaseScanner bleScanner = ValteNorSDKService.getValteNorBLEScanner();
        return (bleScanner != null ? bleScanner.isPowerSavingEnabled() : true);
    }

    // --- Constructors ---
    public EventTriggerProcessor() {
    }

    // --- Public Methods ---

    /**
     Evaluate to determine if an event can be generated for this trigger.
     */
    public BCTriggeredEvent evaluate(List<? extends BCBeacon> allBeacons, List<BCSiteInternal> sites) {
        BCTriggeredEvent triggeredEvent = new BCTriggeredEvent();

        // expired??
        if (eventSummary.getTriggeredCount() > this.trigger.getRepeatCount()
                || (trigger.getExpiresAt() != null && trigger.getExpiresAt().getTime() < (new Date()).getTime())) {
            triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
        } else if (trigger.getValidFrom() != null && trigger.getValidFrom().getTime() > (new Date()).getTime()) {
            triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
        } else {
            // Continuing keeps the same event ID and whatever state earlier filter passes stored
            // in the context; only the beacon list and the site map are replaced.
            if (filterContext != null && filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE) {
                // Update filter context with latest site/beacon data.  We are continuing to process this event.
                filterContext.setBeaconsToFilter(allBeacons);
                Map<String, BCSiteInternal> sitesForId = new HashMap<>();
                for (BCSiteInternal s : sites) {
                    sitesForId.put(s.getSiteID(), s);
                }
                filterContext.setSiteForSiteID(sitesForId);
            } else {
                // If we are not currently processing an event, re-initialize the filter context so we can start fresh
                filterContext = createFilterContext(allBeacons, sites);
            }

            // shared filter context object with source beacons and output beacons originally set to allbeacons
            for (IBCEventFilter f : trigger.getFilters()) {
                // A filter runs when beacons remain, or when it is a BCEventFilter that asks to
                // run on an empty set. In that case a null list is first replaced by an empty one,
                // so the filter never receives null.
                if (!(filterContext.getBeaconsToFilter() == null || filterContext.getBeaconsToFilter().size() == 0)
                        || (f instanceof BCEventFilter && ((BCEventFilter) f).shouldApplyFilterWhenNoBeaconsRemaining())) {
                    if (filterContext.getBeaconsToFilter() == null || filterContext.getBeaconsToFilter().size() == 0) {
                        filterContext.setBeaconsToFilter(new ArrayList<BCBeaconInternal>());
                    }
                    // The filter's output replaces its input, so filters narrow the set in the
                    // trigger's order.
                    filterContext.setBeaconsToFilter(f.filterBeaconsForEvent(filterContext));
                }
            }

            // A filter may set the state itself; here only a context that is still incomplete and
            // has surviving beacons is promoted to triggered.
            if (filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE
                    && filterContext.getBeaconsToFilter() != null
                    && filterContext.getBeaconsToFilter().size() > 0) {
                filterContext.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED);
            }

            triggeredEvent.setTriggerState(filterContext.getTriggerState());

            if (filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
                // Compile details into the summary and event
                eventSummary.setLastTriggeredAt(new Date());
                if (eventSummary.getFirstTriggeredAt() == null) {
                    eventSummary.setFirstTriggeredAt(eventSummary.getLastTriggeredAt());
                }
                eventSummary.setTriggeredCount(eventSummary.getTriggeredCount() + 1);

                triggeredEvent.setFirstTriggeredAt(eventSummary.getFirstTriggeredAt());
                triggeredEvent.setLastTriggeredAt(eventSummary.getLastTriggeredAt());
                triggeredEvent.setTriggeredCount(eventSummary.getTriggeredCount());
                triggeredEvent.setFilteredMicroLocation(buildMicroLocation(filterContext));
                triggeredEvent.setEvent(filterContext.getEvent());

                fillEventDetails(triggeredEvent.getEvent(), filterContext);
            } else {
                // Any state other than triggered, including one a filter set, is reported as
                // incomplete. The context is reused on the next call only if its own state is
                // incomplete.
                triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
            }
        }

        return triggeredEvent;
    }

    // --- internal ---
    private BCEventFilterContext createFilterContext(List<? extends BCBeacon> allBeacons, List<BCSiteInternal> sites) {
        BCEventFilterContext filterContext = new BCEventFilterContext();
        filterContext.setEvent(new BCEvent());
        filterContext.getEvent().setEventID(UUID.randomUUID().toString());
        filterContext.getEvent().setEventIdentifier(trigger.getEventIdentifier());
        filterContext.getEvent().setEventName(trigger.getEventName());

        // The summary's counters are copied into the context so that filters can read how often
        // this trigger has fired.
        filterContext.setFirstTriggeredAt(eventSummary.getFirstTriggeredAt());
        filterContext.setLastTriggeredAt(eventSummary.getLastTriggeredAt());
        filterContext.setTriggeredCount(eventSummary.getTriggeredCount());

        filterContext.setBeaconsToFilter(allBeacons);

        Map<String, BCSiteInternal> sitesForId = new HashMap<>();
        // Sites that share an ID collapse to the last one in the list.
        for (BCSiteInternal s : sites) {
            sitesForId.put(s.getSiteID(), s);
        }
        filterContext.setSiteForSiteID(sitesForId);
        return filterContext;
    }

    /**
     Add details about the site, beacon, etc. to the event
     */
    private void fillEventDetails(BCEvent event, BCEventFilterContext context) {
        // Nothing is filled when no beacons survived the filters.
        if (event == null || context == null || context.getBeaconsToFilter() == null || context.getBeaconsToFilter().size() == 0) {
            return;
        }

        // Only the first surviving beacon supplies details, and only fields still blank or null
        // are filled, so values set by filters take precedence.
        BCBeaconInternal firstBeacon = (BCBeaconInternal) context.getBeaconsToFilter().get(0);

        if (TextUtils2.isBlank(event.getSiteID())) {
            event.setSiteID(firstBeacon.getSiteID());
        }
        if (TextUtils2.isBlank(event.getSiteName())) {
            event.setSiteName(firstBeacon.getSiteName());
        }
        if (TextUtils2.isBlank(event.getBeaconID())) {
            event.setBeaconID(firstBeacon.getBeaconID());
        }
        if (TextUtils2.isBlank(event.getBeaconName())) {
            event.setBeaconName(firstBeacon.getName());
        }
        if (TextUtils2.isBlank(event.getCategoryID())
                && firstBeacon.getCategories() != null
                && firstBeacon.getCategories().length > 0) {
            // The category name is filled only together with the category ID, and both come from
            // the beacon's first category.
            event.setCategoryID(firstBeacon.getCategories()[0].getCategoryID());

            if (TextUtils2.isBlank(event.getCategoryName())) {
                event.setCategoryName(firstBeacon.getCategories()[0].getName());
            }
        }
        if (event.getRSSI() == null) {
            event.setRSSI(firstBeacon.getRSSI());
        }
        // A negative accuracy is treated as unset.
        if (event.getAccuracy() == null || event.getAccuracy() < 0) {
            event.setAccuracy(firstBeacon.getAccuracy());
        }

        if (event.getBeganAt() == null) {
            event.setBeganAt(new Date());
        }
        if (event.getEndedAt() == null) {
            // An event with no end time gets its start time, so a new event begins and ends at the
            // same instant.
            event.setEndedAt(event.getBeganAt());
        }

        if (firstBeacon.getMapPoint() != null) {
            if (event.getMapID() == null) {
                event.setMapID(firstBeacon.getMapPoint().getMapID());
            }

            if (firstBeacon.getMapPoint().getPoint() != null) {
                if (event.getMapX() == null) {
                    event.setMapX(firstBeacon.getMapPoint().getPoint().getX());
                }
                if (event.getMapY() == null) {
                    event.setMapY(firstBeacon.getMapPoint().getPoint().getY());
                }
            }
        }

        if (event.getBeganInBackground() == null) {
            // Both background flags come from the scanner's state at the moment of filling.
            event.setBeganInBackground(isInBackground());
        }
        if (event.getEndedInBackground() == null) {
            event.setEndedInBackground(isInBackground());
        }
    }

    private BCMicroLocation buildMicroLocation(BCEventFilterContext filterContext) {
        Set<BCSite> sites = new HashSet<>();
        // Beacons whose site ID has no entry in the site map still go into the micro-location but
        // add no site. Sites are collected in a set, so a site repeated across beacons is added
        // once, according to BCSite equality.
        for (BCBeacon b : filterContext.getBeaconsToFilter()) {
            BCSiteInternal site = filterContext.getSiteForSiteID(b.getSiteID());
            if (site != null) {
                sites.add(site);
            }
        }

        return new BCMicroLocation(sites, filterContext.getBeaconsToFilter());
    }

}
