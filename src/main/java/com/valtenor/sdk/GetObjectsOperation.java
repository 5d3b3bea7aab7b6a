/*
 * Runs one GET request for an operation type and turns the JSON reply into a Bundle for the
 * listener. A caller sets the type and relative URL (createSiteOperation does both for a site),
 * may add query params, then calls start. start builds the URL with buildUrl and hands it to a new
 * GetRequestTask on the shared executor with resultCallback attached. The callback branches on
 * getType() to choose which JSON member to read and which bundle key to fill, then calls
 * listener.onOperationComplete. On an error it may first update a cached beacon or site, then
 * calls onOperationFailed.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

class GetObjectsOperation extends BCOperation {

    private String path;
    private String objectId;
    /**
     * Query parameters that buildUrl appends in the map's iteration order; when null, the URL is
     * used without a query string.
     */
    private Map<String,String> params;
    /**
     * The running request, kept so cancel can reach it; it stays null until start is called.
     */
    private GetRequestTask task;
    /**
     * Stored by start and read by resultCallback on both the success and error paths, so start
     * must run before any reply arrives.
     */
    private OperationListener listener;
    public void setParams(Map<String,String> p) {
        params = p;
    }
    public String getPath() {
        return path;
    }
    public String getObjectId() {
        return objectId;
    }
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public GetObjectsOperation() {}

    /**
     * Builds a site-caching operation whose relative URL is "sites/" plus the id, so id "42" gives
     * "sites/42". The id is also kept as objectId so onError can find the site in the site cache.
     * A null id throws instead of producing "sites/null".
     */
    public static GetObjectsOperation createSiteOperation(String siteID) throws Exception {
        if (siteID == null) {
            throw new Exception("Expected String is null");
        }

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        operation.setUrl("sites/" + siteID);
        operation.setObjectId(siteID);
        BCLog.Log.d("BCGetObjectsRequestOperation", "GO for CachingSiteWithSiteID " + operation.getObjectId());
        return operation;
    }

    /**
     * Each call creates a fresh GetRequestTask, because an AsyncTask instance can be executed only
     * once. The path passed on is buildUrl's result, which the task joins to the base URL with
     * "/". The method returns at once and results arrive through resultCallback.
     */
    public void start(OperationListener listener) {
        BCLog.Log.d("BCGetObjectsRequestOperation", "Executing operation " + this.getType());

        this.listener = listener;
        task = new GetRequestTask();
        task.setPath(buildUrl());
        task.setCallback(this.resultCallback);
        task.executeOnExecutor(OperationThreadPool.executor);
    }

    @Override
    public synchronized void cancel() {
        if ( task != null ) {
            task.cancel(true);
        }
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    /**
     * GetRequestTask invokes this from inside doInBackground, so both methods, and the listener
     * calls they make, run on the background thread.
     */
    private ErrorOrStringCallback resultCallback = new ErrorOrStringCallback() {
        @Override public void onResult(String jsonResult) {

            // The reply must be a JSON object, since getAsJsonObject throws on an array or a
            // primitive. Each branch below reads the one member that belongs to its operation
            // type.
            JsonObject jsonObject = new JsonParser().parse(jsonResult).getAsJsonObject();
            Bundle bundle = new Bundle();
            // The type is stored in every bundle so the listener can tell which of the keys below
            // to read.
            bundle.putSerializable("ValteNorSDK_OPERATION_TYPE", getType());

            if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                // Beacon and site results are stamped with the current time and the synced status
                // before they are handed on.
                BCBeaconInternal beacon = GsonHolder.getGson().fromJson(jsonObject.get("beacon"), BCBeaconInternal.class);
                beacon.setSyncedAt(new Date());
                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                bundle.putParcelable("ValteNorSDK_BEACON", beacon);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                BCSiteInternal site = GsonHolder.getGson().fromJson(jsonObject.get("site"), BCSiteInternal.class);
                site.setSyncedAt(new Date());
                site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                bundle.putParcelable("ValteNorSDK_SITE", site);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {
                BCPerson user = GsonHolder.getGson().fromJson(jsonObject.get("user"), BCPerson.class);
                bundle.putParcelable("ValteNorSDK_PERSON", user);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN) {
                BCApp app = GsonHolder.getGson().fromJson(jsonObject.get("app"), BCApp.class);
                bundle.putParcelable("ValteNorSDK_APP", app);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES) {
                // The array is copied into an ArrayList because putParcelableArrayList needs one,
                // and Arrays.asList returns a fixed-size view rather than an ArrayList.
                JsonArray array = jsonObject.getAsJsonArray("platformTypes");
                BCPlatformType[] list = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCPlatformType[].class);
                List<BCPlatformType> platforms = Arrays.asList(list);
                bundle.putParcelableArrayList("ValteNorSDK_PLATFORM_TYPES", new ArrayList<>(platforms));
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES) {
                JsonArray array = jsonObject.getAsJsonArray("beaconLoudnesses");
                BCBeaconLoudness[] list = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCBeaconLoudness[].class);
                List<BCBeaconLoudness> items = Arrays.asList(list);
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES", new ArrayList<>(items));
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS) {
                JsonArray array = jsonObject.getAsJsonArray("targetSpeeds");
                BCTargetSpeed[] list = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCTargetSpeed[].class);
                List<BCTargetSpeed> items = Arrays.asList(list);
                bundle.putParcelableArrayList("ValteNorSDK_TARGET_SPEEDS", new ArrayList<>(items));
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES) {
                JsonArray array = jsonObject.getAsJsonArray("siteAccessTypes");
                BCSiteAccessType[] list = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCSiteAccessType[].class);
                List<BCSiteAccessType> items = Arrays.asList(list);
                bundle.putParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES", new ArrayList<>(items));
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES) {
                JsonArray array = jsonObject.getAsJsonArray("beaconModes");
                BCBeaconMode[] list = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCBeaconMode[].class);
                List<BCBeaconMode> items = Arrays.asList(list);
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_MODES", new ArrayList<>(items));
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID || getType() == BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON) {
                BCBeaconInternal beacon = GsonHolder.getGson().fromJson(jsonObject.get("beacon"), BCBeaconInternal.class);
                beacon.setSyncedAt(new Date());
                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                bundle.putParcelable("ValteNorSDK_BEACON", beacon);
            }  else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                JsonArray array = jsonObject.getAsJsonArray("teamInvites");
                BCTeamInvite[] list = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCTeamInvite[].class);
                List<BCTeamInvite> items = Arrays.asList(list);
                bundle.putParcelableArrayList("ValteNorSDK_TEAM_INVITES", new ArrayList<>(items));
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                String token = jsonObject.get("appToken").getAsString();
                bundle.putString("ValteNorSDK_APP_TOKEN", token);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
                BCBeaconInsights insights = GsonHolder.getGson().fromJson(jsonObject.get("beaconInsights"), BCBeaconInsights.class);
                // All four insight branches use this same key, so a listener tells the kinds apart
                // by the operation type stored in the bundle.
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {
                BCTeamInsights insights = GsonHolder.getGson().fromJson(jsonObject.get("teamInsights"), BCTeamInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                BCSiteInsights insights = GsonHolder.getGson().fromJson(jsonObject.get("siteInsights"), BCSiteInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);

            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
                BCCategoryInsights insights = GsonHolder.getGson().fromJson(jsonObject.get("categoryInsights"), BCCategoryInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);

            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {
                BCAppInsights insights = GsonHolder.getGson().fromJson(jsonObject.get("appInsights"), BCAppInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", insights);

            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER) {
                // Only the first event is passed on. An empty array leaves the event key out of
                // the bundle entirely.
                JsonArray eventArray = jsonObject.getAsJsonArray("events");
                BCEvent[] list = GsonHolder.getGson().fromJson(eventArray.getAsJsonArray(), BCEvent[].class);
                List<BCEvent> events = Arrays.asList(list);
                if (events.size() > 0)
                    bundle.putParcelable("ValteNorSDK_EVENT", events.get(0));
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION || getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION) {
                BCBeaconVersion obj = GsonHolder.getGson().fromJson(jsonObject.get("version"), BCBeaconVersion.class);
                // When the version member is absent or null, Gson yields null, the upper-casing
                // step is skipped and null is stored under the key.
                if (obj != null) {
                    obj.setProximityUUIDUpperCase();
                }
                bundle.putParcelable("EXTRA_BEACON_VERSION", obj);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_MILK) {
                String milk = GsonHolder.getGson().fromJson(jsonObject.get("milk"), String.class);
                // String.getBytes() encodes the text with the platform's default charset.
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY", milk.getBytes());
            } else if(getType() == BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS) {
                String beacon_settings = GsonHolder.getGson().fromJson(jsonObject.get("settings"), String.class);
                // The settings arrive as Base64 text; NO_WRAP decoding produces the raw bytes that
                // the bundle carries.
                byte[] decodedBase64Settings = Base64.decode(beacon_settings, Base64.NO_WRAP);
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY", decodedBase64Settings);
            }
            else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON) {
                // These per-beacon variants store plain arrays with putParcelableArray under the
                // same key names that the list variants fill with ArrayLists. A reader must
                // therefore pick the getter that matches the operation type.
                JsonArray array = jsonObject.getAsJsonArray("beaconModes");
                BCBeaconMode[] modes = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCBeaconMode[].class);
                bundle.putParcelableArray("ValteNorSDK_BEACON_MODES", modes);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON) {
                JsonArray array = jsonObject.getAsJsonArray("beaconLoudnesses");
                BCBeaconLoudness[] loudnesses = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCBeaconLoudness[].class);
                bundle.putParcelableArray("ValteNorSDK_BEACON_LOUDNESSES", loudnesses);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON) {
                JsonArray array = jsonObject.getAsJsonArray("targetSpeeds");
                BCTargetSpeed[] targetSpeeds = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCTargetSpeed[].class);
                bundle.putParcelableArray("ValteNorSDK_TARGET_SPEEDS", targetSpeeds);
            } else if (getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM) {
                JsonArray array = jsonObject.getAsJsonArray("beaconRegions");
                BCBeaconRegion[] regions = GsonHolder.getGson().fromJson(array.getAsJsonArray(), BCBeaconRegion[].class);
                bundle.putParcelableArray("ValteNorSDK_BEACON_REGIONS", regions);
            }

            // Called for every type, including a type that matches no branch; that bundle holds
            // only the operation type.
            listener.onOperationComplete(GetObjectsOperation.this, bundle);
        }

        @Override
        public void onError(BCError error) {
            // The cache side effects apply only to status 400, 401, 403 or 404, or to any status
            // of 500 or above. Other codes, such as the 0 and -1 that GetRequestTask uses for
            // local failures, go straight to the listener.
            if (error.getStatusCode() == 400 || error.getStatusCode() == 401 || error.getStatusCode() == 403 || error.getStatusCode() == 404 || error.getStatusCode() >= 500) {
                if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                    // A beacon that is found in the cache is marked unauthorized; a missing beacon
                    // is skipped.
                    BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconCache().getBeaconByBluetoothAddress(getPath());
                    if (beacon != null) {
                        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    }
                } else if (getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    // The site is looked up by the objectId set in createSiteOperation. The
                    // attempt time is written as syncedAt and the status code is logged, while the
                    // sync status is left as it was.
                    BCSiteInternal site = ServiceLocator.getInstance().getSiteCacheManager().getSite(getObjectId());
                    if (site != null) {
                        site.setSyncedAt(new Date());
                        BCLog.Log.d("BCGetObjectsRequestOperation", "site " + site.getSiteID() + " sync fails with code " + error.getStatusCode());
                    }
                }
            }
            // The listener hears of every error, whether or not a cache entry was touched above.
            listener.onOperationFailed(GetObjectsOperation.this, error);
        }
    };

    /**
     * Appends params as a query string. With URL "sites/42" and pairs a=1 and b=2 in that
     * iteration order, it returns "sites/42?a=1&b=2". Each key and value is rebuilt from its own
     * bytes and inserted without percent-escaping.
     */
    private String buildUrl() {
        String url = this.getUrl();
        String params = "";

        // A null map leaves the URL unchanged, and an empty map does the same because the loop
        // body never runs.
        if (this.params != null) {
            params = "";
            for (String key : this.params.keySet()) {
                try {
                    //The first parameter should add a ?, all others should be added with &
                    params += TextUtils2.isBlank(params) ? "?" : "&";
                    String encodedKey = new String(key.getBytes(), "UTF-8");
                    String encodedValue = new String(this.params.get(key).getBytes(), "UTF-8");
                    params += encodedKey + "=" + encodedValue;
                }
                catch (UnsupportedEncodingException e) {
                    String errorString = e.toString();
                    BCLog.Log.e("BCGetObjectsRequestOperation", errorString);
                }
            }
        }

        return url + params;
    }

}
