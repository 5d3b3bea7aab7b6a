/*
 * Stand-in for Google Play Services' LocationListener (not served).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
