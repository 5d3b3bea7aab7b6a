/*
 * Keeps the SDK's account session state and fetches it from the remote service: user credentials,
 * an app token, and five lookup lists. Each request is a GetObjectsOperation given a type and a
 * relative URL, and its listener writes the result into this object's fields, so callers read
 * outcomes through the getters or their BCAccountManagerCallback. A verified app is cached in
 * SharedPreferences as encrypted JSON carrying the SHA-256 hex of its token, and is reused only
 * for the same token while recent. Credential checks wait for the SDK service when it has no
 * context yet, and a successful login reloads the lookup lists.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance is reached through ServiceLocator; its fields are filled asynchronously by
 * operation callbacks, so getters may return null until the matching request has completed.
 */
public class BCAccountManager {

    protected static final String TAG = "BCAccountManager";

    /**
     * Fixed SharedPreferences key under which saveCachedApp, clearCachedApp and restoreCachedApp
     * store, remove and read the encrypted app JSON.
     */
    private static final String BC_CACHED_DATA_APP_VERIFIED_APP = "BC_CACHED_DATA_APP_VERIFIED_APP";

    private String mUserName;
    private String mPassword;
    private String mAppToken;

    /**
     * Set only by a successful credential check and cleared by logOff; isLoggedIn is true exactly
     * when this is non-null.
     */
    private BCPerson mLoggedInPerson;

    /**
     * The lookup lists are volatile and read and written through synchronized methods, so a list
     * replaced by an operation listener is visible to readers on other threads; each stays null
     * until its first successful load, and a failed load leaves the previous list in place.
     */
    private volatile List<BCPlatformType> mPlatformTypes;
    private volatile List<BCBeaconLoudness> mBeaconLoudnesses;
    private volatile List<BCTargetSpeed> mTargetSpeeds;
    private volatile List<BCSiteAccessType> mSiteAccessTypes;
    private volatile List<BCBeaconMode> mBeaconModes;

    /**
     * The app from the last successful token check or cache restore; verifyAppWithToken and
     * attemptAppRestoreAndVerifyWithToken update it together with mAppTokenStatus.
     */
    private BCApp mVerifiedApp;
    private ValteNorSDK.BCAppTokenVerificationStatus mAppTokenStatus;

    /**
     * Callback held while verifyCredentials waits for the SDK service; onDidStartService in
     * mValteNorSDKServiceCallback passes it to the credential request.
     */
    private BCAccountManagerCallback mVerifyCredentialsCallback;

    /**
     * Returns the instance owned by ServiceLocator rather than one created here, so all callers
     * share the same session state.
     */
    public static BCAccountManager getInstance() {
        return ServiceLocator.getInstance().getAccountService();
    }

    public String getAppToken() {
        return mAppToken;
    }

    public void setAppToken(String mAppToken) {
        this.mAppToken = mAppToken;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public BCPerson getLoggedInPerson() {
        return mLoggedInPerson;
    }

    private void setLoggedInPerson(BCPerson loggedInPerson) {
        this.mLoggedInPerson = loggedInPerson;
    }

    public BCApp getVerifiedApp() {
        return mVerifiedApp;
    }

    private void setVerifiedApp(BCApp app) {
        mVerifiedApp = app;
    }

    public ValteNorSDK.BCAppTokenVerificationStatus getAppTokenStatus() {
        return mAppTokenStatus;
    }

    private void setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus status) {
        mAppTokenStatus = status;
    }

    /**
     * Returns the stored list reference itself, so callers see the list exactly as the load
     * callback stored it, or null before any load succeeded.
     */
    public synchronized List<BCPlatformType> getPlatformTypes() {
        return mPlatformTypes;
    }

    private synchronized void setPlatformTypes(List<BCPlatformType> platformTypes) {
        this.mPlatformTypes = platformTypes;
    }

    public synchronized List<BCBeaconLoudness> getBeaconLoudnesses() {
        return mBeaconLoudnesses;
    }

    private synchronized void setBeaconLoudnesses(List<BCBeaconLoudness> beaconLoudnesses) {
        this.mBeaconLoudnesses = beaconLoudnesses;
    }

    public synchronized List<BCTargetSpeed> getTargetSpeeds() {
        return mTargetSpeeds;
    }

    private synchronized void setTargetSpeeds(List<BCTargetSpeed> targetSpeeds) {
        mTargetSpeeds = targetSpeeds;
    }

    public synchronized List<BCSiteAccessType> getSiteAccessTypes() {
        return mSiteAccessTypes;
    }

    private synchronized void setSiteAccessTypes(List<BCSiteAccessType> siteAccessTypes) {
        mSiteAccessTypes = siteAccessTypes;
    }

    public synchronized List<BCBeaconMode> getBeaconModes() {
        return mBeaconModes;
    }

    private synchronized void setBeaconModes(List<BCBeaconMode> beaconModes) {
        mBeaconModes = beaconModes;
    }

    public boolean isLoggedIn() {
        return mLoggedInPerson != null;
    }

    /**
     * If ValteNorSDKService has no context yet, the callback is stored and the request is deferred
     * until the service reports it has started; otherwise the request goes out at once. Either way
     * the result arrives asynchronously through the callback.
     */
    public void verifyCredentials(final BCAccountManagerCallback callback) {
        BCLog.Log.d(TAG, "verifyCredentials");

        if (ValteNorSDKService.getServiceContext() == null) {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            mVerifyCredentialsCallback = callback;
            ValteNorSDKService
                    .registerValteNorSDKServiceCallback(getClass().getName(),
                            mValteNorSDKServiceCallback);
        } else {
            doOperationForVerifyingCredentials(callback);
        }
    }

    /**
     * Serializes the app to JSON with the shared Gson instance, encrypts it with SecurityUtils and
     * writes it under the fixed key in a private preferences file named after the package. Nothing
     * is saved when the service has no context, so the app then exists only in memory as
     * mVerifiedApp.
     */
    private void saveCachedApp(final BCApp app) {
        Context context = ValteNorSDKService.getServiceContext();

        if (context == null) {
            BCLog.Log.d(TAG, "saveCachedApp - service is null");
        } else {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            String appStr = GsonHolder.getGson().toJson(app, BCApp.class);
            String encryptedAppStr = SecurityUtils.encrypt(appStr);

            // commit writes synchronously, so a restore right after this call reads the new value.
            editor.putString(BC_CACHED_DATA_APP_VERIFIED_APP, encryptedAppStr).commit();
            BCLog.Log.d(TAG, "saveCachedApp - saved");
        }
    }

    /**
     * Removes only the cached app entry from the package-named preferences file; does nothing but
     * log when the service context is absent.
     */
    public void clearCachedApp() {
        Context context = ValteNorSDKService.getServiceContext();

        if (context == null) {
            BCLog.Log.d(TAG, "clearCacheApp - service is null");
        } else {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.remove(BC_CACHED_DATA_APP_VERIFIED_APP).commit();
            BCLog.Log.d(TAG, "clearCacheApp - cleared");
        }
    }

    /**
     * Reads the same key saveCachedApp writes, decrypts it and parses it back into a BCApp.
     * Returns null when there is no context, and also when decrypting or parsing throws, because
     * the catch turns any exception into a logged message.
     */
    private BCApp restoreCachedApp() {
        BCApp app = null;

        Context context = ValteNorSDKService.getServiceContext();

        if (context == null) {
            BCLog.Log.d(TAG, "restoreAppVerificationStatus-service is null");
        } else {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String encryptedBcAppStr = sharedPref.getString(BC_CACHED_DATA_APP_VERIFIED_APP, null);
            try {
                String decryptedBcAppStr = SecurityUtils.decrypt(encryptedBcAppStr);
                JsonElement decryptedElement = new JsonParser().parse(decryptedBcAppStr);
                app = GsonHolder.getGson().fromJson(decryptedElement, BCApp.class);
            } catch (Exception e) {
                BCLog.Log.d(TAG, "restore bcapp fail." + e.toString());
            }
        }

        return app;
    }

    /**
     * Restores the cached app without a network call when it was verified with this same token
     * within the remote configuration expiry interval; a blank token returns without touching
     * anything. On a match the in-memory app is set or refreshed and the status becomes VERIFIED;
     * with a missing cache, another token or an expired entry the cached entry is removed, while
     * the in-memory app and status are left as they were.
     */
    public void attemptAppRestoreAndVerifyWithToken(String appToken) {
        if (TextUtils2.isBlank(appToken)) {
            return;
        }

        BCApp app = restoreCachedApp();

        boolean isSameToken = false;
        boolean isTimeValid = false;

        // A missing cache or an app without a verification code counts as a different token.
        if (app  == null || app.getVerificationCode() == null) {
            isSameToken = false;
        } else {
            // The cache holds the SHA-256 hex of the token, so the new token is hashed before
            // comparing, ignoring the case of the hex digits.
            isSameToken = app
                    .getVerificationCode()
                    .equalsIgnoreCase(
                            SecurityUtils.sha256Hex(appToken));
        }

        // the cached app is only reused if it was verified with this token recently enough
        isTimeValid = isSameToken && app.wasVerifiedWithinTimeInterval(
                ServiceLocator.getInstance().getSdkConfiguration().getRemoteConfigurationExpirationTimeIntervalInMilliseconds());

        // isTimeValid can be true only when isSameToken is, and the && in its computation also
        // guarantees app is non-null when wasVerifiedWithinTimeInterval runs.
        if (isSameToken && isTimeValid) {
            // When an app object already exists it is updated in place instead of replaced, so
            // references to it held elsewhere see the restored values.
            if (getVerifiedApp() == null) {
                setVerifiedApp(app);
            } else {
                getVerifiedApp().copyApiPropertiesFromApp(app);
            }
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        } else {
            clearCachedApp();
        }
    }

    /**
     * Requests apps/<token> from the service. On success the returned app is stamped with the
     * token hash and the current time, becomes the verified app, is cached and is passed to the
     * callback; on failure the status is downgraded and the cache cleared. The callback may be
     * null.
     */
    public void verifyAppWithToken(final String token, final BCAccountManagerCallback callback) {
        BCLog.Log.d(TAG, "verifyAppWithToken");

        // If the current verified app was checked against a different token, its status drops to
        // NOT_VERIFIED at once, before the request answers, so getAppTokenStatus does not report
        // the old token's result in the meantime.
        if (getVerifiedApp() != null && getVerifiedApp().getVerificationCode() != null && !getVerifiedApp()
                .getVerificationCode().equalsIgnoreCase(SecurityUtils.sha256Hex
                        (token))) {
            setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
        }

        GetObjectsOperation operation = new GetObjectsOperation();

        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);

        // The raw token becomes a path segment; for a token abc the URL is apps/abc.
        String relativePath = String.format("apps/%s", token);
        operation.setUrl(relativePath);

        operation.start(new OperationListener() {

            @Override
            public void onOperationProgress(BCOperation o, Bundle progress) {
                // ignore
            }

            @Override
            public void onOperationFailed(BCOperation o, BCError e) {
                BCLog.Log.d(TAG, "Operation failed with error " + e.toString() + ".");
                // A 401 status marks the token INVALID; any other status, such as 500, marks it
                // only NOT_VERIFIED.
                if (e.getStatusCode() == 401) {
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
                } else {
                    setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
                }

                // Both failure kinds drop the cached entry so a later
                // attemptAppRestoreAndVerifyWithToken cannot reuse it, though mVerifiedApp itself
                // stays set.
                clearCachedApp();

                if (callback != null) {
                    callback.onDidFailWithError(e);
                }
            }

            @Override
            public void onOperationComplete(BCOperation o, Bundle result) {
                BCLog.Log.d(TAG, "Operation succeeded for " + o.getType() + ".");

                BCApp app = result.getParcelable("ValteNorSDK_APP");

                // The verification code and time are set here rather than taken from the response;
                // attemptAppRestoreAndVerifyWithToken later compares against this hash and this
                // time.
                app.setVerifcationCode(SecurityUtils.sha256Hex(token));
                app.setVerifiedAt(new Date());

                // Replaces the previous app object rather than copying into it, unlike the restore
                // path.
                setVerifiedApp(app);
                setAppTokenStatus(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);

                // Saved after the in-memory fields are set; if no service context exists it is not
                // cached at all.
                saveCachedApp(app);

                if (callback != null) {
                    callback.onDidVerifyApp(getVerifiedApp());
                }
            }
        });
    }

    /**
     * Clears the person and resets the shared header store before the callback runs; the cached
     * app and token status stay.
     */
    public void logOff(BCAccountManagerCallback callback) {
        BCLog.Log.d(TAG, "logOff");

        mLoggedInPerson = null;
        ServiceLocator.getInstance().getHeaderStore().clearHeaders();

        if (callback != null) {
            callback.onDidLogOff();
        }
    }

    /**
     * Starts five independent requests that are neither ordered nor awaited, so the lists fill in
     * whatever order the responses arrive and any that fails keeps its previous value.
     */
    public void reloadLookupModels() {
        loadPlatformTypes();
        loadBeaconLoudnesses();
        loadTargetSpeeds();
        loadSiteAccessTypes();
        loadBeaconModes();
    }

    /**
     * Fetches platformtypes and stores the list from the result bundle, ignoring failures; the
     * other four load methods below follow the same pattern with their own path and bundle key.
     */
    public void loadPlatformTypes() {
        GetObjectsOperation operation = new GetObjectsOperation();

        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES);

        String relativePath = "platformtypes";
        operation.setUrl(relativePath);

        operation.start(new OperationListener() {
            @Override
            public void onOperationProgress(BCOperation o, Bundle progress) {
                // ignore
            }

            @Override
            public void onOperationFailed(BCOperation o, BCError e) {
                // ignore
            }

            @Override
            public void onOperationComplete(BCOperation o, Bundle result) {
                ArrayList<BCPlatformType> platformTypeArrayList = result
                        .getParcelableArrayList("ValteNorSDK_PLATFORM_TYPES");

                // If the bundle lacks the key, getParcelableArrayList yields null and the stored
                // list becomes null.
                setPlatformTypes(platformTypeArrayList);
            }
        });
    }

    public void loadBeaconLoudnesses() {
        GetObjectsOperation operation = new GetObjectsOperation();

        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);

        String relativePath = "beaconloudnesses";
        operation.setUrl(relativePath);

        operation.start(new OperationListener() {
            @Override
            public void onOperationProgress(BCOperation o, Bundle progress) {
                // ignore
            }

            @Override
            public void onOperationFailed(BCOperation o, BCError e) {
                // ignore
            }

            @Override
            public void onOperationComplete(BCOperation o, Bundle result) {
                ArrayList<BCBeaconLoudness> beaconLoudnessArrayList = result
                        .getParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES");

                setBeaconLoudnesses(beaconLoudnessArrayList);
            }
        });
    }

    public void loadTargetSpeeds() {
        GetObjectsOperation operation = new GetObjectsOperation();

        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS);

        String relativePath = "targetspeeds";
        operation.setUrl(relativePath);

        operation.start(new OperationListener() {
            @Override
            public void onOperationProgress(BCOperation o, Bundle progress) {
                // ignore
            }

            @Override
            public void onOperationFailed(BCOperation o, BCError e) {
                // ignore
            }

            @Override
            public void onOperationComplete(BCOperation o, Bundle result) {
                ArrayList<BCTargetSpeed> targetSpeedArrayList = result
                        .getParcelableArrayList("ValteNorSDK_TARGET_SPEEDS");

                setTargetSpeeds(targetSpeedArrayList);
            }
        });
    }

    public void loadSiteAccessTypes() {
        GetObjectsOperation operation = new GetObjectsOperation();

        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);

        String relativePath = "siteaccesstypes";
        operation.setUrl(relativePath);

        operation.start(new OperationListener() {
            @Override
            public void onOperationProgress(BCOperation o, Bundle progress) {
                // ignore
            }

            @Override
            public void onOperationFailed(BCOperation o, BCError e) {
                // ignore
            }

            @Override
            public void onOperationComplete(BCOperation o, Bundle result) {
                ArrayList<BCSiteAccessType> siteAccessTypeArrayList = result
                        .getParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES");
                setSiteAccessTypes(siteAccessTypeArrayList);
            }
        });
    }

    public void loadBeaconModes() {
        GetObjectsOperation operation = new GetObjectsOperation();

        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES);

        String relativePath = "beaconmodes";
        operation.setUrl(relativePath);

        operation.start(new OperationListener() {
            @Override
            public void onOperationProgress(BCOperation o, Bundle progress) {
                // ignore
            }

            @Override
            public void onOperationFailed(BCOperation o, BCError e) {
                // ignore
            }

            @Override
            public void onOperationComplete(BCOperation o, Bundle result) {
                ArrayList<BCBeaconMode> beaconModesArrayList = result
                        .getParcelableArrayList("ValteNorSDK_BEACON_MODES");
                setBeaconModes(beaconModesArrayList);
            }
        });
    }

    /**
     * Requests beacons/<beaconID> with the minor value sent as the version parameter, for example
     * minor 7 as the string "7"; failures are ignored.
     */
    public void loadBeaconWithBeaconID(String beaconID, int beaconMinor) {
        GetObjectsOperation operation = new GetObjectsOperation();

        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);

        String relativePath = String.format("beacons/%s", beaconID);
        operation.setUrl(relativePath);

        Map<String, String> params = new HashMap<>();
        params.put("version", String.valueOf(beaconMinor));

        operation.setParams(params);

        operation.start(new OperationListener() {
            @Override
            public void onOperationProgress(BCOperation o, Bundle progress) {
                // ignore
            }

            @Override
            public void onOperationFailed(BCOperation o, BCError e) {
                // ignore
            }

            @Override
            public void onOperationComplete(BCOperation o, Bundle result) {
            }
        });
    }


    /**
     * Sends the credential check to account/verifycredentials. On success the returned person
     * becomes the logged-in person, the callback hears of it, and only then are the lookup lists
     * reloaded; on failure the callback gets the error and the logged-in person is left unchanged.
     */
    private void doOperationForVerifyingCredentials(final BCAccountManagerCallback callback) {
        GetObjectsOperation operation = new GetObjectsOperation();

        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS);

        String relativePath = "account/verifycredentials";
        operation.setUrl(relativePath);

        operation.start(new OperationListener() {
            @Override
            public void onOperationProgress(BCOperation o, Bundle progress) {
                // ignore
            }

            @Override
            public void onOperationFailed(BCOperation o, BCError e) {
                BCLog.Log.d(TAG, "Response operation failed with error " + e.toString() + ".");

                if (callback != null) {
                    callback.onDidFailWithError(e);
                }
            }

            @Override
            public void onOperationComplete(BCOperation o, Bundle result) {
                BCPerson person = result.getParcelable("ValteNorSDK_PERSON");
                // Stored before the callback runs, so isLoggedIn and getLoggedInPerson already
                // reflect the login inside onDidLogInPerson.
                setLoggedInPerson(person);

                if (callback != null) {
                    callback.onDidLogInPerson(person);
                }

                reloadLookupModels();
            }
        });
    }

    //region ValteNorSDK Service listener
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onScanStart(String scanRequestId, long timeUntilFinish) {
        }

        @Override
        public void onScanStop(String scanRequestId, long timeUntilNextScan) {

        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        // Only the service start event acts here, resuming a credential check deferred by
        // verifyCredentials; the scan, stop and error events do nothing.
        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");

            // Runs only when verifyCredentials stored a callback while the service had no context.
            if (mVerifyCredentialsCallback != null) {
                doOperationForVerifyingCredentials(mVerifyCredentialsCallback);
            }
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanResult(String scanResult) {

        }

    };

    //endregion
}
