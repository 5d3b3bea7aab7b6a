/*
 * Wraps one BCLocationManager and passes each location it reports to the download queue, for
 * caching nearby sites, and to an optional site listener. The constructor registers the callback,
 * sets accuracy from the default region radius and records this manager in a static field for the
 * static authorization checks. An enabled flag keeps start and stop from being repeated, and is
 * set only when the manager reports a successful start.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;

/**
 * Wraps one BCLocationManager and fans its location updates out to the download queue and an optional
 * site listener.
 */
class LocationProvider {

    /**
     * Holds the manager of the most recently built instance, so the static methods need a
     * LocationProvider to exist first.
     */
    private static BCLocationManager locationManager;
    private final BCLocationManager manager;
    private Boolean enabled;
    private boolean cacheLocations;
    private SiteListener siteListener;

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocation(Location location) {
            // Exceptions from queueing or the listener are logged here rather than thrown back
            // into BCLocationManager's callback path.
            try {
                if (cacheLocations) {
                    ServiceLocator.getInstance().getDownloadOperationManager().queueSitesNearLocation(location);
                }
                if (siteListener != null) {
                    siteListener.onLocationChanged(location);
                }
            } catch (Exception e) {
                BCLog.Log.e("BCLocationManagerClient", e.toString());
            }
        }
    };

    private boolean isEnabled() {
        synchronized (enabled) {
            return enabled;
        }
    }

    private void setEnabled(boolean isEnable) {
        synchronized (enabled) {
            enabled = isEnable;
        }
    }

    public LocationProvider() {
        manager = new BCLocationManager(locationCallback);
        manager.setAccuracy(DownloadOperationManager.getDefaultRegionRadius());
        locationManager = manager;
        enabled = false;
        // Read once here, so later configuration changes do not switch site caching on or off for
        // this instance.
        cacheLocations = ServiceLocator.getInstance().getSdkConfiguration().isCacheSitesNearbyByLocation();
    }

    public void setSiteListener(SiteListener siteListener) {
        this.siteListener = siteListener;
    }

    /**
     * Reads through the static field, not this instance's manager.
     */
    public static BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        return locationManager.getAuthorizationStatus();
    }

    public static boolean isAuthorized() {
        return BCLocationManager.BCAuthorizationStatus.AUTHORIZED == getAuthorizationStatus();
    }

    public static boolean isLocationServiceEnabled() {
        return locationManager.isLocationServiceEnabled();
    }

    public Location getLocation() {
        return manager.getLocation();
    }

    public void startUpdatingLocation(Context context) {
        if (!isEnabled()) {
            if(manager.startUpdatingLocation(context)) {
                setEnabled(true);
            }
        }
    }

    public void stopUpdatingLocation() {
        if (isEnabled()) {
            manager.stopUpdatingLocation();
            setEnabled(false);
        }
    }

    /**
     * Unlike the static checks, this asks this instance's own manager for both service state and
     * authorization.
     */
    public boolean isReady() {
        return manager.isLocationServiceEnabled() && manager.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
    }
}
