package com.valtenor.sdk;

import java.util.List;

/**
 * Implementations receive the events of the micro-location engine: site entry and exit, ranging,
 * engine updates and visits to unregistered beacons.
 */
public interface BCMicroLocationManagerCallback {


    /**
     * Called when the user entered a new site.
     * This is triggered when at least one beacon belonging to the site was detected,
     *  they will not necessarily be in proximity to the phone.
     * @param site Site entered
     */
    void onDidEnterSite(BCSite site);

    /**
     * Called when the user exit a site.
     * @param site Site exited
     */
    void onDidExitSite(BCSite site);

    /**
     * Called when the user is within proximity of beacons belonging to a site.
     * @param site Site in vicinity/proximity of the user
     * @param beacons List of beacons in proximity
     */
    void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons);

    /**
     * Called when the state of the micro-location engine changed.
     * This generally means there was a change on beacon proximity,
     *  the sites the user is most likely to be in etc.
     * @param microLocation BCMicroLocation generated
     */
    void onDidUpdateMicroLocation(List<BCMicroLocation> microLocation);

    /**
     * Called with the list of sites the user is the closest to.
     * @param nearbySites List of sites nearby
     */
    void onDidUpdateNearbySites(List<BCSite> nearbySites);

    /**
     * Called to inform the delegate that the user has begun a visit
     * within proximity of the one or more of the provided unregistered beacons.
     * @param serialNumberArray List of serial numbers identifying the beacons
     */
    void didBeginVisitForBeaconsWithSerialNumbers(List<String> serialNumberArray);

    /**
     * Called to inform the delegate that the user has left the proximity of the provided unregistered beacons.
     * @param serialNumberArray List of serial numbers identifying the beacons
     */
    void didEndVisitForBeaconsWithSerialNumbers(List<String> serialNumberArray);
}
