package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used to filter beacons sent to the application. The filter may modify the original beacons.
 */
public class BCEventFilter implements IBCEventFilter {

    protected static final String TAG = "BCEventFilter";
    private Boolean mShouldApplyFilterWhenNoBeaconsRemaining;

    public BCEventFilterCallback getEventFilterCallback() {
        return mEventFilterCallback;
    }

    public void setEventFilterCallback(BCEventFilterCallback callback) {
        mEventFilterCallback = callback;
    }

    private BCEventFilterCallback mEventFilterCallback;

    /**
     * Whether the filter should still be applied when there are no beacons remaining in the given context.
     *
     * @return the configured value, or false if none was set
     */
    public Boolean shouldApplyFilterWhenNoBeaconsRemaining() {
        // An unset value is treated as false.
        return mShouldApplyFilterWhenNoBeaconsRemaining == null ? false : mShouldApplyFilterWhenNoBeaconsRemaining;
    }

    public void setShouldApplyFilterWhenNoBeaconsRemaining(Boolean shouldApplyFilterWhenNoBeaconsRemaining) {
        mShouldApplyFilterWhenNoBeaconsRemaining = shouldApplyFilterWhenNoBeaconsRemaining;
    }

    private Map<Object, Object> mFilterState;

    /**
     * Filter beacons for a given runtime context
     *
     * @param filterContext - {@link com.valtenor.sdk.BCEventFilterContext}
     * @return all beacons matching the filter requirements provided via the {@link com.valtenor.sdk.BCEventFilterContext} instance,
     * or an empty list if no callback is set.
     */
    @Override
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext) {

        // The state map is created on first use and then kept for the life of this filter, so
        // stateful callbacks remember beacons across calls.
        if (mFilterState == null) {
            mFilterState = new ConcurrentHashMap<>();

        }

        if (getEventFilterCallback() != null) {
            // Callbacks may return null, which the built-in time and closest-beacon filters use to
            // mean no event.
            return getEventFilterCallback().filterBeaconsForEvent(filterContext, mFilterState);
        }
        return new ArrayList<>();

    }

    // region public helper filters

    /**
     * Generic predicate filter for beacons
     *
     * @param beaconPredicate - returns true if the beacon passes the test
     * @return filtered beacons in the supplied BCEventFilterContext
     */
    public static <T> BCEventFilter filterByPredicate(final BCPredicate<BCBeacon> beaconPredicate) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                return ListFilters.filter(filterContext.getBeaconsToFilter(), beaconPredicate);
            }
        });
        return filter;
    }


    /**
     * Include all beacons with the given IDs
     *
     * @param beaconIDs - beacon IDs
     */
    public static BCEventFilter filterByIDs(final List<String> beaconIDs) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon filteredBeacon) {
                // Matching uses List.contains, so it relies on equals of the beacon ID strings.
                return beaconIDs.contains(filteredBeacon.getBeaconID());
            }
        });
    }


    /**
     * Include all beacons with the given proximity
     *
     * @param proximity - {@link BCBeacon.BCProximity} enum value
     */
    public static BCEventFilter filterByProximity(final BCBeacon.BCProximity proximity) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon filteredBeacon) {
                return (filteredBeacon.getProximity() == proximity);
            }
        });
    }

    /**
     * Include only the beacons that match any of the proximities
     *
     * @param proximities - BCProximity list
     * @see com.valtenor.sdk.BCBeacon.BCProximity
     */
    public static BCEventFilter filterByProximities(final List<BCBeacon.BCProximity> proximities) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon filteredBeacon) {
                return proximities.contains(filteredBeacon.getProximity());
            }
        });
    }


    /**
     * Include all beacons starting with the given minAccuracy and up to the given maxAccuracy range
     *
     * @param minAccuracy - include beacons with at least this accuracy
     * @param maxAccuracy - include beacons up to and including this accuracy
     */
    public static BCEventFilter filterByAccuracyRangeFrom(final double minAccuracy, final double maxAccuracy) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon filteredBeacon) {
                // Both bounds are inclusive; if minAccuracy is greater than maxAccuracy nothing
                // passes.
                return ((minAccuracy <= filteredBeacon.getAccuracy()) && (filteredBeacon.getAccuracy() <= maxAccuracy));
            }
        });
    }


    /**
     * Filters the beacons that match the given custom value keys.
     *
     * @param valueKeys - custom value keys
     * @see com.valtenor.sdk.BCCustomValue
     */
    public static BCEventFilter filterByCustomValuesWithKeys(final List<String> valueKeys) {

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {

                BCPredicate<List<BCCustomValue>> filter = new BCPredicate<List<BCCustomValue>>() {
                    @Override
                    public boolean apply(List<BCCustomValue> array) {
                        for (BCCustomValue customValue : array) {
                            if (valueKeys.contains(customValue.getKey())) {
                                return true;
                            }
                        }

                        return false;
                    }
                };

                List<BCBeacon> filteredEventBeacons = new ArrayList<>();
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    if (hasCustomValueMatchingPredicate(beacon, filter)) {
                        filteredEventBeacons.add(beacon);
                    }
                }

                return filteredEventBeacons;
            }


        });

        return filter;
    }

    /**
     * Filters beacons that are tagged with one or more Categories specified in the given list of names.
     *
     * @param categoryNames - category names
     * @see com.valtenor.sdk.BCCategory#getName()
     */
    public static BCEventFilter filterByCategoriesNamed(final List<String> categoryNames) {

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {

                BCPredicate<List<BCCategory>> predicate = new BCPredicate<List<BCCategory>>() {
                    @Override
                    public boolean apply(List<BCCategory> array) {
                        for (BCCategory category : array) {
                            if (categoryNames.contains(category.getName())) {
                                return true;
                            }
                        }

                        return false;
                    }
                };

                List<BCBeacon> filteredEventBeacons = new ArrayList<>();
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    if (hasCategoryMatchingPredicate(beacon, predicate)) {
                        filteredEventBeacons.add(beacon);
                    }
                }
                return filteredEventBeacons;
            }


        });
        return filter;
    }


    /**
     * Filters the beacons that have a category with any of the given custom value keys.
     *
     * @param customValueKeys
     * @see com.valtenor.sdk.BCCategory#getCustomValues()
     */
    public static BCEventFilter filterByCategoriesWithCustomValueKeys(final List<String> customValueKeys) {

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                // check that any custom value keys match customValueKeys
                BCPredicate<List<BCCustomValue>> predicate = new BCPredicate<List<BCCustomValue>>() {
                    @Override
                    public boolean apply(List<BCCustomValue> array) {
                        for (BCCustomValue customValue : array) {
                            if (customValueKeys.contains(customValue.getKey())) {
                                return true;
                            }
                        }

                        return false;
                    }
                };

                List<BCBeacon> filteredEventBeacons = new ArrayList<>();
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    // Beacons without categories are skipped; a beacon is added at most once even
                    // if several of its categories match.
                    if (beacon.getCategories() == null) {
                        continue;
                    }
                    for (BCCategory category : beacon.getCategories()) {
                        if (hasCustomValueMatchingPredicate(category, predicate)) {
                            filteredEventBeacons.add(beacon);
                            break;
                        }
                    }
                }
                return filteredEventBeacons;
            }


        });

        return filter;
    }


    /**
     * Filter the beacons in the given list of category IDs
     *
     * @param categoryIDs - array of category ID's
     * @see com.valtenor.sdk.BCCategory#getCategoryID()
     */
    public static BCEventFilter filterByCategoriesWithIDs(final List<String> categoryIDs) {

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {

                BCPredicate<List<BCCategory>> predicate = new BCPredicate<List<BCCategory>>() {
                    @Override
                    public boolean apply(List<BCCategory> array) {

                        for (BCCategory category : array) {
                            if (categoryIDs.contains(category.getCategoryID())) {
                                return true;
                            }
                        }

                        return false;
                    }
                };

                List<BCBeacon> filteredEventBeacons = new ArrayList<>();
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    if (hasCategoryMatchingPredicate(beacon, predicate)) {
                        filteredEventBeacons.add(beacon);
                    }
                }
                return filteredEventBeacons;
            }
        });
        return filter;
    }

    /**
     * Filter beacons whose parent site satisfies the given predicate.  This is useful if you need to create a custom
     * filter on the sites in the filter context.
     *
     * @param sitePredicate - A query object on BCSite.
     */
    public static BCEventFilter filterBySitesWithPredicate(final BCPredicate<BCSite> sitePredicate) {

        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {


                // get the sites matching the predicate
                final List<BCSite> matchingSites = ListFilters.filter(new ArrayList<>(filterContext.getSiteForSiteID().values()), sitePredicate);
                BCPredicate<BCBeacon> filterPredicate = new BCPredicate<BCBeacon>() {
                    @Override
                    public boolean apply(BCBeacon filteredBeacon) {

                        // check whether the beacon belongs to one of the matching sites
                        for (BCSite site : matchingSites) {
                            // Site IDs are compared with equals on the site's ID, so a site with a
                            // null ID throws here.
                            if (site.getSiteID().equals(filteredBeacon.getSiteID())) {
                                return true;
                            }
                        }
                        return false;
                    }
                };

                return ListFilters.filter(filterContext.getBeaconsToFilter(), filterPredicate);
            }
        });
        return filter;
    }

    /**
     * Filter all beacons with the given site name.
     *
     * @param siteNames - site names
     * @see com.valtenor.sdk.BCBeacon#getSiteName()
     */
    public static BCEventFilter filterBySitesNamed(final List<String> siteNames) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon filteredBeacon) {

                return siteNames.contains(filteredBeacon.getSiteName());
            }
        });
    }

    /**
     * Filter all beacons with the given Site IDs.
     *
     * @param siteIDs - site IDs
     * @see com.valtenor.sdk.BCBeacon#getSiteID()
     */
    public static BCEventFilter filterBySitesWithIDs(final List<String> siteIDs) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon filteredBeacon) {
                return siteIDs.contains(filteredBeacon.getSiteID());
            }
        });
    }

    /**
     * Ensure that a beacon has been matched for a minimum interval before allowing it in the current trigger context.
     * This is sometimes known as "soaking" the beacon.
     *
     * @param minTimeInterval   Time interval in milliseconds that a beacon must be heard before it
     *                          is returned by the filter.
     * @param resetTimeInterval Time interval in milliseconds since the beacon was last heard after
     *                          which the minTimeInterval counter is reset.
     */
    public static BCEventFilter filterByMinTimeIntervalBeaconMatched(final long minTimeInterval, final long resetTimeInterval) {
        BCEventFilter filter = new BCEventFilter();

        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                List<BCBeacon> beaconsToReturn = new ArrayList<>();
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beacon.getBeaconID());
                    if (beaconState == null) {
                        beaconState = new HashMap<>();
                        filterState.put(beacon.getBeaconID(), beaconState);
                    }

                    Date firstHeardFrom = (Date) beaconState.get("firstHeard");
                    Date lastHeardFrom = (Date) beaconState.get("lastHeard");
                    if (lastHeardFrom != null) {
                        // A gap strictly longer than resetTimeInterval restarts soaking; the next
                        // cycle then treats the beacon as first heard now.
                        if (new Date().getTime() - lastHeardFrom.getTime() > resetTimeInterval) {
                            // We haven't seen the beacon in a while, reset counter
                            firstHeardFrom = null;
                        }
                    }

                    Date now = new Date();
                    if (firstHeardFrom == null) {
                        firstHeardFrom = now;
                    }

                    beaconState.put("firstHeard", firstHeardFrom);
                    beaconState.put("lastHeard", now);

                    // Uses a fresh clock reading taken after now, and requires strictly more than
                    // minTimeInterval, so a beacon first heard this cycle is only returned when
                    // minTimeInterval is negative.
                    if (new Date().getTime() - firstHeardFrom.getTime() > minTimeInterval) {
                        // Beacon has been heard for longer than the threshold
                        beaconsToReturn.add(beacon);
                    }
                }
                return beaconsToReturn;
            }
        });

        return filter;
    }


    /**
     * Ensure the interval between continuous beacon matches is greater than the given interval.
     *
     * @param restartInterval time in milliseconds since last beacon match after which the filter
     *                        will match the beacon again
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenBeaconMatches(final long restartInterval) {
        BCEventFilter filter = new BCEventFilter();

        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                List<BCBeacon> beaconsToReturn = new ArrayList<>();
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beacon.getBeaconID());
                    if (beaconState == null) {
                        beaconState = new HashMap<>();
                        filterState.put(beacon.getBeaconID(), beaconState);
                    }

                    Date lastMatchTime = (Date) beaconState.get("lastMatch");
                    if (lastMatchTime != null) {
                        // Once more than restartInterval has passed since the last match, the
                        // beacon is returned again and the match time is set anew.
                        if (new Date().getTime() - lastMatchTime.getTime() > restartInterval) {
                            // Haven't matched the beacon in a while, reset counter
                            lastMatchTime = null;
                        }
                    }
                    if (lastMatchTime == null) {
                        lastMatchTime = new Date();
                        beaconsToReturn.add(beacon);
                    }
                    // The stored time only changes on a returned match, so a beacon heard every
                    // cycle is returned once per restartInterval instead of being held back
                    // forever.
                    beaconState.put("lastMatch", lastMatchTime);
                }
                return beaconsToReturn;
            }
        });

        return filter;
    }


    /**
     * Filter all beacons if the given interval since the last trigger has elapsed.
     *
     * @param minTimeInterval Filter will not allow additional triggers in the given context
     *                        for this interval in milliseconds.
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenTriggers(final long minTimeInterval) {
        BCEventFilter filter = new BCEventFilter();

        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {

                if (filterContext.getLastTriggeredAt() == null) {
                    // trigger has never been fired
                    return filterContext.getBeaconsToFilter();
                } else {
                    long lastTriggerTime = filterContext.getLastTriggeredAt().getTime();
                    // The elapsed time must strictly exceed minTimeInterval; exactly equal
                    // intervals still block.
                    if ((new Date().getTime() - lastTriggerTime) > minTimeInterval) {
                        // fire if the minimum interval has elapsed.
                        return filterContext.getBeaconsToFilter();
                    }
                }

                // Null, not an empty list, means the trigger is still within its minimum interval.
                return null;
            }

        });

        return filter;
    }


    /**
     * Filters all beacons except the first one in the context, taken as the closest. The returned
     * beacon keeps its original accuracy value. Returns null if there are no beacons.
     */
    public static BCEventFilter filterByClosestBeacon() {
        BCEventFilter filter = new BCEventFilter();

        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                List<BCBeacon> filteredEventBeacons = new ArrayList<>();
                // The first beacon is taken as the closest, which depends on the caller ordering
                // the context by accuracy.
                if (filterContext.getBeaconsToFilter().size() > 0) {
                    filteredEventBeacons.add(filterContext.getBeaconsToFilter().get(0));
                } else {
                    filteredEventBeacons = null;
                }
                return filteredEventBeacons;
            }
        });
        return filter;
    }


    /**
     * Filters all beacons except the first one in the context, taken as the closest. The returned
     * beacon keeps its original accuracy value.
     * The beacon is only returned when it differs from the previously closest beacon.
     */
    public static BCEventFilter filterByClosestBeaconChanged() {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                List<BCBeacon> filteredEventBeacons = new ArrayList<>();
                if (filterContext.getBeaconsToFilter().size() > 0) {
                    filteredEventBeacons.add(filterContext.getBeaconsToFilter().get(0));
                    // State is updated before the comparison, so the same beacon closest on
                    // consecutive cycles is returned only the first time.
                    String previousClosestBeaconID = (String) filterState.get("previousClosestBeaconID");
                    filterState.put("previousClosestBeaconID", filteredEventBeacons.get(0).getBeaconID());

                    // do not continue if the closest beacon is the same as before
                    if (previousClosestBeaconID != null && previousClosestBeaconID.equals(filteredEventBeacons.get(0).getBeaconID())) {
                        filteredEventBeacons = null;
                    }
                } else {
                    filteredEventBeacons = null;
                }
                return filteredEventBeacons;
            }
        });
        return filter;
    }


    /**
     * Smooth the RSSI (and thus, accuracy) of the beacons based on the average over the given
     * time interval for each beacon. The average is reset after not seeing the beacon within the given interval.
     */
    public static BCEventFilter filterApplySmoothedRSSIOverTimeInterval(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                List<BCBeacon> beaconsToReturn = new ArrayList<>();
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    // This cast assumes every beacon in the context is a BCBeaconInternal; any
                    // other BCBeacon type throws ClassCastException.
                    BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beaconInternal.getBeaconID());
                    if (beaconState == null) {
                        beaconState = new HashMap<>();
                        filterState.put(beaconInternal.getBeaconID(), beaconState);
                    }

                    Date lastMatchTime = (Date) beaconState.get("lastMatch");
                    List<Integer> rssis = null;

                    if (lastMatchTime != null) {
                        // Stored readings are reused only while the last match is strictly within
                        // the interval; otherwise the average restarts from an empty list.
                        if (new Date().getTime() - lastMatchTime.getTime() < timeInterval) {
                            rssis = (List<Integer>) beaconState.get("rssiValues");
                        }
                    }

                    if (rssis == null) {
                        rssis = new ArrayList<>();
                    }


                    // Keep at most one entry per second of the time interval
                    while (rssis.size() > timeInterval / 1000) {
                        rssis.remove(0);
                    }

                    rssis.add(beaconInternal.getRSSI());

                    int rssiSum = 0;
                    int rssiSumCount = 0;
                    for (Integer rssi : rssis) {
                        // Only negative RSSI values are counted
                        if (rssi < 0) {
                            rssiSumCount += 1;
                            rssiSum += rssi.intValue();
                        }
                    }

                    int averageRSSI = 0;
                    double averageAccuracy = 0.0;
                    if (rssiSumCount > 0) {
                        // Integer division truncates toward zero, e.g. -61 and -64 sum to -125 and
                        // average to -62.
                        averageRSSI = rssiSum / rssiSumCount;
                        // The beacon object itself is modified, so later filters and the caller
                        // see the smoothed RSSI and accuracy instead of the raw reading.
                        averageAccuracy = BeaconUtils.estimateDistance(averageRSSI, beaconInternal.getMeasuredPowerAt1MeterFromAdData().intValue());

                        // change the rssi and distance
                        beaconInternal.setRSSI(averageRSSI);
                        beaconInternal.setAccuracy(averageAccuracy);
                    }

                    beaconState.put("rssiValues", rssis);
                    beaconState.put("lastMatch", new Date());

                    // A beacon needs at least two counted readings before it is returned, so the
                    // first cycle after a reset never returns it.
                    if (rssiSumCount > 1) {

                        // Beacon has more than one usable RSSI reading
                        beaconsToReturn.add(beacon);
                    }
                }

                // Results are re-sorted by the smoothed accuracy, so the first element can change
                // after smoothing; the closest-beacon filters take the first element.
                return ListFilters.sortBeaconsByAccuracy(beaconsToReturn, true);
            }
        });

        return filter;
    }


    /**
     * Filter returns a beacon if it has not been seen before, or not within the given interval.
     *
     * @param resetInterval Time interval in milliseconds since last beacon seen after which the beacon is returned again
     */
    public static BCEventFilter filterByEnteredBeaconResetAfterTimeIntervalUnmatched(final long resetInterval)  {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                List<BCBeacon> beaconsToReturn = new ArrayList<>();

                long timeAtCycleStart = new Date().getTime();

                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    // Keys here are beacon IDs mapped directly to Long times; combining this
                    // callback's state layout with another's is not possible, as each filter
                    // instance owns its own state map.
                    Long beaconLastContextTime = (Long) filterState.get(beacon.getBeaconID());

                    // Allow beacon if it was never seen or the reset interval has elapsed
                    if (beaconLastContextTime == null || (timeAtCycleStart - beaconLastContextTime) > resetInterval) {
                        beaconsToReturn.add(beacon);
                    }

                    // remember when this beacon was last seen
                    filterState.put(beacon.getBeaconID(), timeAtCycleStart);
                }

                return beaconsToReturn;
            }


        });

        return filter;
    }


    /**
     * Similar to {@link #filterByEnteredBeaconResetAfterTimeIntervalUnmatched(long)} except the
     * time is tracked for all beacons together.
     *
     * @param resetInterval Time interval in milliseconds since any beacon was last seen
     *                      after which the beacons are returned again
     * @return Filter returns all beacons if none were seen before or the interval has elapsed, null otherwise.
     */
    public static BCEventFilter filterByEnteredAnyBeaconResetAfterTimeIntervalAllUnmatched(final long resetInterval)  {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                Long lastContextTime = (Long) filterState.get("anyBeaconLastMatched");

                // mark when any beacon matched
                filterState.put("anyBeaconLastMatched", new Date().getTime());

                // Return the beacons if there was no match within the interval
                return (lastContextTime == null || (new Date().getTime() - lastContextTime) > resetInterval) ? filterContext.getBeaconsToFilter() : null;
            }
        });

        return filter;
    }


    /**
     * Filter returns a beacon once it has not been matched for the given interval in milliseconds.
     */
    public static BCEventFilter filterByExitedBeaconAfterTimeIntervalUnmatched(final long unmatchedIntervalMs) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                List<BCBeacon> filteredEventBeacons = new ArrayList<>();

                long timeAtCycleStart = new Date().getTime();

                // record the match time of beacons with a valid accuracy
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    // An accuracy of -1 is treated as not matched, so such a beacon does not
                    // refresh its last match time and can still expire.
                    if (beacon.getAccuracy() != -1) {
                        Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beacon.getBeaconID());
                        if (beaconState == null) {
                            beaconState = new HashMap<>();
                            filterState.put(beacon.getBeaconID(), beaconState);
                        }
                        beaconState.put("lastMatch", timeAtCycleStart);
                        beaconState.put("beacon", beacon);
                    }
                }

                // Now check to see if the given interval has elapsed
                for (Object beaconID : filterState.keySet()) {
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beaconID);

                    // lastMatch is stored boxed as a Long and unboxed here; every tracked entry
                    // always carries it, since the first loop writes it before any entry is read.
                    if ((timeAtCycleStart - (long)beaconState.get("lastMatch")) > unmatchedIntervalMs) {
                        //We've hit the exit timeout since the beacon was seen
                        filterState.remove(beaconID);
                        filteredEventBeacons.add((BCBeaconInternal)beaconState.get("beacon"));
                    }
                }

                return filteredEventBeacons;
            }
        });

        // Without this, a cycle with no beacons in range would skip the filter and the exit
        // timeout would never be evaluated.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);
        return filter;
    }

    /**
     * Filter only returns a beacon once all tracked beacons have not been matched for the given interval.
     * <br></br>
     * Nothing is returned while the interval has not elapsed for all beacons.
     *
     * @param unmatchedIntervalMs The time interval in milliseconds since a beacon was last matched before it is dropped
     * @return Filter returns the last dropped beacon once no beacons remain tracked
     * @see #filterByExitedBeaconAfterTimeIntervalUnmatched(long)
     */
    public static BCEventFilter filterByExitedAllBeaconsAfterTimeInterval(final long unmatchedIntervalMs) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                List<BCBeacon> filteredEventBeacons = new ArrayList<>();

                long timeAtCycleStart = new Date().getTime();

                // record the match time of beacons with a valid accuracy
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    if (beacon.getAccuracy() != -1) {
                        Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beacon.getBeaconID());
                        if (beaconState == null) {
                            beaconState = new HashMap<>();
                            filterState.put(beacon.getBeaconID(), beaconState);
                        }
                        beaconState.put("lastMatch", timeAtCycleStart);
                        beaconState.put("beacon", beacon);
                    }
                }

                // Now check to see if the given interval has elapsed
                for (Object beaconID : filterState.keySet()) {
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beaconID);

                    // Same expiry rule as the single-beacon exit filter: an entry expires once the
                    // cycle time minus its last match exceeds the interval, strictly greater.
                    if ((timeAtCycleStart - (long)beaconState.get("lastMatch")) > unmatchedIntervalMs) {
                        //We've hit the exit timeout since the beacon was seen
                        filterState.remove(beaconID);
                        // A beacon is only reported when its removal empties the state, so only
                        // the last beacon to expire in a cycle produces an exit event; if two
                        // expire together, only the one visited last is returned.
                        if (filterState.size() == 0) {
                            filteredEventBeacons.add((BCBeaconInternal)beaconState.get("beacon"));
                        }
                    }
                }

                return filteredEventBeacons;
            }
        });

        // Exit filters must run even when no beacons are in range, otherwise tracked beacons would
        // never age out and exits would never fire.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);
        return filter;
    }


    /**
     * Filter only returns beacons that have never been seen. Each unique beacon is returned once.
     *
     * @return Filter returns the beacons that have never been seen before
     */
    public static BCEventFilter filterByNeverEnteredBeacon() {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {

                // "filtered event beacons" will later be returned by this event filter
                List<BCBeacon> filteredEventBeacons = new ArrayList<>();

                // iterate over each beacon in the current context
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {

                    // if the current beacon is not yet recorded in the filter state
                    if(!filterState.containsKey(beacon.getSerialNumber())){

                        BCLog.Log.d(BCEventFilter.TAG, "got a beacon " + beacon.getSerialNumber());

                        // record the beacon so it is not added again and return it
                        filterState.put(beacon.getSerialNumber(), new Date());
                        filteredEventBeacons.add(beacon);
                    }
                }
                return filteredEventBeacons;
            }
        });

        return filter;
    }


    /**
     * Filter returns the beacon if reassembled block data of the given type exists on the beacon.
     * <br></br>
     * If the block data reassembly time changes, the beacon is returned again.
     *
     * @param blockDataType data block type
     */
    public static BCEventFilter filterByReassembledBlockDataWithDataType(final BCBeaconUpdates.BCBlockDataType blockDataType) {
        BCEventFilter filter = new BCEventFilter();
        filter.setEventFilterCallback(new BCEventFilterCallback() {
            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext filterContext, Map<Object, Object> filterState) {
                List<BCBeacon> filteredEventBeacons = new ArrayList<>();

                // process each of the new beacons
                for (BCBeacon beacon : filterContext.getBeaconsToFilter()) {
                    BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;
                    List<Map<String, String>> blockData = beaconInternal.reassembledBlockDataWithDataType(blockDataType);
                    // State is keyed by serial number here, unlike the time-based filters, which
                    // key by beacon ID.
                    Map<String, Object> beaconState = (Map<String, Object>) filterState.get(beaconInternal.getSerialNumber());

                    if (blockData != null && blockData.size() > 0) {

                        // use timestamp from most recently added block
                        Map<String, String> block = blockData.get(blockData.size() - 1);
                        String timestampString = block.get("BC_BLOCK_DATA_REASSEMBLED_AT_KEY");
                        Date blockDataReassemblyTimestamp = null;
                        if (timestampString != null) {
                            // The stored timestamp is parsed as epoch milliseconds; a non-numeric
                            // string throws NumberFormatException.
                            blockDataReassemblyTimestamp = new Date(Long.valueOf(timestampString));
                        }

                        // need a fresh set of block data?
                        boolean needsBlockDataUpdate = false;
                        if (beaconState != null) {
                            Date lastSendTimestamp = (Date) beaconState.get("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY");
                            if (blockDataReassemblyTimestamp != null && lastSendTimestamp != null) {
                                // Any change in reassembly time, earlier or later, counts as new
                                // data.
                                needsBlockDataUpdate = blockDataReassemblyTimestamp.compareTo(lastSendTimestamp) != 0;
                                BCLog.Log.d(BCEventFilter.TAG, "new block data available? " + needsBlockDataUpdate + ", beacon SN:" + beacon.getSerialNumber());
                            }
                        }

                        // record block data state
                        if (beaconState == null || needsBlockDataUpdate) {
                            beaconState = new HashMap<>();
                            beaconState.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", true);
                            beaconState.put("BC_BLOCK_DATA_KEY", blockData);
                            beaconState.put("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY", blockDataReassemblyTimestamp);
                            filterState.put(beaconInternal.getSerialNumber(), beaconState);
                        }
                    }

                    // A beacon whose data was already sent and has not changed stays in state with
                    // the flag false and is not returned again.
                    if (beaconState != null && (boolean) beaconState.get("BC_BLOCK_DATA_NEEDS_SEND_KEY")) {
                        // mark as sent and return the beacon
                        beaconState.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", false);
                        filteredEventBeacons.add(beacon);
                    }
                }

                return filteredEventBeacons;
            }
        });

        // Lets pending block data be delivered from state even in cycles where the filter would
        // otherwise be skipped.
        filter.setShouldApplyFilterWhenNoBeaconsRemaining(true);
        return filter;
    }

    // endregion

    // region private helpers

    private static boolean hasCategoryMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCategory>> predicate) {
        // A beacon with no categories never matches, whatever the predicate does with an empty
        // list.
        return (beacon.getCategories() == null) ? false : predicate.apply(Arrays.asList(beacon.getCategories()));
    }

    private static boolean hasCustomValueMatchingPredicate(BCBeacon beacon, BCPredicate<List<BCCustomValue>> predicate) {
        // A beacon with no custom values never matches.
        return (beacon.getCustomValues() == null) ? false : predicate.apply(Arrays.asList(beacon.getCustomValues()));
    }

    private static boolean hasCustomValueMatchingPredicate(BCCategory category, BCPredicate<List<BCCustomValue>> predicate) {
        return (category.getCustomValues() == null) ? false : predicate.apply(Arrays.asList(category.getCustomValues()));
    }

    // endregion
}
