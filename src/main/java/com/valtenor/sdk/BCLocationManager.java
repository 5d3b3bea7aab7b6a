/*
 * Wraps the Android LocationManager to get fixes from the "fused" provider, keep the latest one,
 * and pass fixes to a LocationCallback while updates are enabled. startUpdatingLocation checks
 * location permission, gets the system service, uses any last known fix to seed the stored
 * location, registers the listener and sets the enabled flag; stopUpdatingLocation removes the
 * listener and clears the flag. After each fix is passed on, the listener unregisters itself and
 * re-registers ten minutes later if still enabled, which limits how often fixes are taken.
 */
package com.valtenor.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

/**
 * Provides an interface for accessing the device's location
 * ValteNorSDK internal class
 */
class BCLocationManager {
    /**
     * Only two outcomes exist; a denied permission also gives NOT_DETERMINED.
     */
    public enum BCAuthorizationStatus {
        AUTHORIZED, NOT_DETERMINED
    }

    private LocationManager locationManager;
    private Location lastLocation;
    private LocationCallback locationCallback;
    private double accuracy;
    /**
     * Gates whether a fix reaches the callback and whether the delayed re-registration goes ahead.
     */
    private volatile Boolean enabled;

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Null until a fix comes from startUpdatingLocation or the listener; after that, the latest
     * fix.
     */
    public Location getLocation() {
        BCLog.Log.d("BCLocationManager", "getLocation");
        if (lastLocation == null) {
            return null;
        }
        synchronized (lastLocation) {
            return lastLocation;
        }
    }

    private boolean isEnabled() {
        synchronized (enabled) {
            return enabled;
        }
    }

    private void setEnabled(boolean enable) {
        synchronized (enabled) {
            enabled = enable;
        }
    }

    public BCLocationManager(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
        this.enabled = false;

        // No fix yet: getLocation answers null until the first one arrives.
        lastLocation = null;
    }

    /**
     * Returns the client's current authorization status for using Location Services.
     * @return An enum value of type BCAuthorizationStatus indicating the current authorization status for the app.
     */

    public BCAuthorizationStatus getAuthorizationStatus() {
        // With no service context, or with neither fine nor coarse location granted, the answer is
        // NOT_DETERMINED.
        if (ValteNorSDKService.getServiceContext() != null) {
            PackageManager pm = ValteNorSDKService.getServiceContext().getPackageManager();
            String packageName = ValteNorSDKService.getServiceContext().getPackageName();

            if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED
                    || pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED) {
                return BCAuthorizationStatus.AUTHORIZED;
            }
        }
        return BCAuthorizationStatus.NOT_DETERMINED;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isLocationServiceEnabled() {
        boolean enabled = false;

        // The service context must be non-null in both branches. From KitKat the location mode
        // setting is read and counts as enabled unless OFF; a missing setting gives false. Earlier
        // versions count it as enabled when the allowed-providers string is non-empty.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(ValteNorSDKService.getServiceContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                return enabled;
            }
        } else {
            String locationProviders = Settings.Secure.getString(ValteNorSDKService.getServiceContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            enabled = !TextUtils.isEmpty(locationProviders);
        }
        return enabled;
    }

    /**
     * Starts the generation of updates that report the user’s current location.
     */

    public boolean startUpdatingLocation(Context context) {
        // Returns false with no permission, a null context, or no LocationManager. True means
        // registration was attempted; a failure inside it is only logged.
        if (getAuthorizationStatus() != BCAuthorizationStatus.AUTHORIZED) {
            Log.e("BCLocationManager", "Location Service Permission is not granted.");
            return false;
        }
        BCLog.Log.d("BCLocationManager", "startUpdatingLocation");
        if (context == null)
            return false;

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (locationManager == null) {
            return false;
        }

        // Seeds the stored location from the fused provider's last known fix; a null result keeps
        // whatever was stored before.
        Location gpsLocation = locationManager.getLastKnownLocation(getProviderName());

        if (gpsLocation != null) {
            lastLocation = gpsLocation;
            BCLog.Log.d("BCLocationManager", "mLastKnownLocation:" + lastLocation.getProvider() + "," + lastLocation.toString());
        }

        registerLocationUpdates();

        setEnabled(true);

        return true;
    }

    /**
     * The same fixed provider name is used for the last known fix and for updates.
     */
    private String getProviderName() {
        return "fused";
    }

    /**
     * Stops the generation of location updates.
     */
    public void stopUpdatingLocation() {
        BCLog.Log.d("BCLocationManager", "stopUpdatingLocation");

        unregisterLocationUpdates();

        // Clearing the flag also makes any pending delayed re-registration skip its work.
        setEnabled(false);
    }

    @SuppressWarnings("ResourceType")
    private void registerLocationUpdates() {
        BCLog.Log.d("BCLocationManager", "registerLocationChanged");

        try {
            // The minimum interval is 10 * 60 * 1000 = 600000 ms (10 minutes), and the minimum
            // distance is 2000 metres. Any exception, such as a missing provider, is only logged.
            // Updates come on the main looper, since the caller's thread may have none.
            locationManager.requestLocationUpdates(getProviderName(), 10 * 60 * 1000, 2000f, locationListener, Looper.getMainLooper());
        } catch (Exception ex) {
            Log.e("BCLocationManager", getProviderName() + " does not exist.");
        }
    }

    private void unregisterLocationUpdates() {
        // The null check covers a stop call made before any successful start.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);

        BCLog.Log.d("BCLocationManager", "unregisterLocationChanged");
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                BCLog.Log.d("BCLocationManager", "location_change:" + location.getProvider() + "," + location.toString());
                // On the first fix there is nothing to lock on yet, so the field is set before the
                // synchronized block.
                if (lastLocation == null) {
                    lastLocation = location;
                }
                synchronized (lastLocation) {
                    lastLocation = location;
                }
                // Each fix is stored, but only passed on while enabled; after passing it on,
                // updates are paused so the next fix waits for re-registration.
                if (isEnabled()) {
                    locationCallback.onLocation(location);

                    unregisterLocationUpdates();

                    // register for location updates again after 10 minutes
                    Handler handler = new Handler();
                    // The Handler is bound to the current thread's looper, which is the main
                    // looper since updates are delivered there; the wait is 600000 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isEnabled()) {
                                registerLocationUpdates();
                            }
                        }
                    }, 10 * 60 * 1000);
                }
            }
        }
    };

}
