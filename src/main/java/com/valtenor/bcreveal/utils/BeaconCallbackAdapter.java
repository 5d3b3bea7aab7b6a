/*
 * Implements every BCBeaconCallback method with an empty body, so a caller can subclass it and
 * override only the callbacks it needs. Any callback that is not overridden, including errors, is
 * silently dropped.
 */
package com.valtenor.bcreveal.utils;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconCallback;
import com.valtenor.sdk.BCBeaconInsights;
import com.valtenor.sdk.BCBeaconLoudness;
import com.valtenor.sdk.BCBeaconMode;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCBeaconVersion;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCTargetSpeed;

public class BeaconCallbackAdapter implements BCBeaconCallback {
    @Override
    public void onDidUpdateBeacon() {

    }

    @Override
    public void onDidLoadBeaconInsights(BCBeaconInsights insights) {

    }

    @Override
    public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {

    }

    @Override
    public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion) {

    }

    @Override
    public void onDidConfirmBeaconVersion() {

    }

    @Override
    public void onDidRefreshBeacon() {

    }

    @Override
    public void onDidGetLatestBeacon(BCBeacon beacon) {

    }

    /**
     * Without an override, an SDK error reported here leaves no trace.
     */
    @Override
    public void onDidFailWithError(BCError error) {

    }

    /**
     * The array-based callbacks from here on ignore their arguments, so subclasses must copy any
     * data they want to keep.
     */
    @Override
    public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) {

    }

    @Override
    public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses) {

    }

    @Override
    public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {

    }

    @Override
    public void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions) {

    }
}
