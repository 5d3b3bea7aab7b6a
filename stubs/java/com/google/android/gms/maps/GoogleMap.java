/*
 * Stand-in for Google Play Services' GoogleMap (not served). A map is a renderer, so this one is
 * plain: it keeps the markers and the camera's area, and its view draws each marker as a dot with
 * its title, placed within that area.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();

    private CameraUpdate camera;

    final View view;

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMarkers(canvas, getWidth(), getHeight());
            }
        };
        view.setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
    }

    /** The plain map draws no location dot, so there is nothing to switch. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view::invalidate);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /**
     * Accepts a bounds update before layout, unlike Google Maps, which throws while the map has no
     * size.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }

    /**
     * Jumps at once, unlike Google Maps, which animates.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The area the camera shows, or null before it was moved. */
    public LatLngBounds getCameraBounds() {
        return camera == null ? null : camera.bounds;
    }

    private void drawMarkers(Canvas canvas, int width, int height) {
        if (camera == null) {
            return;
        }
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Color.rgb(0xCC, 0x22, 0x22));
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextSize(14 * view.getResources().getDisplayMetrics().density);
        LatLngBounds bounds = camera.bounds;
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
        int innerWidth = Math.max(width - 2 * camera.padding, 1);
        int innerHeight = Math.max(height - 2 * camera.padding, 1);
        for (Marker marker : markers) {
            float x = camera.padding + (float) ((marker.getPosition().longitude - bounds.southwest.longitude) / lngSpan * innerWidth);
            float y = camera.padding + (float) ((bounds.northeast.latitude - marker.getPosition().latitude) / latSpan * innerHeight);
            canvas.drawCircle(x, y, 10 * view.getResources().getDisplayMetrics().density, dot);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x + 14, y, text);
            }
        }
    }
}
