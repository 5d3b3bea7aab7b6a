/*
 * Holds the SDK's credentials and a string map of options, and answers typed reads of those
 * options with defaults and bounds. The constructor seeds default option values, loadOptions
 * overlays caller values, and each getter parses its string on every call, falling back when the
 * key is absent or the text is invalid. configure pushes credentials to the header store, requests
 * services from the ServiceLocator, applies visit tracking and registers callbacks. Only then does
 * it mark the configuration done, which setCredentials checks before pushing. saveOptions and
 * restoreOptions move the keys listed in optionKeys to and from the app's private shared
 * preferences, named after the package.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Stores the SDK options and the API credentials

class SdkConfiguration {

    // string constants
    private static String logTag = "BCConfigurator";
    /**
     * hasSyncedSites tests only whether this key is present in the package-named preferences; its
     * value is not read here.
     */
    private static String remoteConfigSyncedAtKey = "PREF_REMOTE_CONFIG_SYNCED_AT";
    private static String remoteConfigLastAttemptAtKey = "PREF_REMOTE_CONFIG_LAST_ATTEMPT_AT";

    // option keys that are saved to and restored from the shared preferences
    private static String[] optionKeys = {
            "BC_OPTION_USE_STAGE_API",

            "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED",

            "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP",

            "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP",

            "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES",

            "BC_OPTION_USE_LOCAL_STORAGE",

            "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP",

            "BC_OPTION_DISCOVER_BEACONS_NEARBY",

            "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",

            "BC_OPTION_USE_RSSI_SMOOTHING",

            "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES",

            // Option to override the API Base Url, empty by default
            "BC_OPTION_API_BASE_URL",

            "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION",

            // Remote config expiration time
            "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS",

            // Remote config Refresh time
            "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",

            "BC_OPTION_USE_API",

            "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY",

            "BC_OPTION_ENCRYPTED_TOKEN",

            "BC_OPTION_SCAN_TIME",

            "BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY",

            "BC_OPTION_SCANNER_FALLBACK"

    };

    /**
     * Boxed flag set to false by the constructor and to true only at the end of configure.
     */
    private Boolean configured;

    /**
     * Empty rather than null after construction; setToken, setCredentials and pushCredentials
     * treat a blank token as absent.
     */
    private String token;

    private String appId;

    private String appSecret;

    /**
     * Every value is a string that the getters parse on each call. It is backed by a
     * ConcurrentHashMap, so null keys and values are rejected.
     */
    private Map<String, String> options;

    public String getToken() {
        synchronized (token) {
            return this.token;
        }
    }

    public String getAppId() {
        synchronized (appId) {
            return this.appId;
        }
    }

    private void setAppId(String appId) {
        synchronized (this.appId) {
            this.appId = appId;
        }
    }

    public String getAppSecret() {
        synchronized (appSecret) {
            return this.appSecret;
        }
    }

    private void setAppSecret(String appSecret) {
        synchronized (this.appSecret) {
            this.appSecret = appSecret;
        }
    }

    /**
     * As with the other boolean getters, parseBoolean yields true only for the text true in any
     * letter case. A value such as yes or 1 reads as false, and so does a missing key.
     */
    public boolean isUseStageApi() {
        try {
            if (options.containsKey("BC_OPTION_USE_STAGE_API")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_STAGE_API"));
            }
        } catch (Exception e) {
            // do nothing
        }
        return false;
    }

    public boolean isBeaconVisitTrackingEnabled() {
        try {
            if (options.containsKey("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED"));
            }
        } catch (Exception e) {
            // do nothing
        }
        return false;
    }

    public boolean isMonitorValteNorRegionOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    public boolean isMonitorAllAvailableRegionsOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    public boolean isCrowdSourceBeaconUpdates() {
        try {
            if (options.containsKey("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    public boolean isUseLocalStorage() {
        try {
            if (options.containsKey("BC_OPTION_USE_LOCAL_STORAGE")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_LOCAL_STORAGE"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    public boolean isCacheAllBeaconsForApp() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    public boolean isDiscoverBeaconsNearby() {
        try {
            if (options.containsKey("BC_OPTION_DISCOVER_BEACONS_NEARBY")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_DISCOVER_BEACONS_NEARBY"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    public boolean isUseRssiSmoothing() {
        try {
            if (options.containsKey("BC_OPTION_USE_RSSI_SMOOTHING")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_RSSI_SMOOTHING"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    /**
     * Unlike the other boolean options, a missing key yields true here. A present value is still
     * parsed, so any text other than true turns it off.
     */
    public boolean isEnergySaverScanStrategy() {
        try {
            if (options.containsKey("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return true;
    }

    public boolean isCacheSitesNearbyByLocation() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    public boolean isEncryptedToken() {
        try {
            if (options.containsKey("BC_OPTION_ENCRYPTED_TOKEN")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_ENCRYPTED_TOKEN"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    public boolean isScannerFallback() {
        try {
            if (options.containsKey("BC_OPTION_SCANNER_FALLBACK")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_SCANNER_FALLBACK"));
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    /**
     * Returns defaultTime when the key is missing, the text is not a number or the number is not
     * positive. For example, 0 or abc both give the default, while 1500 gives 1500.
     */
    public long getScanTime(long defaultTime) {
        long newScanTime = defaultTime;
        if (options.containsKey("BC_OPTION_SCAN_TIME")) {
            try {
                newScanTime = Long.parseLong(options.get("BC_OPTION_SCAN_TIME"));
                newScanTime = (newScanTime > 0 ? newScanTime : defaultTime);
            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
            }
        }
        return newScanTime;
    }

    /**
     * Same rules as getScanTime: the caller's default stands unless the stored text parses to a
     * positive long.
     */
    public long getTimeBetweenScansHighFrequency(long defaultTimeBetweenScansHighFrequency) {
        long newTimeBetweenScansHighFrequency = defaultTimeBetweenScansHighFrequency;
        if (options.containsKey("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY")) {
            try {
                newTimeBetweenScansHighFrequency = Long.parseLong(options.get("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY"));
                newTimeBetweenScansHighFrequency = (newTimeBetweenScansHighFrequency > 0 ? newTimeBetweenScansHighFrequency : defaultTimeBetweenScansHighFrequency);
            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
            }
        }
        return newTimeBetweenScansHighFrequency;
    }

    /**
     * The result is never below 30000: a stored 5000 becomes 30000 and 120000 stays 120000.
     * Without the key, or when parsing fails, 600000 is returned, because the original value is
     * overwritten only after a successful parse.
     */
    public long getCacheRefreshTimeIntervalInMilliseconds() {
        long cacheRefreshTimeIntervalInMilliseconds = 600000;
        long originalCacheRefreshTimeIntervalInMilliseconds = 600000;
        if (options.containsKey("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            try {
                cacheRefreshTimeIntervalInMilliseconds = Long.parseLong(options.get("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
                originalCacheRefreshTimeIntervalInMilliseconds = cacheRefreshTimeIntervalInMilliseconds;
                cacheRefreshTimeIntervalInMilliseconds = cacheRefreshTimeIntervalInMilliseconds < 30000 ? 30000 : cacheRefreshTimeIntervalInMilliseconds;
            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
                cacheRefreshTimeIntervalInMilliseconds = originalCacheRefreshTimeIntervalInMilliseconds;
            }
        }
        return cacheRefreshTimeIntervalInMilliseconds;
    }

    /**
     * Zero, negative or unparsable values fall back to 259200000. The constructor also stores that
     * number as text, so the key is present unless loadOptions replaces it.
     */
    public long getRemoteConfigurationExpirationTimeIntervalInMilliseconds() {
        long remoteConfigurationExpirationTimeIntervalInMilliseconds = 259200000L;
        if (options.containsKey("BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS")) {
            try {
                remoteConfigurationExpirationTimeIntervalInMilliseconds = Long.parseLong(options.get("BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS"));
                remoteConfigurationExpirationTimeIntervalInMilliseconds = remoteConfigurationExpirationTimeIntervalInMilliseconds > 0 ? remoteConfigurationExpirationTimeIntervalInMilliseconds : 259200000L;
            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
                remoteConfigurationExpirationTimeIntervalInMilliseconds = 259200000L;
            }
        }
        return remoteConfigurationExpirationTimeIntervalInMilliseconds;
    }

    /**
     * Same fallback rules as the expiration interval, with 10800000 as the default. A parse
     * failure here is logged at debug level rather than error level.
     */
    public long getRemoteConfigurationRefreshTimeIntervalInMilliseconds() {
        long remoteConfigurationRefreshTimeIntervalInMilliseconds = 10800000L;
        if (options.containsKey("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            try {
                remoteConfigurationRefreshTimeIntervalInMilliseconds = Long.parseLong(options.get("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
                remoteConfigurationRefreshTimeIntervalInMilliseconds = remoteConfigurationRefreshTimeIntervalInMilliseconds > 0 ? remoteConfigurationRefreshTimeIntervalInMilliseconds : 10800000L;
            } catch (NumberFormatException e) {
                BCLog.Log.d(logTag, e.toString());
                remoteConfigurationRefreshTimeIntervalInMilliseconds = 10800000L;
            }
        }
        return remoteConfigurationRefreshTimeIntervalInMilliseconds;
    }

    /**
     * The constructor stores an empty string for this key and values are never removed, so by
     * default the result is blank rather than null.
     */
    public String getApiBaseUrl() {
        String configuredBaseUrl = null;
        if (options.containsKey("BC_OPTION_API_BASE_URL")) {
            configuredBaseUrl = options.get("BC_OPTION_API_BASE_URL");
        }
        return configuredBaseUrl;
    }

    /**
     * The stage flag takes priority over any configured base URL. Otherwise a blank configured
     * URL, including the empty default, falls back to the fixed production address.
     */
    public String resolveApiBaseUrl() {
        String resolvedBaseUrl;
        if (isUseStageApi()) {
            resolvedBaseUrl = "https://stage.api.valtenor.com";
        } else {
            resolvedBaseUrl = getApiBaseUrl();
            if (TextUtils2.isBlank(resolvedBaseUrl)) {
                resolvedBaseUrl = "https://api.valtenor.com";
            }
        }
        return resolvedBaseUrl;
    }

    /**
     * Defaults to 5 and never goes below 1: a stored 0 or -3 gives 1. The text is parsed as an
     * int, so a number outside the int range fails parsing and keeps 5.
     */
    public long getDeepSleepWakeupTimeIntervalInMinutes() {
        long sleepTimeInMinutes = 5;

        if (options.containsKey("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES")) {
            try {
                sleepTimeInMinutes = Integer.parseInt(options.get("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES"));
                sleepTimeInMinutes = sleepTimeInMinutes >= 1 ? sleepTimeInMinutes : 1;
            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
            }
        }
        return sleepTimeInMinutes;
    }

    /**
     * No try block is used here because parseBoolean does not throw; any text other than true
     * gives false.
     */
    public boolean isUseApi() {
        boolean useApi = false;
        if (options.containsKey("BC_OPTION_USE_API")) {
            useApi = Boolean.parseBoolean(options.get("BC_OPTION_USE_API"));
        }
        return useApi;
    }

    /**
     * True once the stored preferences hold a sync time, even when the in-memory sync times were
     * reset.
     */
    public boolean hasSyncedSites() {
        // Returns false when the service has no context yet, even if a sync time was stored
        // earlier.
        Context context = ValteNorSDKService.getServiceContext();
        return context != null && context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .contains(remoteConfigSyncedAtKey);
    }

    public Boolean isConfigured() {
        synchronized (configured) {
            return configured;
        }
    }

    private void setConfigured(boolean configured) {
        synchronized (this.configured) {
            this.configured = configured;
        }
    }

    /**
     * Fields start as empty strings rather than null. Defaults are stored as text so the getters
     * parse them the same way as loaded values. Options without a default here, such as the scan
     * time, fall back inside their getters.
     */
    public SdkConfiguration() {
        configured = false;
        token = "";
        appId = "";
        appSecret = "";
        options = new ConcurrentHashMap<>();

        // default settings
        options.put("BC_OPTION_USE_STAGE_API", "false");
        options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "true");
        options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", "true");
        options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", "true");
        options.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "true");
        options.put("BC_OPTION_USE_LOCAL_STORAGE", "true");
        options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", "false");
        options.put("BC_OPTION_DISCOVER_BEACONS_NEARBY", "true");
        options.put("BC_OPTION_USE_API", "true");
        options.put("BC_OPTION_USE_RSSI_SMOOTHING", "true");
        options.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
        options.put("BC_OPTION_API_BASE_URL", "");
        options.put("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY", "true");
        options.put("BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(259200000L));
        options.put("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(10800000L));
    }

    /**
     * Merges rather than replaces: each given key overwrites the same key and all other entries
     * stay. Keys outside optionKeys are kept in memory, but saveOptions never persists them. A
     * null or empty map changes nothing, while a null value inside the map is rejected by the
     * backing ConcurrentHashMap.
     */
    public void loadOptions(Map<String, String> options) {
        if (options == null || options.size() == 0) {
            return;
        }

        for (String key : options.keySet()) {
            this.options.put(key, options.get(key));
        }
    }

    // Token
    public void setToken(String token) {
        // The token reaches the header store at once, whether or not configure has run. When both
        // the app id and app secret are non-blank it is sent together with them; otherwise it is
        // sent alone.
        synchronized (this.token) {
            this.token = token;
        }
        HeaderStore headerStore = ServiceLocator.getInstance().getHeaderStore();
        if (!TextUtils2.isBlank(getAppId()) && !TextUtils2.isBlank(getAppSecret())) {
            headerStore.setCredentialsParts(token, getAppId(), getAppSecret());
        } else {
            headerStore.setCredentials(token);
        }
    }

    /**
     * The new pair is pushed to the header store only when a non-blank token exists and configure
     * has finished. Otherwise it takes effect through the next configure or setToken call, which
     * read the stored pair.
     */
    public void setCredentials(String appId, String appSecret) {
        setAppId(appId);
        setAppSecret(appSecret);
        if (!TextUtils2.isBlank(getToken()) && this.isConfigured()) {
            ServiceLocator.getInstance().getHeaderStore().setCredentialsParts(getToken(), getAppId(), getAppSecret());
        }
    }

    /**
     * Only non-blank identifiers are stored, as entries in the options map under their own keys.
     * These keys are not in optionKeys, so they are never saved to preferences. A new advertising
     * id also makes the identity provider reset its advertising identifier.
     */
    public void storeTrackingIdentifiers(Map<String, String> parameters) {
        if (parameters != null) {
            String advertisingId = parameters.get("BC_TRACKING_IDENTIFIER_ADVERTISING_ID");
            if (!TextUtils2.isBlank(advertisingId)) {
                options.put("BC_TRACKING_IDENTIFIER_ADVERTISING_ID", advertisingId);
                ServiceLocator.getInstance().getIdentityProvider().resetAdvertisingIdentifier();
            }

            String deviceId = parameters.get("BC_TRACKING_IDENTIFIER_DEVICE_ID");
            if (!TextUtils2.isBlank(deviceId)) {
                options.put("BC_TRACKING_IDENTIFIER_DEVICE_ID", deviceId);
            }
        }
    }

    /**
     * Null until storeTrackingIdentifiers has stored a non-blank advertising id.
     */
    public String getAdvertisingId() {
        return options.get("BC_TRACKING_IDENTIFIER_ADVERTISING_ID");
    }

    /**
     * When the stored token is blank nothing happens and the callback is never called. The check
     * uses the stored token, while the token argument is the one sent for verification. On
     * success, if caching all beacons for the app is enabled, the beacon cache syncs when a
     * refresh is due, before the caller's callback runs.
     */
    public void verifyAppWithCallback(String token, final BCAccountManagerCallback callback) {
        if (!TextUtils2.isBlank(getToken())) {
            BCLog.Log.d(logTag, "verifyAppWithToken with callback");

            // Each event is forwarded only when a callback was given, so passing null is allowed.
            ServiceLocator.getInstance().getAccountService().verifyAppWithToken(token, new BCAccountManagerCallback() {
                @Override
                public void onDidVerifyApp(BCApp app) {
                    if (isCacheAllBeaconsForApp()) {
                        ServiceLocator.getInstance().getBeaconCache().syncIfRefreshDue();
                    }
                    if (callback != null) {
                        callback.onDidVerifyApp(app);
                    }
                }

                @Override
                public void onDidLogOff() {
                    if (callback != null) {
                        callback.onDidLogOff();
                    }
                }

                @Override
                public void onDidLogInPerson(BCPerson person) {
                    if (callback != null) {
                        callback.onDidLogInPerson(person);
                    }
                }

                @Override
                public void onDidFailWithError(BCError error) {
                    if (callback != null) {
                        callback.onDidFailWithError(error);
                    }
                }
            });
        }
    }

    public void configure() {
        BCLog.Log.d(logTag, "configureValteNorSDK");

        // Credentials go to the header store before any service is requested from the locator.
        this.pushCredentials();

        // Initializing the services
        ServiceLocator.getInstance().getLocationProvider();
        // These calls are made only to obtain each service from the locator; their results are
        // discarded.
        ServiceLocator.getInstance().getIdentityProvider();
        ServiceLocator.getInstance().getBeaconCache();
        ServiceLocator.getInstance().getSiteCacheManager();
        ServiceLocator.getInstance().getUploadOperationManager();
        ServiceLocator.getInstance().getDownloadOperationManager();

        this.applyVisitTracking();
        this.registerServicesAndCallbacks();
        // Set last, so setCredentials pushes new credentials on its own only after the whole
        // setup, including callback registration, has run.
        this.setConfigured(true);
    }

    /**
     * Does nothing when the token is blank. Otherwise it makes the same choice as setToken between
     * sending the token with the app id and secret or alone.
     */
    private void pushCredentials() {
        HeaderStore headerStore = ServiceLocator.getInstance().getHeaderStore();
        if (!TextUtils2.isBlank(getToken())) {
            if (!TextUtils2.isBlank(getAppId()) && !TextUtils2.isBlank(getAppSecret())) {
                headerStore.setCredentialsParts(getToken(), getAppId(), getAppSecret());
            } else {
                headerStore.setCredentials(getToken());
            }
        }
    }

    /**
     * The visit tracker's running state follows the option each time configure runs; the
     * constructor's default enables it.
     */
    private void applyVisitTracking() {
        // Pass the beacon visit tracking setting on to the scheduler
        ServiceLocator.getInstance().getBeaconVisitTracker().setRunning(this.isBeaconVisitTrackingEnabled());
    }

    private void registerServicesAndCallbacks() {
        // Register for inbound callbacks
        BCEventManager.getInstance().registerValteNorSDKServiceCallback();
        BCEventManager.getInstance().registerValteNorSDKCallback();
        ServiceLocator.getInstance().getBeaconVisitTracker().register();
        ServiceLocator.getInstance().getBeaconExitMonitor().register();
        ServiceLocator.getInstance().getBeaconRegionManager().registerServiceCallback();
    }

    /**
     * Only keys in optionKeys with non-blank values are written. The empty default base URL is
     * therefore never saved, and a blank value leaves any previously saved value in place. commit
     * writes synchronously and returns when the write has finished.
     */
    public void saveOptions(Context context) {
        // save settings into device shared preferences
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // loop on valid option keys
        for (String key : optionKeys) {
            if (options.containsKey(key) && !TextUtils2.isBlank(options.get(key))) {
                editor.putString(key, options.get(key));
                BCLog.Log.d(logTag, "saving " + key + ": " + options.get(key));
            }
        }

        editor.commit();
    }

    /**
     * Returns null when the service has no context; otherwise it returns a new map holding each
     * non-blank stored value for a key in optionKeys. This object's options are left untouched,
     * and loadOptions accepts the returned map to apply it.
     */
    public Map<String, String> restoreOptions() {
        // temporary map
        Map<String, String> tempOptions = null;

        Context context = ValteNorSDKService.getServiceContext();

        if (context == null) {
            return tempOptions;
        }

        // load settings from device shared preferences
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // allocate map
        tempOptions = new HashMap<>();

        // loop on valid option keys
        for (String key : optionKeys) {

            // read string from the device
            String value = preferences.getString(key, "");

            // add to the options map if the setting is not blank
            if (!TextUtils2.isBlank(value)) {
                tempOptions.put(key, value);

                BCLog.Log.d(logTag, "restoring " + key + ": " + value);
            }
        }

        return tempOptions;
    }

}
