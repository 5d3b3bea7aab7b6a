/*
 * Receives BCSiteInternal additions and removals, one at a time or as lists.
 */
package com.valtenor.sdk;

import java.util.List;

interface SiteChangeListener {

    void onSiteAdded(BCSiteInternal siteAdded);

    void onSitesAdded(List<BCSiteInternal> sitesAdded);

    void onSiteRemoved(BCSiteInternal siteRemoved);

    void onSitesRemoved(List<BCSiteInternal> sitesRemoved);
}
