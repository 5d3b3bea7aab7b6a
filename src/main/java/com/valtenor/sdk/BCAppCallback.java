/*
 * Receives the results of app calls through one method per kind of result, with failures going to
 * onDidFailWithError.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Results of the calls of an app.
 */
public interface BCAppCallback {
    void onDidUpdateApp();

    void onDidGetAppToken(String appToken);

    void onDidLoadBeacons(List<BCBeacon> beacons);

    void onDidLoadSites(List<BCSite> sites);

    void onDidLoadAppInsights(BCAppInsights appInsights);

    void onDidFailWithError(BCError error);
}
