/*
 * Stand-in for Google Play Services' OnMapReadyCallback (not served).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
