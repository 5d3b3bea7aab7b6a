/*
 * Receives an Android Location through onLocation.
 */
package com.valtenor.sdk;

import android.location.Location;

interface LocationCallback {

    void onLocation(Location location);

}
