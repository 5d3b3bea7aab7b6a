package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * Hears the zone monitor: sites and zones entered, re-entered and left, time spent in a zone,
 * the beacons ranged in it, and monitoring of a site suspended until a time or resumed.
 */
public interface BCZoneMonitorCallback {
    void didEnterSite(BCSite site);

    void didExitSite(BCSite site);

    void didEnterZone(BCZone zone);

    void didReenterZone(BCZone zone);

    void didExitZone(BCZone zone);

    /**
     * The dwell time is whole seconds, as an int.
     */
    void didDwellInZone(BCZone zone, int dwellTimeInSeconds);

    /**
     * All three durations are in seconds, as longs.
     */
    void inZone(BCZone zone, long timeInZoneInSeconds, long minimumSeconds, long maximumSeconds);

    void didRangeBeacons(List<? extends BCBeacon> beacons, BCZone zone);

    /**
     * resumeAt is when monitoring of the site is due to restart.
     */
    void willSuspendMonitoringInSite(BCSite site, Date resumeAt);

    void willResumeMonitoringInSite(BCSite site);
}
