/*
 * Stand-in for Google Play Services' Marker (not served): a point on the map with a title.
 */
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;

    private String title;

    private final Runnable onChange;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.position;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        onChange.run();
    }
}
