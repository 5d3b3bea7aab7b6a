/*
 * Receives site events: location updates, state changes, entries and exits, per-site beacon
 * updates, changes and removals. Lists of exits and removals arrive as strings, not as site
 * objects.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.List;
import java.util.Map;

interface SiteListener {

    void onLocationChanged(final Location location);

    void onSiteStateChanged(BCSite.BCSiteState siteStateChanged, BCSite site);

    void onSiteEntered(BCSiteInternal siteEntered);

    void onSitesEntered(List<BCSiteInternal> sitesEntered);

    void onSitesBeaconsUpdated(final List<BCSiteInternal> sites, Map<String, List<BCBeaconInternal>> siteBeaconsMap);

    void onSiteExited(BCSiteInternal siteExited);

    public void onSitesExited(List<String> sitesExited);

    void onSitesChanged(final List<BCSiteInternal> sitesChanged);

    void onSitesRemoved(final List<String> siteIDsRemoved);
}
