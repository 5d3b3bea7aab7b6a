/*
 * BCSiteCallback with empty bodies, so subclasses override only the site events they care about.
 * Site updates, category and beacon lists, team switches, insights and errors are all discarded by
 * default.
 */
package com.valtenor.bcreveal.utils;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCSiteCallback;
import com.valtenor.sdk.BCSiteInsights;

import java.util.List;

public class SiteCallbackAdapter implements BCSiteCallback {
    @Override
    public void onDidUpdateSite() {

    }

    @Override
    public void onDidLoadCategories(List<BCCategory> categories) {

    }

    @Override
    public void onDidLoadBeacons(List<BCBeacon> beacons) {

    }

    /**
     * Receives the site after a team switch; the default discards it.
     */
    @Override
    public void onDidSwitchToTeam(BCSite site) {

    }

    @Override
    public void onDidLoadSiteInsights(BCSiteInsights siteInsights) {

    }

    @Override
    public void onDidFailWithError(BCError error) {

    }
}
