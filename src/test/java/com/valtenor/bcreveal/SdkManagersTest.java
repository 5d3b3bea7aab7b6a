/*
 * Exercises the SDK managers in the running app, with Door advertised at -50 before each test: a
 * trigger with closest-beacon and minimum-interval filters, cache expiry under a short refresh
 * interval set through SDK options, a lasso whose redemption request reaches the beacon's USB host
 * and whose response comes back, and two micro location callbacks where stopping one must not stop
 * the other. Every callback is held in a field or a local that lives for the whole test. Several
 * tests wait on a condition that never holds just to let time pass, then check that nothing more
 * happened.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCEventFilter;
import com.valtenor.sdk.BCEventManager;
import com.valtenor.sdk.BCEventManagerCallback;
import com.valtenor.sdk.BCLasso;
import com.valtenor.sdk.BCLassoManager;
import com.valtenor.sdk.BCLassoManagerCallback;
import com.valtenor.sdk.BCMicroLocation;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCMicroLocationManagerCallback;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTrigger;
import com.valtenor.sdk.BCTriggeredEvent;
import com.valtenor.sdk.IBCEventFilter;
import com.valtenor.sdk.ValteNorSDK;
import com.valtenor.stubs.BeaconStandIn;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK running in the app with a stand-in beacon, as a caller uses it: its event manager and
 * lasso manager, and its site cache.
 */
public class SdkManagersTest extends AppTestBase {

    /**
     * Set before each test; the lasso test changes its rssi while the SDK is running.
     */
    private BeaconStandIn.Beacon door;
    /** Held here: the SDK keeps a caller's callbacks only weakly. */
    private final List<BCTriggeredEvent> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Kept in a field so the method reference stays reachable for as long as the SDK may call it.
     */
    private final BCEventManagerCallback eventCallback = events::add;
    /**
     * Assigned in the lasso test and kept as a field for the same reason as eventCallback.
     */
    private BCLassoManagerCallback lassoCallback;

    @Before
    public void advertise() {
        door = advertiseDoor(-50);
    }

    @Test
    public void aTriggerFiresForTheRangedBeaconOnceWithinItsMinimumInterval() {
        logInToMain();
        List<IBCEventFilter> filters = new ArrayList<>();
        filters.add(BCEventFilter.filterByClosestBeacon());
        // A 60 s minimum between triggers with an unlimited repeat count means at most one event
        // should arrive during this test.
        filters.add(BCEventFilter.filterByMinTimeIntervalBetweenTriggers(60000L));
        BCTrigger trigger = new BCTrigger("EVENT_DOOR", filters);
        trigger.setRepeatCount(Integer.MAX_VALUE);
        BCEventManager.getInstance().monitorEventWithTrigger(trigger, eventCallback);

        assertTrue(host.waitFor(() -> !events.isEmpty(), 40000));
        BCBeacon beacon = events.get(0).getFilteredMicroLocation().getBeacons().get(0);
        assertEquals("BC0001", beacon.getSerialNumber());
        // The condition never holds, so this only lets 5 s pass; a second event in that window
        // would mean the 60 s interval was ignored.
        host.waitFor(() -> false, 5000);
        assertEquals(1, events.size());
        BCEventManager.getInstance().removeMonitoredEvent("EVENT_DOOR");
    }

    @Test
    public void aCachedSiteExpiresAfterTheRefreshIntervalAndIsFetchedAgain() {
        Map<String, String> options = new HashMap<>();
        options.put(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl());
        // A 30 s refresh interval, so the site fetched at login should be fetched again within the
        // test's waits.
        options.put(ValteNorSDK.BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS, "30000");
        ValteNorSDK.setOptions(options);
        String site = "GET /sites/9a4d6c2e-3b7f-4a1d-9e58-1c6f3a8b4d44";
        logInToMain();
        assertTrue(host.waitFor(() -> api.requests.contains(site), 40000));
        // cachedAt is taken only after the first fetch was seen, so it lies somewhat after that
        // fetch.
        long cachedAt = System.currentTimeMillis();
        host.waitFor(() -> false, 20000);
        // After 20 s of the 30 s interval the site must still come from the cache.
        assertEquals("still cached", 1, Collections.frequency(api.requests, site));
        assertTrue(host.waitFor(() -> Collections.frequency(api.requests, site) == 2, 30000));
        // The refetch must come at least 25 s after cachedAt, leaving 5 s of leeway below the 30 s
        // interval.
        assertTrue(System.currentTimeMillis() - cachedAt >= 25000);
        // After expiry the site's beacons are requested again with a modifiedAfter parameter.
        assertTrue(host.waitFor(() -> api.requests.stream().anyMatch(r -> r.startsWith(site + "/beacons?") && r.contains("modifiedAfter=")), 10000));
    }

    @Test
    public void aLassoIsEnteredAndHeldCloseWithANearerBeaconInRangeItsRequestReachesTheDeviceAndItsResponseComesBack() {
        // Door is weaker than Counter at -42, so the lasso must be entered for Door even with a
        // nearer beacon in range.
        door.rssi = -55;
        advertiseCounter(-42);
        List<byte[]> requests = Collections.synchronizedList(new ArrayList<>());
        // A payment terminal on the beacon's USB host port: it approves with response code 00.
        door.usbHost = request -> {
            requests.add(request);
            // The reply repeats the request's second byte and ends with the characters 0 0, which
            // the test reads back as the response code.
            return new byte[]{6, request[1], 3, 0x2A, '0', '0'};
        };
        logInToMain();
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        List<Map<String, Object>> responses = Collections.synchronizedList(new ArrayList<>());
        lassoCallback = new BCLassoManagerCallback() {
            public void didEnterLasso(BCLasso lasso) { seen.add("enter " + lasso.getBeacon().getSerialNumber()); }
            public void didExitLasso(BCLasso lasso) { seen.add("exit " + lasso.getBeacon().getSerialNumber()); }
            public boolean shouldBeginRedemptionRequest(BCLasso lasso) { return true; }
            public Map<String, String> getMappingForLasso(BCLasso lasso) {
                Map<String, String> mapping = new HashMap<>();
                mapping.put("Amount", "250");
                return mapping;
            }
            public void didLassoResponse(BCLasso lasso, Map<String, Object> responseData, BCError error) { responses.add(responseData); }
        };
        BCLassoManager.getInstance().registerLassoManagerCallback(lassoCallback);
        // Only the key door is added, which matches Door's lasso and not Counter's.
        BCLassoManager.getInstance().addLassoKeys(Arrays.asList("door"));
        BCLassoManager.getInstance().setEnabled(true);

        assertTrue(host.waitFor(() -> !seen.isEmpty(), 40000));
        assertEquals("enter BC0001", seen.get(0));
        // Door is moved closer before waiting for the redemption response.
        door.rssi = -30;
        assertTrue(host.waitFor(() -> !responses.isEmpty(), 60000));
        // Waits up to 30 s for any further lasso event, expecting none, since Door keeps
        // advertising.
        host.waitFor(() -> seen.size() > 1, 30000);
        assertEquals("the beacon that still advertises was not left", Collections.singletonList("enter BC0001"), seen);
        assertEquals("00", responses.get(0).get(BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getName()));
        // A six-byte run whose third byte is 250, the Amount the mapping hands out; (byte) 250
        // wraps to -6 in Java's signed byte.
        byte[] amount = {5, 0x22, (byte) 250, 0, 0, 0};
        // The run may sit anywhere in the first request the USB host received.
        assertTrue(Collections.indexOfSubList(toList(requests.get(0)), toList(amount)) >= 0);
        // Turns the lasso off so it does not keep running past this test.
        BCLassoManager.getInstance().setEnabled(false);
    }

    /** A caller of the micro location manager that counts the micro locations it is given. */
    private static class Updates implements BCMicroLocationManagerCallback {
        /**
         * Each update appends the list it was given, so its emptiness shows whether any update
         * arrived.
         */
        final List<List<BCMicroLocation>> received = Collections.synchronizedList(new ArrayList<>());
        public void onDidEnterSite(BCSite site) { }
        public void onDidExitSite(BCSite site) { }
        public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons) { }
        public void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations) { received.add(microLocations); }
        public void onDidUpdateNearbySites(List<BCSite> nearbySites) { }
        public void didBeginVisitForBeaconsWithSerialNumbers(List<String> serialNumbers) { }
        public void didEndVisitForBeaconsWithSerialNumbers(List<String> serialNumbers) { }
    }

    @Test
    public void aCallbackStillGetsMicroLocationsAfterAnotherCallbackStops() {
        logInToMain();
        Updates first = new Updates();
        Updates second = new Updates();
        BCMicroLocationManager.getInstance().startUpdatingMicroLocation(first);
        BCMicroLocationManager.getInstance().startUpdatingMicroLocation(second);
        assertTrue(host.waitFor(() -> !second.received.isEmpty(), 40000));
        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(first);
        // Clearing after stopping first means the next wait passes only on updates delivered to
        // second after first was stopped.
        second.received.clear();
        assertTrue(host.waitFor(() -> !second.received.isEmpty(), 20000));
        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(second);
    }

    /**
     * Boxes each byte so Collections.indexOfSubList can compare the arrays element by element.
     */
    private static List<Byte> toList(byte[] bytes) {
        List<Byte> list = new ArrayList<>();
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }
}
