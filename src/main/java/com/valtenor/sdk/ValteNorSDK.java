package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Class to start or stop the ValteNor SDK service.
 */
public class ValteNorSDK
{
    /** The version of the ValteNor SDK */
    public static final String BC_SDK_VERSION = "2.0.0-rc-2";

    /** True to make the ValteNor SDK log to console / log to file (optional) */
    public static final boolean DBG = false;
    public static final boolean DBG_LOG_TO_FILE = false;
    private static final String TAG = "ValteNorSDK"; // used for Log.x

    /**
     * Held weakly so this static field does not keep the Context alive; it may return null once
     * collected.
     */
    private static WeakReference<Context> mWeakApplicationContext;

    public static Context getApplicationContext()
    {
        return mWeakApplicationContext != null ? mWeakApplicationContext.get() : null;
    }

    /**
     * Sets the optional developer configurable options, see the developer documentation for more details.
     * 
     * @param options the options for configuring the SDK.
     */
    public static void setOptions(Map<String, String> options)
    {
        // store the options
        ServiceLocator.getInstance().getSdkConfiguration().loadOptions(options);
    }

    /**
     * Sets the developer's app token.
     * 
     * The ValteNor SDK holds this token on behalf of the developer. If more than one app token set, the new token will overwrite the previous one. If any location data is cached on previous token, it will be cleared.
     * 
     * @param appToken The app token string.
     */
    public static void setAppToken(String appToken)
    {
        SdkConfiguration sdkConfiguration = ServiceLocator.getInstance().getSdkConfiguration();

        // When the configuration marks tokens as encrypted, the stored and compared value is the
        // decrypted token, not the string passed in.
        if (sdkConfiguration.isEncryptedToken()) {
            appToken = SecurityUtils.decrypt(appToken);
        }

        // if the provided token is different than the stored token, and the stored token is not blank, re-initialize the location data cached for the previous token
        if (!TextUtils2.isBlank(sdkConfiguration.getToken()) && !sdkConfiguration.getToken().equals(appToken)) {
            ServiceLocator.getInstance().getBeaconCache().removeFromCachesAll();
            ServiceLocator.getInstance().getAccountService().clearCachedApp();
            ServiceLocator.getInstance().getBeaconRegionManager().clearCachedRegions();
        }
        // store the app token
        sdkConfiguration.setToken(appToken);
    }

    /**
     * Provides the SDK the tracking identifier(s) representing a single, unique individual.
     * 
     * The trackingIdentifiers Map may contain any/all of the following identifiers: BC_TRACKING_IDENTIFIER_ADVERTISING_ID, BC_TRACKING_IDENTIFIER_DEVICE_ID.
     * 
     * @param trackingIdentifiers the tracking identifiers dictionary
     */
    public static void setTrackingIdentifiers(Map<String, String> trackingIdentifiers)
    {
        ServiceLocator.getInstance().getSdkConfiguration().storeTrackingIdentifiers(trackingIdentifiers);
    }

    /**
     * Provide your username and password credentials as a convenience to ValteNor SDK
     * 
     * @param username your ValteNor dev username
     * @param password your ValteNor dev password
     */
    public static void setCredentialsWithUserName(String username, String password)
    {
        SdkConfiguration configuration = ServiceLocator.getInstance().getSdkConfiguration();

        // Reset happens only if both the stored ID and the stored secret are non-blank and both
        // differ; changing only one of them keeps the configuration.
        if (!TextUtils2.isBlank(configuration.getAppId())
            && !configuration.getAppId().equals(username)
            && !TextUtils2.isBlank(configuration.getAppSecret())
            && !configuration.getAppSecret().equals(password))
        {
            // Stored credentials are not blank and different than the new ones
            ServiceLocator.getInstance().getBeaconCache().removeFromCachesAll();
        }

        // finally store the new credentials
        configuration.setCredentials(username, password);
    }

    /**
     * start purring with blue cats sdk service.
     * 
     * @param applicationContext the application context
     */
    public static void startPurring(Context applicationContext)
    {
        // The context is stored before starting the service so stopPurring can later find it.
        mWeakApplicationContext = new WeakReference<Context>(applicationContext);
        BCLog.Log.d(TAG, "startPurring");

        Intent startIntent = new Intent(applicationContext, ValteNorSDKService.class);
        applicationContext.startService(startIntent);
    }

    /**
     * start purring with blue cats sdk service but with app token.
     * 
     * @param applicationContext the application context
     * @param appToken app token
     */
    public static void startPurringWithAppToken(Context applicationContext, String appToken)
    {
        mWeakApplicationContext = new WeakReference<Context>(applicationContext);
        BCLog.Log.d(TAG, "startPurringWithAppToken");

        Intent startIntent = new Intent(applicationContext, ValteNorSDKService.class);
        // The token travels as an Intent extra to the service instead of being stored here;
        // setAppToken is not called on this path.
        startIntent.putExtra(EXTRA_APP_TOKEN, appToken);
        applicationContext.startService(startIntent);
    }

    /**
     * Stop Purring :(, stops the ValteNor SDK Service
     */
    public static void stopPurring()
    {
        // Falls back to the service's own context when the weak reference is unset or cleared; if
        // both are null, nothing is stopped and the cached app is kept.
        Context context = mWeakApplicationContext != null ? mWeakApplicationContext.get() : null;

        if (context == null) {
            context = ValteNorSDKService.getServiceContext();
        }

        if (context != null) {
            Intent stopIntent = new Intent(context, ValteNorSDKService.class);
            context.stopService(stopIntent);
            BCLog.Log.d(TAG, "stopPurring");
            ServiceLocator.getInstance().getAccountService().clearCachedApp();
        }
    }

    /**
     * Notifies the SDK service that the app's foreground activity was started.
     */
    public static void didEnterForeground()
    {
        ValteNorSDKService.didEnterForeground();
        BCLog.Log.d(TAG, "didEnterForeground");
    }

    /**
     * Notifies the SDK service that the app's foreground activity was stopped.
     */
    public static void didEnterBackground()
    {
        ValteNorSDKService.didEnterBackground();
        BCLog.Log.d(TAG, "didEnterBackground");
    }

    /**
     * Returns the status of the Valtenor SDK
     *
     * @return BCStatus
     */
    public static BCStatus getStatus()
    {
        final BCStatus status;

        // check if we've set an token previously
        final SdkConfiguration configuration = ServiceLocator.getInstance().getSdkConfiguration();
        // Without a configuration the result is never PURRING; a started, running service still
        // reports NEVER_PURRED because no credentials were given.
        if (configuration.isConfigured()) {
            if (!ValteNorSDKService.isRunning()) {
                status = BCStatus.BC_STATUS_STOPPED;
            } else {
                BCAppTokenVerificationStatus appTokenVerificationStatus = getAppTokenVerificationStatus();
                // INVALID and NOT_PROVIDED tokens always give PURRING_WITH_ERRORS, whatever the
                // network, location and Bluetooth state.
                if (appTokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED
                    || appTokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED)
                {
                    // service is running with a verified or not yet verified token
                    if (isNetworkReachable() && isLocationAuthorized() && isBluetoothEnabled()) {
                        // service has no errors
                        status = BCStatus.BC_STATUS_PURRING;
                    } else {
                        // network, location, or bluetooth is not turned on
                        status = BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
                    }
                } else {
                    // app token is invalid or not provided
                    status = BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
                }
            }
        } else {
            if (ValteNorSDKService.getServiceContext() == null) {
                // Service was never started
                status = BCStatus.BC_STATUS_NEVER_PURRED;
            } else {
                if (!ValteNorSDKService.isRunning()) {
                    // Service was started and now is stopped
                    status = BCStatus.BC_STATUS_STOPPED;
                } else {
                    // Service was started without app token credentials
                    status = BCStatus.BC_STATUS_NEVER_PURRED;
                }
            }
        }

        return status;
    }

    /**
     * checks the verification status of the app token.
     * 
     * @return the app token verification status
     */
    public static BCAppTokenVerificationStatus getAppTokenVerificationStatus()
    {
        final BCAppTokenVerificationStatus result;

        // A blank stored token wins over any status held by the account service; a null status
        // from the service means the token has not been checked yet.
        if (TextUtils2.isBlank(ServiceLocator.getInstance().getSdkConfiguration().getToken())) {
            result = BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED;
        } else if (ServiceLocator.getInstance().getAccountService().getAppTokenStatus() == null) {
            result = BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
        } else {
            result = ServiceLocator.getInstance().getAccountService().getAppTokenStatus();
        }

        return result;
    }

    /**
     * checks if network is reachable.
     * 
     * @return true if connectivity available
     */
    public static boolean isNetworkReachable()
    {
        // Reports false when the SDK is unconfigured or the service has no context, even if the
        // device is online.
        if (ServiceLocator.getInstance().getSdkConfiguration().isConfigured() && ValteNorSDKService.getServiceContext() != null) {
            return ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext());
        }

        return false;
    }

    /**
     * checks if GPS / Location services are on.
     * 
     * @return true if location is authorized
     */
    public static boolean isLocationAuthorized()
    {
        return LocationProvider.isAuthorized();
    }

    /**
     * checks if bluetooth is enabled
     */
    public static boolean isBluetoothEnabled()
    {
        boolean result = false;
        // Reports false when the SDK is unconfigured, without asking the beacon cache.
        if (ServiceLocator.getInstance().getSdkConfiguration().isConfigured()) {
            result = ServiceLocator.getInstance().getBeaconCache().isBluetoothEnabled();
        }
        return result;
    }

    /**
     * gets the current app configured with this SDK
     * 
     * @return app configured with this SDK
     */
    public static BCApp getCurrentApp()
    {
        return ServiceLocator.getInstance().getAccountService().getVerifiedApp();
    }

    /**
     * creates empty beacon
     * 
     * @return empty beacon
     */
    public static BCBeacon createEmptyBeacon()
    {
        return new BCBeaconInternal();
    }

    /**
     * creates empty site
     * 
     * @return empty site
     */
    public static BCSite createEmptySite()
    {
        return new BCSiteInternal();
    }

    /**
     * Keys for Intent extras used between the SDK and its service; changing a value breaks any
     * sender or receiver still using the old key.
     */
    public static final String EXTRA_APP_TOKEN = "ValteNorSDK_APP_TOKEN";

    // Beacon
    public static final String EXTRA_BEACON = "ValteNorSDK_BEACON";
    public static final String EXTRA_BEACONS = "ValteNorSDK_BEACONS";
    public static final String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";
    public static final String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";
    public static final String EXTRA_BEACON_VISIT = "ValteNorSDK_BEACON_VISIT";
    public static final String EXTRA_BEACON_VISITS = "ValteNorSDK_BEACON_VISITS";
    public static final String EXTRA_BEACON_INSIGHTS = "ValteNorSDK_BEACON_INSIGHTS";
    public static final String EXTRA_BEACON_MODES = "ValteNorSDK_BEACON_MODES";
    public static final String EXTRA_BEACON_LOUDNESSES = "ValteNorSDK_BEACON_LOUDNESSES";
    public static final String EXTRA_BEACON_MILK_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY";
    public static final String EXTRA_BEACON_SETTINGS_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY";
    public static final String EXTRA_BEACON_VERSION = "EXTRA_BEACON_VERSION";
    public static final String EXTRA_UUID = "ValteNorSDK_UUID";
    public static final String EXTRA_STATUS = "ValteNorSDK_STATUS";
    public static final String EXTRA_ERROR = "ValteNorSDK_ERROR";
    public static final String EXTRA_TARGET_SPEEDS = "ValteNorSDK_TARGET_SPEEDS";
    public static final String EXTRA_BEACON_FIRMWARE = "ValteNorSDK_BEACON_FIRMWARE";

    // Device
    public static final String EXTRA_DEVICE = "ValteNorSDK_DEVICE";

    // Site
    public static final String EXTRA_SITE = "ValteNorSDK_SITE";
    public static final String EXTRA_SITES = "ValteNorSDK_SITES";
    public static final String EXTRA_SITE_ID = "ValteNorSDK_SITE_ID";
    public static final String EXTRA_SITE_ACCESS_TYPES = "ValteNorSDK_SITE_ACCESS_TYPES";
    public static final String EXTRA_SITE_INSIGHTS = "ValteNorSDK_SITE_INSIGHTS";
    public static final String EXTRA_MICRO_LOCATION = "ValteNorSDK_MICRO_LOCATION";
    public static final String EXTRA_MICRO_LOCATIONS = "ValteNorSDK_MICRO_LOCATIONS";
    public static final String EXTRA_MARKERS = "ValteNorSDK_MARKERS";

    // Category
    public static final String EXTRA_CATEGORY = "ValteNorSDK_CATEGORY";
    public static final String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";
    public static final String EXTRA_CATEGORY_INSIGHTS = "ValteNorSDK_CATEGORY_INSIGHTS";

    // Broadcast intent extras
    public static final String EXTRA_START_PURRING = "ValteNorSDK_START_PURRING";
    public static final String EXTRA_APP = "ValteNorSDK_APP";
    public static final String EXTRA_APPS = "ValteNorSDK_APPS";
    public static final String EXTRA_OPERATION_TYPE = "ValteNorSDK_OPERATION_TYPE";
    public static final String EXTRA_APP_INSIGHTS = "ValteNorSDK_APP_INSIGHTS";
    public static final String EXTRA_RSSI = "ValteNorSDK_RSSI";
    public static final String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";
    public static final String EXTRA_EVENT = "ValteNorSDK_EVENT";
    public static final String EXTRA_EVENTS = "ValteNorSDK_EVENTS";
    public static final String EXTRA_ALERTS = "ValteNorSDK_ALERTS";

    // Person
    public static final String EXTRA_PERSON = "ValteNorSDK_PERSON";

    // Team
    public static final String EXTRA_TEAM = "ValteNorSDK_TEAM";
    public static final String EXTRA_TEAMS = "ValteNorSDK_TEAMS";
    public static final String EXTRA_TEAM_INVITE = "ValteNorSDK_TEAM_INVITE";
    public static final String EXTRA_TEAM_INVITES = "ValteNorSDK_TEAM_INVITES";
    public static final String EXTRA_TEAM_INSIGHTS = "ValteNorSDK_TEAM_INSIGHTS";
    public static final String EXTRA_TEAMMATES = "ValteNorSDK_TEAMMATES";

    public static final String EXTRA_PLATFORM_TYPES = "ValteNorSDK_PLATFORM_TYPES";
    public static final String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";

    /** Returned SDK status */
    public enum BCStatus
    {
        /** SDK has never been called. startPurringWithAppToken has never been called */
        BC_STATUS_NEVER_PURRED,

        /** SDK is running and ready */
        BC_STATUS_PURRING,

        /** SDK is running but with errors */
        BC_STATUS_PURRING_WITH_ERRORS,

        /** SDK was stopped. stopPurring was previously called */
        BC_STATUS_STOPPED,
    }

    /** Verification status of the app token. */
    public enum BCAppTokenVerificationStatus
    {
        /** setAppToken has not been called */
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED,

        /** App Token provided but not yet verified */
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,

        /** Successfully authenticated using provided App Token */
        BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,

        /** App Token is not valid */
        BC_APP_TOKEN_VERIFICATION_STATUS_INVALID,
    }

    /**
     * specifies a beaconSmoothingRSSI approach to stabilize the noise and loudness variation fluctuation
     */
    public static final String BC_OPTION_USE_RSSI_SMOOTHING = "BC_OPTION_USE_RSSI_SMOOTHING";

    /**
     * specifies the time interval in milliseconds for which cached app data should be refreshed
     */
    public static final String BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";

    /**
     * specifies this option to cache all beacons of the app configuration
     */
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";

    /**
     * specifies this option to automatically download sites nearby by your location.
     */
    public static final String BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION = "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION";

    /**
     * specifies this option to discover beacons nearby
     */
    public static final String BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";

    /**
     * specifies this option to utilize the ValteNor API to refresh the remote configuration
     */
    public static final String BC_OPTION_USE_API = "BC_OPTION_USE_API";

    /**
     * specifies this option to set the integer time interval in minutes for sampling beacons while the app is in the background and not being detected.
     */
    public static final String BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES = "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES";

    /**
     * specify whether the SDK will monitor the ValteNor region when it starts
     */
    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";

    /**
     * specify whether the SDK will monitor all available regions when it starts
     */
    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";

    /**
     * specifies this option to set the integer time interval in milliseconds for refreshing remote configuration.
     */
    public static final String BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";

    /**
     * enables local storage in the ValteNor SDK database
     */
    public static final String BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";

    /**
     * specify the base URL of the ValteNor API
     */
    public static final String BC_OPTION_API_BASE_URL = "BC_OPTION_API_BASE_URL";

    /**
     * specify whether to use the stage ValteNor API
     */
    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";

    /**
     * allows a developer to set how long cached values (from the server) will remain valid for, when no internet connection is available.
     */
    public static final String BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS";

    /**
     * enables or disables the beacon visit tracking.
     */
    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";

    /**
     * specifies whether to crowd source beacon updates
     */
    public static final String BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";

    /**
     * specifies the scan strategy used when the device saves energy.
     */
    public static final String BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY = "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY";

    /**
     * The Tracking Identifier you have for a particular user.
     *
     * To set this, put the identifier in the trackingIdentifiers map passed to setTrackingIdentifiers.
     */
    public static final String BC_TRACKING_IDENTIFIER_ADVERTISING_ID = "BC_TRACKING_IDENTIFIER_ADVERTISING_ID";

    /**
     * The identifier used to override a device identification.
     */
    public static final String BC_TRACKING_IDENTIFIER_DEVICE_ID = "BC_TRACKING_IDENTIFIER_DEVICE_ID";

}
