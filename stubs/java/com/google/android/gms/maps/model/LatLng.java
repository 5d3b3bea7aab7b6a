/*
 * Stand-in for Google Play Services' LatLng (not served): a latitude and longitude in degrees.
 */
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;

    public final double longitude;

    /**
     * Stores values as given, unlike Google Maps, which clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
