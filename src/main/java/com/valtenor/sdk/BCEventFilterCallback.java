package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

/**
 * The work of an event filter: the beacons it keeps from the context, with a state map the
 * filter keeps between calls. Null keeps no beacon.
 */
public interface BCEventFilterCallback {
    List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState);
}
