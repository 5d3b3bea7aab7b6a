/*
 * Receives the outcome of each team-level call. A single method reports failure with its error,
 * and one success method covers each operation on the team itself and on its apps, teammates,
 * sites, beacon regions, categories, beacons, invites, alerts and insights. Loads hand back lists,
 * creations hand back the new object, and deletions hand back nothing.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Results of the calls of a team.
 */
public interface BCTeamCallback {
    void onDidFailWithError(BCError error);

    void onDidUpdateTeam();

    void onDidLoadApps(List<BCApp> apps);

    void onDidCreateApp(BCApp app);

    void onDidDeleteApp();

    void onDidLoadTeammates(List<BCPerson> teammates);

    void onDidLoadSites(List<BCSite> sites);

    void onDidCreateSite(BCSite site);

    void onDidDeleteSite();

    void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions);

    void onDidLoadCategories(List<BCCategory> categories);

    void onDidCreateCategory(BCCategory category);

    void onDidCreateCategories(List<BCCategory> categories);

    void onDidDeleteCategory();

    void onDidLoadBeacons(List<BCBeacon> beacons);

    void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites);

    void onDidSendTeamInvite(BCTeamInvite teamInvite);

    void onDidLoadAlerts(List<BCAlert> alerts);

    void onDidLoadTeamInsights(BCTeamInsights teamInsights);
}
