/*
 * Public zone-monitoring entry point. It passes its callback and zone identifiers to
 * ZoneMonitorInternal and forwards each start, stop, suspend and resume call to it unchanged.
 */
package com.valtenor.sdk;

import java.util.List;

public class BCZoneMonitor extends ZoneMonitorInternal
{

    /**
     * The callback and identifier list go to the superclass exactly as given.
     */
    public BCZoneMonitor(BCZoneMonitorCallback callback, List<String> zoneIdentifiers)
    {
        super(callback, zoneIdentifiers);
    }

    /**
     * Start monitoring for zones.
     */
    @Override
    public void startMonitoringZones()
    {
        super.startMonitoringZones();
    }

    /**
     * Stop monitoring for zones.
     */
    @Override
    public void stopMonitoringZones()
    {
        super.stopMonitoringZones();
    }

    @Override
    public void resumeMonitoringZonesInAllSites()
    {
        super.resumeMonitoringZonesInAllSites();
    }

    @Override
    public void suspendMonitoringZonesInAllSites()
    {
        super.suspendMonitoringZonesInAllSites();
    }

}
