package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCZone;
import com.valtenor.sdk.BCZoneMonitor;
import com.valtenor.sdk.BCZoneMonitorCallback;
import com.valtenor.stubs.BeaconStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The SDK's zone monitor as a caller uses it, in the running app with stand-in beacons: the person
 * walks from the entrance to the counter of the store. The SDK counts an exit in missed ranging
 * passes, and scans seldom once no site is around, so the store's other beacon stays in range.
 */
public class ZoneMonitorTest extends AppTestBase {

    /**
     * Synchronized because the monitor adds to the list while the test thread reads it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /** Held here: the monitor keeps its callback only weakly, as a caller's own object. */
    private final BCZoneMonitorCallback callback = new BCZoneMonitorCallback() {
        public void didEnterSite(BCSite site) { }
        public void didExitSite(BCSite site) { }
        public void didEnterZone(BCZone zone) { seen.add("enter " + zone.getIdentifier()); }
        public void didReenterZone(BCZone zone) { }
        public void didExitZone(BCZone zone) { seen.add("exit " + zone.getIdentifier()); }
        public void didDwellInZone(BCZone zone, int dwellTimeInSeconds) { }
        public void inZone(BCZone zone, long timeInZoneInSeconds, long minimumSeconds, long maximumSeconds) { }
        public void didRangeBeacons(List<? extends BCBeacon> ranged, BCZone zone) { }
        public void willSuspendMonitoringInSite(BCSite site, Date resumeAt) { }
        public void willResumeMonitoringInSite(BCSite site) { }
    };

    @Test
    public void aZoneOfTheBeaconsCategoryIsEnteredThenLeftWhenItsBeaconGoesAwayWithinTheSite() {
        BeaconStandIn.Beacon door = advertiseDoor(-50);
        advertiseCounter(-60);
        logInToMain();
        // Only zones of the category "floor" are monitored.
        BCZoneMonitor monitor = new BCZoneMonitor(callback, Arrays.asList("floor"));
        monitor.startMonitoringZones();

        // Only the direction of the first event is checked, because which zone is entered first is
        // not fixed.
        assertTrue(seen.toString(), host.waitFor(() -> !seen.isEmpty(), 40000));
        assertTrue(seen.get(0), seen.get(0).startsWith("enter "));
        // Only the door beacon goes; the counter keeps advertising, so the site stays around and
        // the exit belongs to the zone. Exits are counted in missed passes, hence the 60 s wait.
        beacons.remove(door);
        assertTrue(seen.toString(), host.waitFor(() -> seen.size() >= 2, 60000));
        // The exit must name the zone that was entered.
        assertEquals(seen.get(0).replace("enter ", "exit "), seen.get(1));
        monitor.stopMonitoringZones();
    }
}
