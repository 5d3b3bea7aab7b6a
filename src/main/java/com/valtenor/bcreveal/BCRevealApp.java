package com.valtenor.bcreveal;

import android.app.Application;
import android.content.Context;

import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.ValteNorSDK;

/**
 * The application: the person who is logged in, the keys the screens pass their arguments under,
 * and the start of the SDK.
 */
public class BCRevealApp extends Application {

    /** The person whose credentials were verified at login. */
    public static BCPerson currentPerson;

    /** The proximity UUID the system assigns to the app's own regions. */
    public static String uuid = "61687109-905F-4436-91F8-E602F514C96D";

    /** Turns on extra logging. */
    public static boolean enabled = false;

    // Argument keys
    public static final String modeKey = "mode";
    /**
     * Each of these is a key under which a screen's arguments are put and read back. A renamed
     * literal only works if the writer and the reader both use the constant.
     */
    public static final String fromKey = "from";
    public static final String itemKey = "item";
    public static final String item2Key = "item2";
    public static final String itemsKey = "items";
    public static final String fromTeamKey = "team";
    public static final String fromSiteKey = "site";
    public static final String fromBeaconKey = "beacon";
    public static final String fromBeacon2Key = "beacon2";
    public static final String fromPersonKey = "person";
    public static final String fromBeaconVersionKey = "beaconVersion";
    public static final String fromBeaconPendingVersionKey = "beaconPendingVersion";

    // The beacon editor's names for the same keys
    public static final String keySource = fromKey;
    /**
     * These are aliases, not separate keys. keySource, keyBeacon, keyEditBeacon and keyTeam read
     * the same entries as fromKey, fromBeaconKey, fromBeacon2Key and fromTeamKey.
     */
    public static final String keyBeacon = fromBeaconKey;
    public static final String keyEditBeacon = fromBeacon2Key;
    public static final String keyTeam = fromTeamKey;

    // Values of fromKey: the screen an editor was opened from
    public static final String teamKey = "fromTeam";
    /**
     * The names cross over. teamKey holds "fromTeam" and is a value stored under fromKey.
     * fromTeamKey holds "team" and is a key.
     */
    public static final String siteKey = "fromSite";
    public static final String beaconKey = "fromBeacon";
    public static final String mapKey = "fromMap";
    public static final String snifferKey = "fromSniffer";
    public static final String teammatesKey = "fromTeammates";
    /**
     * This equals beaconKey, so a check against either constant matches the same source screen.
     */
    public static final String sourceBeaconEdit = beaconKey;

    // Values of modeKey
    public static final String fromValueAddKey = "add";
    /**
     * These two go under modeKey, not fromKey.
     */
    public static final String fromValueEditKey = "edit";

    /**
     * Starts the SDK with the app's own token so that it can verify the credentials set on it.
     * The token is set before the start, so the service also restores the options it saved, such
     * as the API base URL.
     */
    public static void startValteNor(Context context) {
        ValteNorSDK.setAppToken(context.getString(R.string.app_token));
        ValteNorSDK.startPurring(context);
    }
}
