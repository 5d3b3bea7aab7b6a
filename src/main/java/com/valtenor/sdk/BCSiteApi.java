/*
 * Implements the network side of a site: it fetches the site's categories, beacons and insights,
 * saves edits, and moves the site to another team. Each of these builds an operation and sends it
 * with the single shared listener mOperationCallback. Every public request first stores its
 * callback in mSiteCallback, and the listener reads that field when any operation finishes, so a
 * later request on the same instance redirects the results of earlier ones still in flight.
 * Beacons go into the shared BeaconCache and are read back filtered by this site's ID, while
 * categories are kept here with a cached-at time that decides freshness.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BCSiteApi {

    private static final String TAG = "BCSiteApi";
    protected BCSiteCallback mSiteCallback;
    protected volatile String id;
    protected volatile String teamID;
    protected volatile Date cachedBeaconsAt;
    protected volatile int mNumberOfBeaconsCached;
    protected volatile Date cachedCategoriesAt;
    protected volatile BCCategory[] cachedCategories;
    protected volatile BCCustomValue[] customValues;
    private Long mDuration;
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private BCTeam mFromTeam;
    private BCTeam mToTeam;
    /**
     * Each cached field has its own lock object, so a getter or setter for one field never waits
     * on another field's lock.
     */
    private final Object mSiteIDLock = new Object();
    private final Object mTeamIDLock = new Object();
    private final Object mCachedBeaconsAtLock = new Object();
    private final Object mNumberOfBeaconsCachedLock = new Object();
    private final Object mCachedCategoriesAtLock = new Object();
    private final Object mCachedCategoriesLock = new Object();
    private final Object mCustomValuesLock = new Object();

    public BCSiteApi() {
    }

    public String getSiteID() {
        synchronized (mSiteIDLock) {
            return id;
        }
    }

    public void setSiteID(String siteID) {
        synchronized (mSiteIDLock) {
            this.id = siteID;
        }
    }

    public String getTeamID() {
        synchronized (mTeamIDLock) {
            return teamID;
        }
    }

    public void setTeamID(String teamID) {
        synchronized (mTeamIDLock) {
            this.teamID = teamID;
        }
    }

    public Date getCachedBeaconsAt() {
        synchronized (mCachedBeaconsAtLock) {
            return cachedBeaconsAt;
        }
    }

    public void setCachedBeaconsAt(Date cachedBeaconsAt) {
        synchronized (mCachedBeaconsAtLock) {
            this.cachedBeaconsAt = cachedBeaconsAt;
        }
    }

    public int getNumberOfBeaconsCached() {
        synchronized (mNumberOfBeaconsCachedLock) {
            return mNumberOfBeaconsCached;
        }
    }

    public void setNumberOfBeaconsCached(int numberOfBeaconsCached) {
        synchronized (mNumberOfBeaconsCachedLock) {
            this.mNumberOfBeaconsCached = numberOfBeaconsCached;
        }
    }

    public Date getCachedCategoriesAt() {
        synchronized (mCachedCategoriesAtLock) {
            return cachedCategoriesAt;
        }
    }

    public void setCachedCategoriesAt(Date cachedCategoriesAt) {
        synchronized (mCachedCategoriesAtLock) {
            this.cachedCategoriesAt = cachedCategoriesAt;
        }
    }

    /**
     * Wraps the stored array in a fixed-size list view rather than a copy, so element writes
     * through the list reach the cached array; a null array stays null.
     */
    public List<BCCategory> getCachedCategories() {
        synchronized (mCachedCategoriesLock) {
            return cachedCategories == null ? null : Arrays.asList(cachedCategories);
        }
    }

    public void setCachedCategories(BCCategory[] categories) {
        synchronized (mCachedCategoriesLock) {
            this.cachedCategories = categories;
        }
    }

    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {
            return customValues;
        }
    }

    public void setCustomValues(BCCustomValue[] customValues) {
        synchronized (mCustomValuesLock) {
            this.customValues = customValues;
        }
    }

    /**
     * Beacons are not held in this object: it takes every beacon in the shared BeaconCache and
     * keeps only those that match this site's ID.
     */
    public List<? extends BCBeacon> getCachedBeacons() {
        BeaconCache engine = ServiceLocator.getInstance().getBeaconCache();
        List<BCBeaconInternal> allBeacons = engine.getAllBeacons();
        List<BCBeaconInternal> filteredBeacons = ListFilters.filterBySiteId(allBeacons, id);
        return filteredBeacons;
    }

    public boolean hasCategoriesCacheExpired() {
        return ExpiryChecker.isExpired(cachedCategoriesAt);
    }

    /**
     * A cache hit calls back on the caller's thread before returning. Otherwise a request to
     * sites/{id}/categories is started, and the answer comes through onOperationComplete. With
     * useCache false, the cache is always bypassed.
     */
    public void getCategories(boolean useCache, BCSiteCallback siteCallback) {
        mSiteCallback = siteCallback;

        if (useCache && !hasCategoriesCacheExpired()) {
            if (mSiteCallback != null) {
                mSiteCallback.onDidLoadCategories(getCachedCategories());
            }
        } else {
            BeaconCacheOperation operation = new BeaconCacheOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            operation.setUrl("sites/" + this.id + "/categories");
            operation.execute(mOperationCallback, null);
        }
    }

    public boolean hasBeaconsCacheExpired() {
        return ExpiryChecker.isExpired(cachedBeaconsAt);
    }

    /**
     * Same pattern as getCategories, but the URL also names the team, so team T1 and site S1 give
     * teams/T1/sites/S1/beacons, and freshness comes from cachedBeaconsAt.
     */
    public void getBeacons(boolean useCache, BCSiteCallback siteCallback) {
        mSiteCallback = siteCallback;

        if (useCache && !hasBeaconsCacheExpired()) {
            if (mSiteCallback != null) {
                mSiteCallback.onDidLoadBeacons((List<BCBeacon>) getCachedBeacons());
            }
        } else {
            BeaconCacheOperation operation = new BeaconCacheOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            operation.setUrl("teams/" + this.teamID + "/sites/" + this.id + "/beacons");
            operation.execute(mOperationCallback, null);
        }
    }

    public void updateSite(BCSite site, BCSiteCallback siteCallback) {
        updateSite((BCSiteInternal) site, siteCallback, null);
    }

    /**
     * Records the source team from the logged-in person's cached teams before teamID is
     * overwritten, since after that line the old ID is gone. The site travels in a Bundle, and the
     * non-null Bundle is what makes updateSite send it as a switch-to-team operation.
     */
    public void switchToTeam(BCSiteInternal site, BCTeam toTeam, BCSiteCallback siteCallback) {
        BCAccountManager accountService = ServiceLocator.getInstance().getAccountService();
        mFromTeam = accountService.getLoggedInPerson().getCachedTeamWithTeamID(this.teamID);

        mToTeam = toTeam;
        this.teamID = mToTeam.getTeamID();

        Bundle data = new Bundle();
        data.putParcelable("ValteNorSDK_SITE", site);
        updateSite(site, siteCallback, data);
    }


    /**
     * The request arguments are kept in fields so that the completion handler can stamp them onto
     * the returned insights. The parameters sent are endDate, period (as an int), duration and the
     * time zone offset.
     */
    public void getSiteInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, final BCSiteCallback siteCallback) {
        mSiteCallback = siteCallback;

        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        GetObjectsOperation request = new GetObjectsOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS);
        request.setUrl("teams/" + this.teamID + "/sites/" + this.id + "/insights");

        String endDateStr = DateFormatter.format(endDate);
        String periodStr = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationStr = String.valueOf(duration);
        String offsetStr = TimeZoneOffsetHelper.getTimeZoneOffset();

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("endDate", endDateStr);
        parameters.put("period", periodStr);
        parameters.put("duration", durationStr);
        parameters.put("offset", offsetStr);

        request.setParams(parameters);
        request.start(mOperationCallback);
    }

    /**
     * Serializes the whole site with Gson into a JSON body sent to sites/{id}. The type starts as
     * update-site and is replaced by switch-to-team only when data is given, and that choice
     * decides which completion branch runs. On a JSONException, the error is logged, no request is
     * sent and the callback is not called.
     */
    private void updateSite(BCSiteInternal site, BCSiteCallback siteCallback, Bundle data) {
        mSiteCallback = siteCallback;

        JSONObject jsonObject = null;
        try {
            String jsonString = GsonHolder.getGson().toJson(site, BCSiteInternal.class);
            jsonObject = new JSONObject(jsonString);

            PutObjectsRequestOperation operation = new PutObjectsRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE);
            operation.setUrl("sites/" + this.id);

            if (data != null) {
                operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM);
                operation.setBundle(data);
            }

            operation.setJson(jsonObject);
            operation.execute(mOperationCallback);

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * One listener serves every operation this object starts; it routes by operation type and
     * reads results from the Bundle under fixed keys.
     */
    private OperationListener mOperationCallback = new OperationListener() {
        @Override
        public void onOperationProgress(BCOperation operation, Bundle data) {
        }

        @Override
        public void onOperationComplete(BCOperation operation, Bundle data) {
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE) {
                if (mSiteCallback != null) {
                    mSiteCallback.onDidUpdateSite();
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                ArrayList<BCCategory> categories = data.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                setCachedCategories(categories.toArray(new BCCategory[categories.size()]));
                setCachedCategoriesAt(new Date());

                if (mSiteCallback != null) {
                    mSiteCallback.onDidLoadCategories(getCachedCategories());
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                ArrayList<BCBeaconInternal> beacons = data.getParcelableArrayList("ValteNorSDK_BEACONS");

                // A null beacon list skips both the caching and the callback, so the caller hears
                // nothing.
                if (beacons != null) {
                    BeaconCache engine = ServiceLocator.getInstance().getBeaconCache();
                    // The fetched list is handed to the shared cache tagged with this site's ID as
                    // its region ID; the callback then receives the cache filtered by site ID, not
                    // the raw list.
                    BeaconSyncState syncState = new BeaconSyncState();
                    syncState.setRetryCount(200);
                    syncState.setBeacons(beacons);
                    syncState.setRegionId(id);

                    engine.handleSyncResult(syncState);

                    // The count and time record this fetch. Categories are rebuilt from the cache
                    // before the callback, so a following getCategories with useCache can be
                    // served locally while still fresh.
                    setNumberOfBeaconsCached(beacons != null ? beacons.size() : 0);
                    setCachedBeaconsAt(new Date());
                    cacheSiteCategoriesFromCachedBeacons();

                    if (mSiteCallback != null) {
                        mSiteCallback.onDidLoadBeacons((List<BCBeacon>) getCachedBeacons());
                    }
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM) {
                BCSiteInternal site = data.getParcelable("ValteNorSDK_SITE");

                // Moves one site from the source team's count to the destination's, so counts of 4
                // and 2 become 3 and 3; these are the team objects captured in switchToTeam.
                int fromSiteCount = mFromTeam.getSiteCount();
                fromSiteCount--;
                mFromTeam.setSiteCount(fromSiteCount);

                // the site now belongs to the destination team
                int toSiteCount = mToTeam.getSiteCount();
                toSiteCount++;
                mToTeam.setSiteCount(toSiteCount);

                if (mSiteCallback != null) {
                    mSiteCallback.onDidSwitchToTeam(site);
                }
            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                BCSiteInsights insights = data.getParcelable("ValteNorSDK_SITE_INSIGHTS");

                // The server result is overwritten with the request's own end date, period and
                // duration when they were set; mDuration stays null until the first insights
                // request.
                if (mEndDate != null) {
                    insights.setEndDate(mEndDate);
                }

                if (mPeriod != null) {
                    insights.setPeriod(mPeriod);
                }

                if (mDuration != null) {
                    insights.setDuration(mDuration);
                }

                if (mSiteCallback != null) {
                    mSiteCallback.onDidLoadSiteInsights(insights);
                }
            }
        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {
            if (mSiteCallback != null) {
                mSiteCallback.onDidFailWithError(error);
            }
        }
    };

    /**
     * Collects the distinct categories across this site's cached beacons, keyed by category ID, so
     * a category seen on several beacons is kept once and the last copy wins. For example, beacons
     * with categories A,B and B,C give three categories. Beacons with no categories are skipped,
     * and with no beacons the cache becomes an empty array, still stamped with the current time.
     */
    private void cacheSiteCategoriesFromCachedBeacons() {
        Map<String, BCCategory> categoryMap = new HashMap<String, BCCategory>();
        List<BCBeaconInternal> beacons = (List<BCBeaconInternal>) (List) getCachedBeacons();

        for (BCBeaconInternal beacon : beacons) {
            BCCategory[] categories = beacon.getCategories();

            if (categories != null) {
                for (BCCategory category : categories) {
                    categoryMap.put(category.getCategoryID(), category);
                }
            }
        }

        setCachedCategories(categoryMap.values().toArray(new BCCategory[categoryMap.size()]));
        setCachedCategoriesAt(new Date());
    }

}
