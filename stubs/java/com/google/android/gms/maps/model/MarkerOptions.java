/*
 * Stand-in for Google Play Services' MarkerOptions (not served).
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
