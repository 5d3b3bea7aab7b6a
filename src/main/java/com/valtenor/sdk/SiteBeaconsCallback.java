/*
 * Receives one site together with its list of beacons.
 */
package com.valtenor.sdk;

import java.util.List;

interface SiteBeaconsCallback {

    void onSiteBeacons(BCSiteInternal site, List<BCBeaconInternal> beacons);

}
