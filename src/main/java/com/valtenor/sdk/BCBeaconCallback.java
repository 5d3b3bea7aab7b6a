/*
 * Receives the results of beacon calls: updates, insights, version lookups and confirmations,
 * refreshes, and the lists of modes, loudnesses, target speeds and regions. Failures arrive on
 * onDidFailWithError.
 */
package com.valtenor.sdk;

/**
 * Results of the calls of a beacon.
 */
public interface BCBeaconCallback {
    void onDidFailWithError(BCError error);

    void onDidUpdateBeacon();

    void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights);

    void onDidGetBeaconVersion(BCBeaconVersion beaconVersion);

    void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion);

    void onDidConfirmBeaconVersion();

    void onDidRefreshBeacon();

    void onDidGetLatestBeacon(BCBeacon beacon);

    void onDidGetBeaconModes(BCBeaconMode[] beaconModes);

    void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses);

    void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds);

    void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions);
}
