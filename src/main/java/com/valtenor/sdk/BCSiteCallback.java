/*
 * Receives the outcome of each site call: one method per kind of success, carrying what was loaded
 * or switched, and one for failure.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Results of the calls of a site.
 */
public interface BCSiteCallback {
    void onDidUpdateSite();

    void onDidLoadCategories(List<BCCategory> categories);

    void onDidLoadBeacons(List<BCBeacon> beacons);

    void onDidSwitchToTeam(BCSite site);

    void onDidLoadSiteInsights(BCSiteInsights siteInsights);

    void onDidFailWithError(BCError error);
}
