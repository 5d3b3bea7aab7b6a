/*
 * Persists two beacon-region cache values in the app's default SharedPreferences: the time of the
 * next region-cache attempt, stored as epoch milliseconds, and the known regions, stored as one
 * JSON array string and rebuilt into an identifier-keyed map on load. Each value has a load, a
 * store and a clear method that share the same key. Every write uses commit, so the value is
 * written before the method returns. Callers reach it through the shared singleton.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BCSharedPreferencesManager {
    private static final String TAG = "BCSharedPreferencesManager";
    private static final String BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT = "BC_PREF_REGION_CACHE_NEXT_ATTEMP_AT";
    private static final String BC_PREF_BEACON_REGION_FOR_IDENTIFIER = "BC_PREF_BEACON_REGION_FOR_IDENTIFIER";

    /**
     * Holder idiom: the JVM creates the instance when this nested class is first loaded, which
     * happens on the first getInstance call, and class initialization makes that creation happen
     * once across threads.
     */
    private static class InstanceHolder {
        static final BCSharedPreferencesManager instance = new BCSharedPreferencesManager();
    }

    public static BCSharedPreferencesManager getInstance() {
        return BCSharedPreferencesManager.InstanceHolder.instance;
    }

    /**
     * Returns null both when the key is absent and when it holds 0 or less; storing a null Date
     * writes 0, so store(null) followed by load gives null.
     */
    public Date loadBeaconRegionCacheNextAttemptAt(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPref.contains(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT)) {
            long timeInMillis = sharedPref.getLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT, 0);
            if (timeInMillis > 0) {
                return new Date(timeInMillis);
            }
        }

        return null;
    }

    /**
     * Never returns null: a missing key or an empty string yields an empty map. Regions are keyed
     * by getIdentifier, so if two stored regions share an identifier, the later one in the array
     * replaces the earlier.
     */
    public Map<String, BCBeaconRegion> loadBeaconRegionForRegionIdentifier(Context context) {
        Map<String, BCBeaconRegion> regionsOut = new HashMap<String, BCBeaconRegion>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.contains(BC_PREF_BEACON_REGION_FOR_IDENTIFIER)) {
            String regionsJson = sharedPref.getString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER, "");
            if (!regionsJson.isEmpty()) {
                BCBeaconRegion[] bReg = GsonHolder.getGson().fromJson(regionsJson, com.valtenor.sdk.BCBeaconRegion[].class);
                List<BCBeaconRegion> regions = Arrays.asList(bReg);
                for (BCBeaconRegion reg : regions) {
                    regionsOut.put(reg.getIdentifier(), reg);
                }
            }
        }
        return regionsOut;
    }

    public void storeBeaconRegionCacheNextAttemptAt(Context context, Date nextAt) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // store in milliseconds as a long
        editor.putLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT, (nextAt == null ? 0L : nextAt.getTime())).commit();
    }

    /**
     * Only the map's values are saved; the keys are rebuilt from each region's identifier when
     * loaded. A JSONException is logged and nothing is written.
     */
    public void storeBeaconRegionForRegionIdentifier(Context context, Map<String, BCBeaconRegion> map) {
        try {
            List<BCBeaconRegion> mapAsList = new ArrayList<BCBeaconRegion>(map.values());
            String json = GsonHolder.getGson().toJson(mapAsList, List.class);
            JSONArray jsonObject = new JSONArray(json);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER, jsonObject.toString()).commit();

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void clearBeaconRegionCacheNextAttemptAt(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT).commit();
    }

    public void clearBeaconRegionForRegionIdentifier(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(BC_PREF_BEACON_REGION_FOR_IDENTIFIER).commit();
    }

}
