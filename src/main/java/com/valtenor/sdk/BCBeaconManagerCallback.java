package com.valtenor.sdk;

import java.net.URL;
import java.util.List;

/**
 * Callbacks for BCBeaconManager.
 * <p/>
 * All these methods occur on main thread.
 */
public abstract class BCBeaconManagerCallback {

    /**
     *
     * Called when a site is entered.
     *
     * @param site site
     */
    public void didEnterSite(BCSite site){}

    /**
     *
     * Called when a site is exited.
     *
     * @param site site
     */
    public void didExitSite(BCSite site){}

    /**
     * Called when the state for a site has been determined.
     *
     * @param state state
     * @param site site
     */
    public void didDetermineState(BCSite.BCSiteState state, BCSite site) {}

    /**
     * Called when a list of beacons is entered.
     *
     * @param bcBeacons Entered beacons.
     */
    public void didEnterBeacons(List<BCBeacon> bcBeacons) {}

    /**
     * Called when a list of beacons is exited.
     *
     * @param bcBeacons Exited beacons.
     */
    public void didExitBeacons(List<BCBeacon> bcBeacons) {}



    /**
     * Called when the state for a beacon requested through requestStateForBeacon() has been determined.
     *
     * @param state state of the beacon
     * @param beacon the requested beacon
     */
    public void didDetermineState(BCBeacon.BCBeaconState state, BCBeacon beacon) {}


    /**
     * Called when a list of ranged beacons has been updated.
     *
     * @param beacons Ranged beacons.
     */
    public void didRangeBeacons(List<BCBeacon> beacons) {}

    /**
     * Called when a list of ValteNor beacons has been updated.
     *
     * @param beacons Ranged ValteNor beacons.
     */
    public void didRangeValteNorBeacons(List<BCBeacon> beacons) {}

    /**
     * Called when newborn beacons are ranged.
     *
     * @param beacons Ranged newborn beacons.
     */
    public void didRangeNewbornBeacons(List<BCBeacon> beacons) {}

    /**
     * Called when iBeacons are ranged.
     *
     * @param beacons Ranged iBeacons.
     */
    public void didRangeIBeacons(List<BCBeacon> beacons) {}

    /**
     * Called when Eddystone beacons are ranged.
     *
     * @param beacons Ranged Eddystone beacons.
     */
    public void didRangeEddystoneBeacons(List<BCBeacon> beacons) {}


    /**
     * Called when any eddystone URL Frames are discovered.
     * @param url Discovered url
     */
    public void didDiscoverEddystoneURL(URL url) {
    }
}
