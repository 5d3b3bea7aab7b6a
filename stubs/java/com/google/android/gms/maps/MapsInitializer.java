/*
 * Stand-in for Google Play Services' MapsInitializer (not served): the stand-in map needs no setup.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return 0;
    }
}
