/*
 * Gives every BCTeamCallback method an empty body, so a subclass handles only the team events it
 * needs. The default ignores every callback: app, site and category creation and deletion, the
 * loaded lists of apps, teammates, sites, regions, categories, beacons, invites and alerts, and
 * insights. Errors passed to onDidFailWithError are also dropped unless that method is overridden.
 */
package com.valtenor.bcreveal.utils;

import com.valtenor.sdk.BCAlert;
import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeamCallback;
import com.valtenor.sdk.BCTeamInsights;
import com.valtenor.sdk.BCTeamInvite;

import java.util.List;

public class TeamCallbackAdapter implements BCTeamCallback {
    @Override
    public void onDidUpdateTeam() {

    }

    @Override
    public void onDidLoadApps(List<BCApp> apps) {

    }

    @Override
    public void onDidCreateApp(BCApp app) {

    }

    @Override
    public void onDidDeleteApp() {

    }

    @Override
    public void onDidLoadTeammates(List<BCPerson> teammates) {

    }

    @Override
    public void onDidLoadSites(List<BCSite> sites) {

    }

    @Override
    public void onDidCreateSite(BCSite site) {

    }

    @Override
    public void onDidDeleteSite() {

    }

    @Override
    public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) {

    }

    @Override
    public void onDidLoadCategories(List<BCCategory> categories) {

    }

    @Override
    public void onDidCreateCategory(BCCategory category) {

    }

    @Override
    public void onDidDeleteCategory() {

    }

    /**
     * The batch creation callback is separate from onDidCreateCategory, so a subclass that needs
     * both paths must override both.
     */
    @Override
    public void onDidCreateCategories(List<BCCategory> categories) {

    }

    @Override
    public void onDidLoadBeacons(List<BCBeacon> beacons) {

    }

    @Override
    public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites) {

    }

    @Override
    public void onDidSendTeamInvite(BCTeamInvite teamInvite) {

    }

    @Override
    public void onDidLoadAlerts(List<BCAlert> alerts) {

    }

    @Override
    public void onDidLoadTeamInsights(BCTeamInsights teamInsights) {

    }

    /**
     * Override this to surface team request failures, which otherwise vanish.
     */
    @Override
    public void onDidFailWithError(BCError error) {

    }
}
