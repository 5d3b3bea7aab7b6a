package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCZone;
import com.valtenor.sdk.BCZoneMonitor;
import com.valtenor.sdk.BCZoneMonitorCallback;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The SDK's zone monitor as a caller uses it, in the running app with a stand-in beacon. In a
 * class of its own, so that the SDK's state from an earlier service in the process cannot delay
 * the beacon's exit.
 */
public class ZoneMonitorTest extends AppTestBase {

    @Test
    public void aZoneOfTheBeaconsCategoryIsEnteredThenLeftWhenTheBeaconGoesAway() {
        advertiseDoor(-50);
        logInToMain();
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        BCZoneMonitor monitor = new BCZoneMonitor(new BCZoneMonitorCallback() {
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
        }, Arrays.asList("floor"));
        monitor.startMonitoringZones();

        assertTrue(seen.toString(), host.waitFor(() -> !seen.isEmpty(), 40000));
        assertTrue(seen.get(0), seen.get(0).startsWith("enter "));
        beacons.stop();
        assertTrue(seen.toString(), host.waitFor(() -> seen.size() >= 2, 120000));
        assertEquals(seen.get(0).replace("enter ", "exit "), seen.get(1));
        monitor.stopMonitoringZones();
    }
}
