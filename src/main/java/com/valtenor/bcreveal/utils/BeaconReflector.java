package com.valtenor.bcreveal.utils;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconCommandCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class contains reflection code to call internal beacon methods of the SDK.
 */
public class BeaconReflector {

    /*
     * Reflects into the SDK's internal beacon class to get the cached beacon for the given beacon.
     * Returns null if the call fails.
     */
    public static BCBeacon getCachedBeacon(BCBeacon beacon) {
        BCBeacon ret = null;
        try {
            // The class is looked up by name at run time, so renaming it in the SDK gives
            // ClassNotFoundException and a null result rather than a build error.
            Class c = Class.forName("com.valtenor.sdk.BCBeaconInternal");

            Method method = c.getDeclaredMethod("getCachedBeaconForBeacon", BCBeacon.class);
            // Needed because the method is not public; without it invoke throws
            // IllegalAccessException.
            method.setAccessible(true);
            // The beacon is passed both as receiver and as argument; if the method is static the
            // receiver is ignored.
            ret = (BCBeacon) method.invoke(beacon, beacon);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }


        // Null whenever any reflective step fails, since every exception is only printed; callers
        // must check for null.
        return ret;
    }

    /*
     * Pushes the beacon's settings to the beacon through the SDK's internal updateSettingsInBeacon method.
     */
    public static void pushSettingsToBeacon(BCBeacon beacon, BCBeaconCommandCallback callback) {

        try {
            Class c = Class.forName("com.valtenor.sdk.BCBeaconInternal");
            // The parameter types must match the SDK signature exactly, or getDeclaredMethod
            // throws NoSuchMethodException.
            Method method = c.getDeclaredMethod("updateSettingsInBeacon", BCBeacon.class, BCBeaconCommandCallback.class);
            method.setAccessible(true);
            // On any failure the exception is only printed and the callback is never invoked here,
            // so a caller waiting on it may wait forever.
            method.invoke(beacon, beacon, callback);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }


}
