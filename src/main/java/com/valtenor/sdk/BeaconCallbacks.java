/*
 * Gives every beacon event hook an empty default body, so a subclass overrides only the events it
 * cares about. Each list hook accepts beacons of any BCBeacon subtype, and onBeaconChanged takes a
 * single beacon.
 */
package com.valtenor.sdk;

import java.util.List;

abstract class BeaconCallbacks {

    void onStart() { }

    void onNewBornBeaconsDiscovered(List<? extends BCBeacon> beacons) { }

    void onEddystoneBeaconsDiscovered(List<? extends BCBeacon> beacons) { }

    void onBeaconsRemoved(List<? extends BCBeacon> beacons) { }

    void onStop() { }

    void onBeaconsRanged(List<? extends BCBeacon> beacons) { }

    void onBeaconsUpdated(List<? extends BCBeacon> beacons) { }

    void onBeaconChanged(BCBeacon beacon) { }

    void onBeaconsLost(List<? extends BCBeacon> beacons) { }

    void onBeaconsAdded(List<? extends BCBeacon> beacons) {

    }

    void onBeaconsDiscovered(List<? extends BCBeacon> beacons) {

    }

    void onBeaconsSynced(List<? extends BCBeacon> beacons) {

    }

    void onBeaconsFailed(List<? extends BCBeacon> beacons) {

    }
}
