package com.valtenor.sdk;

import java.util.List;

/**
 * One step of a trigger: narrows the beacons of the context to those the event needs.
 */
public interface IBCEventFilter {
    /**
     * Returns the subset of the context's beacons that this event needs.
     */
    List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext);
}
