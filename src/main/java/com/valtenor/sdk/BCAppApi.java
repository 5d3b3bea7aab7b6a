package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  API operations for a ValteNor app.
 *
 */
public class BCAppApi {

    private static final String TAG = "BCAppApi";
    /**
     *  A unique identifier for the Valtenor API App. Used by the app, app token and insights requests
     */
    protected String id;

    /**
     *  The identifier of the team of the Valtenor API app. This is used to retrieve insights
     *
     */
    protected String teamID;

    protected BCAppCallback mAppCallback;
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * One listener serves every request from this object, so it dispatches on the operation type
     * and always reports to whatever callback was stored last, not necessarily the one passed with
     * the request that is finishing.
     */
    private OperationListener mOperationCallback = new OperationListener() {
        @Override
        public void onOperationComplete(BCOperation operation, Bundle data) {

            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP) {
                if (mAppCallback != null) {
                    mAppCallback.onDidUpdateApp();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                // The token is read from the result bundle and passed on as is; a missing key
                // yields null for the callback.
                String token = data.getString("ValteNorSDK_APP_TOKEN");
                if (mAppCallback != null) {
                    mAppCallback.onDidGetAppToken(token);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                // A missing list skips both the cache update and the callback, so the caller hears
                // nothing for a null result, while an empty list is still cached and reported.
                ArrayList beacons = data.getParcelableArrayList("ValteNorSDK_BEACONS");
                if (beacons != null) {
                    BeaconCache engineConfig = ServiceLocator.getInstance().getBeaconCache();
                    // The result is wrapped as a successful sync with status 200 so the beacon
                    // cache takes it the same way as one of its own syncs.
                    BeaconSyncState syncResult = new BeaconSyncState();
                    syncResult.setRetryCount(200);
                    syncResult.setBeacons(beacons);
                    syncResult.setPending(true);
                    // The cache is updated before the callback runs, so a callback that reads the
                    // cached beacons sees the newly loaded list.
                    engineConfig.handleSyncResult(syncResult);

                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadBeacons(beacons);
                    }
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
                ArrayList sites = data.getParcelableArrayList("ValteNorSDK_SITES");
                if (sites != null) {
                    SiteCacheManager siteNetworkHelper = ServiceLocator.getInstance().getSiteCacheManager();
                    // As with beacons, the sites are fed into the site cache as a successful sync
                    // before the caller is told.
                    BCSiteSyncResult syncResult = new BCSiteSyncResult();
                    syncResult.setHttpStatusCode(200);
                    syncResult.setSites(sites);
                    // The result is flagged as including the latest sites for the app.
                    syncResult.setIsIncludeLatestForApp(true);
                    siteNetworkHelper.onSyncResult(syncResult);
                    if (mAppCallback != null) {
                        mAppCallback.onDidLoadSites(sites);
                    }
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {

                // Period, duration and end date come from the last insights request made on this
                // object and overwrite what the result carries; an overlapping second request
                // changes them for both.
                BCAppInsights appInsights = (BCAppInsights) data.getParcelable("ValteNorSDK_APP_INSIGHTS");
                if (mEndDate != null) {
                    appInsights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    appInsights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    appInsights.setDuration(mDuration);
                }
                if (mAppCallback != null) {
                    mAppCallback.onDidLoadAppInsights(appInsights);
                }
            }

        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle data) {

        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {
            if (mAppCallback != null) {
                mAppCallback.onDidFailWithError(error);
            }
        }
    };

    /**
     * Gets the unique identifier for the Valtenor API App.
     *
     * @return The AppID as a String
     *
     */
    public String getAppID () {
        return this.id;
    }

    /**
     * Sets the unique identifier for the Valtenor API app.
     *
     * @param appID The AppID as a String
     *
     */
    public void setAppID (String appID) {
        this.id = appID;
    }

    /**
     * Gets the team identifier of the Valtenor API app. Required for retrieving insights
     *
     * @return The TeamID as a String
     *
     */
    public String getTeamID () {
        return this.teamID;
    }

    /**
     * Sets the team identifier of the Valtenor API app. Required for retrieving insights.
     *
     * @param teamID The TeamID as a String
     *
     */
    public void setTeamID (String teamID) {
        this.teamID = teamID;
    }

    /**
     *
     * The timestamp of when an application last updated its local beacon cache.
     *
     * @return A date representing the time the cache was last updated
     *
     */
    public Date getCachedBeaconsAt () {
        BeaconCache beaconCache = ServiceLocator.getInstance().getBeaconCache();
        return beaconCache.getLastSyncDate();
    }


    /**
     *
     * The Beacons currently cached by the application.
     *
     * @return A list of BCBeacon objects
     *
     */
    public List<? extends BCBeacon> getCachedBeacons () {
        // A null predicate is passed to filterBeacons to ask for the cached beacons without a
        // filter.
        return ServiceLocator.getInstance().getBeaconCache().filterBeacons((BCPredicate) null);
    }


    /**
     *
     * A boolean representing if the application cache has expired.
     *
     * @return A boolean representing if the application cache has expired

     *
     */
    public boolean hasBeaconsCacheExpired () {
        BeaconCache beaconCache = ServiceLocator.getInstance().getBeaconCache();
        return beaconCache.isFullSyncDue();
    }


    public Date getCachedSitesAt () {
        return  ServiceLocator.getInstance().getSiteCacheManager().getLastSyncTime();
    }

    public List<BCSiteInternal> getCachedSites () {
        List<BCSiteInternal> sitesInternal =  ServiceLocator.getInstance().getSiteCacheManager().getCachedSites();
        // Only sites that are marked as synced are returned from the cache.
        sitesInternal = ListFilters.filterBySynced(sitesInternal,true);
        return sitesInternal;
    }

    public boolean hasSitesCacheExpired () {
        return ServiceLocator.getInstance().getSiteCacheManager().isSyncStale();
    }


    /**
     *
     * Updates the app on the server with the information of the given app.
     *
     */
    public void updateApp(BCApp updatedApp, BCAppCallback callback) {
        // The callback is stored in a shared field, so starting another request before this one
        // finishes redirects this result to the newer callback.
        mAppCallback = callback;
        try {
            // The app is serialised with Gson and parsed back into a JSONObject; if parsing fails
            // the error is only logged and no callback is made.
            JSONObject jsonObject = new JSONObject(GsonHolder.getGson().toJson(updatedApp, BCApp.class));
            PutObjectsRequestOperation appRequest = new PutObjectsRequestOperation();
            appRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP);
            // The request path uses this object's id, not any id in updatedApp, so the id must be
            // set first or the path becomes "apps/null".
            appRequest.setUrl("apps/" + id);
            appRequest.setJson(jsonObject);
            appRequest.execute(mOperationCallback);

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }

    }


    /**
     *
     * Loads the beacons from the cache when allowed and not expired, otherwise from the server.
     *
     */
    public void getBeacons(boolean useCache, BCAppCallback callback) {
        mAppCallback = callback;
        // The server is asked when the cache is refused or has expired; otherwise the cached list
        // is returned synchronously, before this method returns.
        if (!useCache || hasBeaconsCacheExpired()) {

            BeaconCacheOperation engineCacheOperation = new BeaconCacheOperation();
            engineCacheOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            engineCacheOperation.setUrl("beacons");
            engineCacheOperation.execute(mOperationCallback, null);
        } else {
            if (mAppCallback != null) {
                mAppCallback.onDidLoadBeacons((List) getCachedBeacons());
            }
        }

    }

    public void getSites(boolean useCache, BCAppCallback callback) {
        mAppCallback = callback;
        if (!useCache || hasSitesCacheExpired()) {
            BeaconCacheOperation engineCacheOperation = new BeaconCacheOperation();
            engineCacheOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            engineCacheOperation.setUrl("sites");
            // With a latest modified time in the cache, only sites changed after it are requested;
            // with none, every site is fetched.
            Date date = ServiceLocator.getInstance().getSiteCacheManager().getLatestModifiedTime();
            if (date != null) {
                Map<String, String> queryParams= new HashMap<>();
                queryParams.put("modifiedAfter", DateFormatter.format(date));
                engineCacheOperation.setQueryParams(queryParams);
            }
            engineCacheOperation.execute(mOperationCallback, null);

        } else {
            if (mAppCallback != null) {
                mAppCallback.onDidLoadSites((List) getCachedSites());
            }
        }
    }


    /**
     *
     * Gets the App Token, a short lived access token to access the ValteNor API on behalf of the App.
     *
     */
    public void getAppToken(BCApp updatedApp, String appToken, BCAppCallback callback) {
        // updatedApp and appToken are not used; the token is requested for this object's id.
        mAppCallback = callback;
        GetObjectsOperation insightsRequest = new GetObjectsOperation();
        insightsRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN);
        insightsRequest.setUrl("apps/" + this.id + "/requestapptoken");
        insightsRequest.start(mOperationCallback);
    }


    /**
     *
     * Gets the insights of the App for the period and duration ending at the given date.
     *
     */
    public void getAppInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCAppCallback callback) {
        mAppCallback = callback;
        // These values are kept so the completion handler can stamp them on the returned insights.
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;
        GetObjectsOperation insightsRequest = new GetObjectsOperation();
        insightsRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS);
        // Both teamID and id end up in the path, so both must be set first or "null" appears in
        // it.
        insightsRequest.setUrl("teams/" + this.teamID + "/apps/" + this.id + "/insights");

        String endDateString = DateFormatter.format(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        // The device time zone offset is sent as well, so the server can place the period
        // boundaries in local time.
        String offset = TimeZoneOffsetHelper.getTimeZoneOffset();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("endDate", endDateString);
        parameters.put("period", periodString);
        parameters.put("duration", durationString);
        parameters.put("offset", offset);
        insightsRequest.setParams(parameters);

        insightsRequest.start(mOperationCallback);
    }

}
