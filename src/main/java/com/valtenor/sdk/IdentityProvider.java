/*
 * Supplies three identifiers, each cached after first use. The first is a random identity key kept
 * only in memory. The second is an advertising identifier chosen from the configured user id, the
 * Android ID or the installation ID. The third is an installation ID saved in the app's
 * SharedPreferences so it survives restarts. getAdvertisingIdentifier falls back to
 * getInstallationId, and each getter reads and fills its cached value while holding a monitor.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Provides unique identifiers for advertising and installation.
 */
class IdentityProvider {
    private String advertisingIdentifier = "";
    private String installationId = null;
    private Object installationLock = new Object();
    /**
     * Holds the identity key itself and also serves as its monitor. Starting blank makes the first
     * getIdentityKey generate "bc:" plus a UUID, and a new instance yields a new key.
     */
    private String identityLock = "";
    
    /**
     * Returns a random identity key prefixed with "bc:", created on first use.
     */
    public String getIdentityKey() {
        synchronized (identityLock) {
            if (TextUtils2.isBlank(identityLock)) {
                identityLock = UUID.randomUUID().toString();
                identityLock = "bc:" + identityLock;
            }
            return identityLock;
        }
    }

    public IdentityProvider() {}

    /**
     * Returns the advertising identifier: the configured user id if present, otherwise the
     * Android ID, otherwise the installation identifier.
     */
    public String getAdvertisingIdentifier() {
        synchronized (advertisingIdentifier) {
            if (TextUtils2.isBlank(advertisingIdentifier)) {
                // check user id
                String userId = ServiceLocator.getInstance().getSdkConfiguration().getAdvertisingId();
                if (!TextUtils2.isBlank(userId)) {
                    // The prefix shows the source: "user:" for the configured id, "aid:" for the
                    // Android ID, while installation IDs begin with "bc:".
                    advertisingIdentifier = "user:" + userId;
                } else {
                    if (ValteNorSDKService.getServiceContext() != null) {
                        String androidDeviceID = Settings.Secure.getString(ValteNorSDKService.getServiceContext().getContentResolver(), 
                                Settings.Secure.ANDROID_ID);              
                        if (TextUtils2.isBlank(androidDeviceID)) {
                            advertisingIdentifier = getInstallationId();
                        } else {
                            advertisingIdentifier = "aid:" + androidDeviceID;
                        }
                    } else {
                        String installId = getInstallationId();
                        // A null installation ID is cached as empty, which still counts as blank,
                        // so the next call resolves the identifier again.
                        advertisingIdentifier = installId != null ? installId : "";
                    }
                }
            }
            BCLog.Log.d("BCIdentityProvider", "getAdvertisingIdentifier:" + advertisingIdentifier);
            return advertisingIdentifier;
        }
    }
    
    /**
     * Clears the cached advertising identifier so that it is resolved again on the next request.
     */
    public void resetAdvertisingIdentifier() {
        synchronized (advertisingIdentifier) {
            advertisingIdentifier = "";
        }
        
    }
    
    /**
     * Returns an identifier to identify current installation.
     */
    public String getInstallationId() {
        synchronized (installationLock) {
            // A null context leaves installationId unset, so later calls retry once a context
            // exists. Otherwise the stored value is read, or a new "bc:" UUID is created and
            // written with commit, which blocks until it is saved.
            if (TextUtils2.isBlank(installationId)) {
            
                Context context = ValteNorSDKService.getServiceContext();
                if (context != null) {
                    SharedPreferences sharedPref = context.getSharedPreferences(
                            context.getPackageName(), Context.MODE_PRIVATE);
                    installationId = sharedPref.getString("BC_CACHED_DATA_INSTALLATION_ID", null);
                    if (TextUtils2.isBlank(installationId)) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        installationId = UUID.randomUUID().toString();
                        installationId = "bc:" + installationId;
                        BCLog.Log.d("BCIdentityProvider","new installation/advertising id is generated." + installationId);
                        editor.putString("BC_CACHED_DATA_INSTALLATION_ID", installationId);
                        editor.commit();
                    }
                } else {
                    BCLog.Log.d("BCIdentityProvider","service is null, installation/advertising id returns null as well.");
                }
            }
            
            return installationId;
        }
        
    }
}
