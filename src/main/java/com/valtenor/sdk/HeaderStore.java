package com.valtenor.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the request header fields needed to interact with the server.
 */
class HeaderStore {

    /**
     * The user credentials.
     */
    private String credentials;
    private final Object tokenLock = new Object();
    private void storeCredentials(String credentials) {
        synchronized (tokenLock) {
            this.credentials = credentials;
        }
    }

    /**
     * The API base URL that requests go to.
     */
    private String baseUrl;
    private final Object baseUrlLock = new Object();
    public String getBaseUrl() {
        synchronized (baseUrlLock) {
            return baseUrl;
        }
    }
    public void setBaseUrl(String baseUrl) {
        synchronized (baseUrlLock) {
            this.baseUrl = baseUrl;
        }
    }

    /**
     * The request header fields.
     */
    private Map<String, String> headers;
    private final Object headersLock = new Object();

    /**
     * Constructs ClientResource with headers
     */
    public ClientResource createClient() {
        synchronized (headersLock) {
            final ClientResource client = new ClientResource();
            // The client receives this same map instance, not a copy. A later clearHeaders or
            // putAuthHeaders changes the headers of clients that were already created, and once
            // the lock is released they read the map without holding it.
            client.setHeaders(headers);
            return client;
        }
    }

    public void setCredentials(final String newToken) {
        storeCredentials(newToken);
        putAuthHeaders(newToken);
    }

    public void setCredentialsParts(final String oldToken, final String appId, final String appSecret) {
        // Example: oldToken "t", appId "k", appSecret "i" gives "t:k:i", which is
        // Base64-encoded into the Authorization header. Only oldToken is stored as the
        // credentials.
        final String token = oldToken + ":" + appId + ":" + appSecret;
        storeCredentials(oldToken);
        putAuthHeaders(token);
    }

    /**
     * Clears the request header fields.
     */
    public void clearHeaders() {
        synchronized (headersLock) {
            if (headers != null) {
                // After clearing, the map is empty but non-null, so a client created now sends
                // only Content-Type.
                headers.clear();
            }
        }
    }

    private void putAuthHeaders(final String token) {
        synchronized (headersLock) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("Authorization", "ValteNor " + new String(Base64.encode(token.getBytes(), Base64.NO_WRAP)));
            headers.put("X-Api-Version", API_VERSION);
            // The installation ID header comes from the identity provider.
            headers.put("X-BC-InstallationID", loadInstallationId());
            headers.put("X-BC-SDKVersion", "2.0.0-rc-2");
            addUserAgent();
        }
    }

    private String loadInstallationId() {
        return ServiceLocator.getInstance().getIdentityProvider().getInstallationId();
    }

    private void addUserAgent() {
        //Base UserAgent
        final String userAgent = System.getProperty("http.agent");
        // If the system has no base agent, no User-Agent entry is added, so the HTTP library's
        // default is used.
        if (TextUtils2.isBlank(userAgent)) {
            return;
        }

        //Append Version and SDK Name
        final Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return;
        }

        String packageName = context.getPackageName();
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (pInfo == null) {
                return;
            }
            String version = pInfo.versionName;
            // This runs under headersLock because it is only reached through putAuthHeaders, which
            // holds that lock.
            headers.put(
                "User-Agent",
                    userAgent +
                    " " +
                    packageName +
                    "/" +
                    version +
                    " (ValteNorSDK 2.0.0-rc-2)"
            );
        } catch (final PackageManager.NameNotFoundException exception) {
            return;
        }
    }

    private static final String API_VERSION = "3";
}
