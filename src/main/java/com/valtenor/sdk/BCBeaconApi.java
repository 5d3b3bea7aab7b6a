/*
 * Holds one beacon's identity fields (id, team, site, site name, categories, custom values) and
 * sends server requests about that beacon. Each request method stores the caller's callback in
 * mBeaconCallback and builds a GET, POST or PUT operation on a path under "beacons/<id>" or
 * "teams/<teamID>". It then starts that operation with the shared mOperationCallback listener,
 * which switches on the operation type, unpacks the result Bundle by key and forwards it to
 * mBeaconCallback. Moving a beacon to another team is a chain of calls: load the target team's
 * categories, create any missing ones, then update the beacon, restoring the old local fields if
 * the update fails. Because one callback field is shared, a request started before an earlier one
 * completes sends both results to the newer callback.
 */
package com.valtenor.sdk;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BCBeaconApi
{
    private static final String TAG = "BCBeaconApi";

    /**
     * Each of these fields is read and written through its own lock in the getters and setters
     * below; switchToTeam and its rollback write teamID, siteID, siteName and categories directly,
     * relying only on volatile for visibility.
     */
    protected volatile String siteID;
    protected volatile String siteName;
    protected volatile String teamID;
    protected volatile String id;

    protected volatile BCCustomValue[] customValues;
    protected volatile BCCategory[] categories;

    /**
     * One lock object per field, so setting one field never blocks a reader of a different field.
     */
    private final Object mBeaconIDLock = new Object();
    private final Object mSiteIDLock = new Object();
    private final Object mSiteNameLock = new Object();
    private final Object TeamIDLock = new Object();
    private final Object mCategoriesLock = new Object();
    private final Object mCustomValuesLock = new Object();

    /**
     * Single listener shared by every operation this class starts; it tells results apart only by
     * operation type, not by which call started them.
     */
    protected OperationListener mOperationCallback = new OperationListener()
    {
        @Override
        public void onOperationComplete(BCOperation operation, Bundle result)
        {
            // Every branch checks mBeaconCallback for null, so a result that arrives when no
            // callback is set is dropped after any side effects such as caching.
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON)
            {
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidUpdateBeacon();
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS)
            {
                // The insights come back without the request's parameters, so the endDate, period
                // and duration saved by getBeaconInsightsForEndDate are copied onto the result
                // here.
                BCBeaconInsights insights = result.getParcelable("ValteNorSDK_BEACON_INSIGHTS");
                if(mEndDate != null){
                    insights.setEndDate(mEndDate);
                }
                if(mPeriod != null){
                    insights.setPeriod(mPeriod);
                }
                if(mDuration != null){
                    insights.setDuration(mDuration);
                }
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidLoadBeaconInsights(insights);
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION)
            {
                // The version lookups by number and by "latest" share the "EXTRA_BEACON_VERSION"
                // key but report through different callback methods.
                BCBeaconVersion beaconVersion = result.getParcelable("EXTRA_BEACON_VERSION");
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidGetBeaconVersion(beaconVersion);
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION)
            {
                BCBeaconVersion beaconVersion = result.getParcelable("EXTRA_BEACON_VERSION");
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidGetLatestBeaconVersion(beaconVersion);
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION)
            {
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidConfirmBeaconVersion();
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID)
            {
                // A refreshed beacon is written to the local BeaconCache as a one-beacon,
                // non-pending sync result before the caller is told; a missing beacon triggers
                // neither the cache write nor the callback.
                BCBeaconInternal beacon = result.getParcelable("ValteNorSDK_BEACON");
                if(beacon != null) {
                    BeaconCache beaconManager = ServiceLocator.getInstance().getBeaconCache();
                    // save beacon to local storage
                    BeaconSyncState beaconSyncState = new BeaconSyncState();
                    beaconSyncState.setRetryCount(200);
                    beaconSyncState.setBeacons(Arrays.asList(beacon));
                    beaconSyncState.setPending(false);
                    beaconManager.handleSyncResult(beaconSyncState);
                    // pass response to caller
                    if (mBeaconCallback != null)
                        mBeaconCallback.onDidRefreshBeacon();
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON)
            {
                // A completed move reports through onDidRefreshBeacon, the same method used by
                // refreshBeacon, and nothing is cached on this path.
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidRefreshBeacon();
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON)
            {
                // Unlike the refresh branch, this result goes straight to the caller without
                // touching the cache.
                BCBeaconInternal beacon = result.getParcelable("ValteNorSDK_BEACON");
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidGetLatestBeacon(beacon);
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON)
            {
                // The parcelable array is cast to the concrete element array type before it is
                // handed on.
                Object[] responses = (Object[]) result.getParcelableArray("ValteNorSDK_BEACON_MODES");
                BCBeaconMode[] beaconModes = (BCBeaconMode[]) responses;
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidGetBeaconModes(beaconModes);
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON)
            {
                Object[] responses = (Object[]) result.getParcelableArray("ValteNorSDK_BEACON_LOUDNESSES");
                BCBeaconLoudness[] beaconLoudnesses = (BCBeaconLoudness[]) responses;
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidGetBeaconLoudnesses(beaconLoudnesses);
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON)
            {
                Object[] responses = result.getParcelableArray("ValteNorSDK_TARGET_SPEEDS");
                BCTargetSpeed[] beaconTargetSpeeds = (BCTargetSpeed[]) responses;
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidGetTargetSpeeds(beaconTargetSpeeds);
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM)
            {
                Object[] responses = (Object[]) result.getParcelableArray("ValteNorSDK_BEACON_REGIONS");
                BCBeaconRegion[] beaconRegions = (BCBeaconRegion[]) responses;
                if (mBeaconCallback != null)
                    mBeaconCallback.onDidGetBeaconRegions(beaconRegions);
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE)
            {
                FirmwareFile firmwareFile = result.getParcelable("ValteNorSDK_BEACON_FIRMWARE");
                if(firmwareFile != null){
                }
            }
        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle progress)
        {

        }

        // Failures of every operation type land here, so the caller cannot tell from this callback
        // which request failed.
        @Override
        public void onOperationFailed(BCOperation operation, BCError error)
        {
            if (mBeaconCallback != null)
                mBeaconCallback.onDidFailWithError(error);
        }
    };

    /**
     * Replaced by every request method; the listener above always reads its current value at
     * completion time.
     */
    protected BCBeaconCallback mBeaconCallback;

    /**
     * Saved by the insights request so the listener can stamp them onto the returned insights.
     */
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    public BCBeaconApi()
    {
    }

    public String getBeaconID()
    {
        synchronized (mBeaconIDLock)
        {
            return id;
        }
    }

    public void setBeaconID(String beaconID)
    {
        synchronized (mBeaconIDLock)
        {
            this.id = beaconID;
        }
    }

    public String getTeamID()
    {
        synchronized (TeamIDLock)
        {
            return teamID;
        }
    }

    public void setTeamID(String teamID)
    {
        synchronized (TeamIDLock)
        {
            this.teamID = teamID;
        }
    }

    public String getSiteID()
    {
        synchronized (mSiteIDLock)
        {
            return siteID;
        }
    }

    public void setSiteID(String siteID)
    {
        synchronized (mSiteIDLock)
        {
            this.siteID = siteID;
        }
    }

    public String getSiteName()
    {
        synchronized (mSiteNameLock)
        {
            return siteName;
        }
    }

    public void setSiteName(String siteName)
    {
        synchronized (mSiteNameLock)
        {
            this.siteName = siteName;
        }
    }

    public BCCategory[] getCategories()
    {
        synchronized (mCategoriesLock)
        {
            return categories;
        }
    }

    public void setCategories(BCCategory[] categories)
    {
        synchronized (mCategoriesLock)
        {
            this.categories = categories;
        }
    }

    public BCCustomValue[] getCustomValues()
    {
        synchronized (mCustomValuesLock)
        {
            return customValues;
        }
    }

    public void setCustomValues(BCCustomValue[] customValues)
    {
        synchronized (mCustomValuesLock)
        {
            this.customValues = customValues;
        }
    }

    /**
     * Sends GET "beacons/<id>/insights" with endDate, period, duration and the device time-zone
     * offset as query parameters; for id "b1" the path is "beacons/b1/insights".
     */
    public void getBeaconInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;
        mEndDate = endDate;
        mPeriod = period;
        // The long is boxed into a Long here, so after this call the listener's null check on
        // mDuration always passes.
        mDuration = duration;
        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons");
        stringBuilder.append("/").append(this.id);
        stringBuilder.append("/").append("insights");

        operation.setUrl(stringBuilder.toString());

        String dateStr = DateFormatter.format(endDate);
        // The period enum is sent as its integer code from BCInsights.getPeriodAsInt rather than
        // as its name.
        String periodStr = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationStr = String.valueOf(duration);
        String offsetStr = TimeZoneOffsetHelper.getTimeZoneOffset();

        // params
        Map<String, String> params = new HashMap<String, String>();
        params.put("endDate", dateStr);
        params.put("period", periodStr);
        params.put("duration", durationStr);
        params.put("offset", offsetStr);

        operation.setParams(params);

        operation.start(mOperationCallback);
    }

    /**
     * Moves this beacon to the specified BCTeam and BCSite.
     *
     * @param team will be the beacons new team
     * @param site will be the beacons new site
     * @param keepCategories whether the beacon keeps its categories
     */

    public void moveBeaconToTeam(BCTeam team, BCSite site, boolean keepCategories, BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        // An untyped map is used because the values mix strings, a list and an int; Gson turns it
        // into a JSON string, which is then parsed into the JSONObject the operation expects.
        Map params = new HashMap();
        params.put("teamID", team.getTeamID());
        params.put("siteID", site.getSiteID());

        // The body carries a one-element list holding this beacon's id, read through the locked
        // getter.
        List<String> beaconIDs = Arrays.asList(getBeaconID());
        params.put("beaconIDs", beaconIDs);
        // The flag is sent as a number: true becomes 1 and false becomes 0.
        params.put("keepCategories", keepCategories ? 1 : 0);

        try {
            String jsonStr = GsonHolder.getGson().toJson(params);
            BCLog.Log.d(TAG, "moveBeaconToTeam map: " + jsonStr);
            JSONObject data = new JSONObject(jsonStr);

            PostObjectsOperation moveBeaconOperation = new PostObjectsOperation();
            moveBeaconOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON);
            moveBeaconOperation.setUrl("beacontransfer");
            moveBeaconOperation.setRequestBody(data);
            moveBeaconOperation.execute(mOperationCallback, null);
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * Serializes the given object with Gson as a BCBeaconInternal and PUTs it, but the path uses
     * this object's id, not the argument's; switchToTeam passes this object, so the two match
     * there.
     */
    public void updateBeacon(BCBeaconApi beacon,
                             BCBeaconCallback beaconCallback)
    {
        mBeaconCallback = beaconCallback;
        try
        {
            JSONObject jsonBeacon = new JSONObject(GsonHolder.getGson().toJson(beacon, BCBeaconInternal.class));

            PutObjectsRequestOperation operation = new PutObjectsRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON);
            operation.setUrl("beacons" + "/" + id);
            operation.setJson(jsonBeacon);
            operation.execute(mOperationCallback);
        }
        catch (JSONException e)
        {
            // As in moveBeaconToTeam, a JSON error is only logged and the caller hears nothing.
            BCLog.Log.e(TAG, e.toString());
        }

    }

    public void switchToTeam(final BCTeam team,
                             final BCSiteInternal site,
                             boolean keepCategories,
                             final BCBeaconCallback beaconCallback)
    {
        mBeaconCallback = beaconCallback;

        // Look up the beacon's current team and site in the logged in person's cache
        BCPerson loggedInPerson = ServiceLocator.getInstance().getAccountService().getLoggedInPerson();
        // The beacon's current team and site are resolved from the logged-in person's cache before
        // any field changes; an empty or null siteID leaves the source site null.
        final BCTeam sourceTeam = loggedInPerson.getCachedTeamWithTeamID(this.teamID);
        final BCSiteInternal sourceSite = siteID != null && siteID.length() > 0 ? sourceTeam.getCachedSiteWithSiteID(siteID) : null;
        // Snapshot of the current categories, used by the second switchToTeam overload to restore
        // them if the update fails.
        final BCCategory[] sourceCategories = categories;
        final BCBeaconCallback moveBeaconCallback = beaconCallback;

        // Categories are only carried over when the caller asks for it and the beacon has at least
        // one; otherwise the move goes straight to the update with no categories.
        if(keepCategories && sourceCategories != null && sourceCategories.length > 0) {
            BCTeamCallback teamCallback = new EmptyTeamCallback() {
                @Override
                public void onDidLoadCategories(List<BCCategory> categories) {
                    // The target team's categories are copied into an array that the loop below
                    // searches for each of the beacon's categories.
                    final BCCategory[] targetCategories = categories.toArray(new BCCategory[categories.size()]);

                    List<BCCategory> validCategories = new ArrayList<>();
                    List<BCCategory> categoriesToCreate = new ArrayList<>();
                    // Categories of the ValteNor type are carried over unchanged. Every other
                    // category is matched in the target team by type and by name, ignoring case.
                    for(BCCategory category : BCBeaconApi.this.categories) {
                        if(category.getCategoryType() == BCCategory.BCCategoryType.BC_CATEGORY_TYPE_VALTENOR) {
                            validCategories.add(category);
                            continue;
                        }
                        BCCategory targetCategory = null;
                        // Linear search with the first match winning; for example a beacon
                        // category "Lobby" matches a target category "LOBBY" of the same type.
                        for(BCCategory item : targetCategories) {
                            if(item.getCategoryType() == category.getCategoryType() && item.getName().equalsIgnoreCase(category.getName())) {
                                targetCategory = item;
                                break;
                            }
                        }
                        if(targetCategory != null) {
                            validCategories.add(targetCategory);
                        } else {
                            // With no match, a new category carrying the same type id and name,
                            // but the target team's id, is queued for creation in one batch.
                            BCCategory missingCategory = new BCCategory();
                            missingCategory.setCategoryTypeID(category.getCategoryTypeID());
                            missingCategory.setName(category.getName());
                            missingCategory.setTeamID(team.getTeamID());
                            categoriesToCreate.add(missingCategory);
                        }
                    }
                    if(categoriesToCreate.size() > 0)
                    {
                        final List<BCCategory> finalValidCategories = validCategories;
                        // After the batch is created, the new categories are appended to the
                        // matched ones and the move continues; if creation fails the move still
                        // goes ahead, with null categories.
                        team.createCategories(categoriesToCreate, new EmptyTeamCallback() {
                            @Override
                            public void onDidCreateCategories(List<BCCategory> categories) {
                                for(BCCategory category : categories) {
                                    finalValidCategories.add(category);
                                }
                                BCCategory[] validCategoryArray = finalValidCategories.toArray(new BCCategory[finalValidCategories.size()]);
                                switchToTeam(team, site, validCategoryArray, sourceTeam, sourceSite, sourceCategories, moveBeaconCallback);
                            }
                            @Override
                            public void onDidFailWithError(BCError error) {
                                switchToTeam(team, site, null, sourceTeam, sourceSite, sourceCategories, moveBeaconCallback);
                            }
                        });
                    } else {
                        BCCategory[] validCategoryArray =  validCategories.toArray(new BCCategory[validCategories.size()]);
                        switchToTeam(team, site, validCategoryArray, sourceTeam, sourceSite, BCBeaconApi.this.categories, moveBeaconCallback);
                    }
                }
                @Override
                public void onDidFailWithError(BCError error) {
                    // If the target team's categories cannot be loaded, the error is reported and
                    // no update is sent, so the beacon keeps its team, site and categories.
                    mBeaconCallback.onDidFailWithError(error);
                }
            };
            // Loads the target team's categories; the rest of the move continues inside
            // onDidLoadCategories above.
            team.getCategories(true, teamCallback);
        } else {
            // This path moves the beacon with no categories and reports the outcome to the caller.
            switchToTeam(team, site, null, sourceTeam, sourceSite, sourceCategories, moveBeaconCallback);
        }
    }

    /**
     * Sets the new team, site and categories on this object before the server confirms, then sends
     * the update; on failure the previous values are written back. For example, a move from team
     * "A" to team "B" shows "B" right away and returns to "A" if the PUT fails.
     */
    public void switchToTeam(BCTeam toTeam, BCSiteInternal toSite, BCCategory[] toCategories,
                              BCTeam fromTeam, BCSiteInternal fromSite, BCCategory[] fromCategories,
                              BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;
        // The previous values are captured before the fields are overwritten, since the rollback
        // callback needs them later.
        String previousTeamID = fromTeam != null ? fromTeam.getTeamID() : null;
        String previousSiteID = fromSite != null ? fromSite.getSiteID() : null;
        String previousSiteName = fromSite != null ? fromSite.getName() : null;

        this.teamID = toTeam != null ? toTeam.getTeamID() : null;
        this.siteID = toSite != null ? toSite.getSiteID() : null;
        this.siteName = toSite != null ? toSite.getName() : null;
        this.categories = toCategories;

        BCBeaconApi beacon = this;

        // Wraps the caller's callback: success passes straight through, and failure first undoes
        // the local changes; the other callback methods are inherited no-ops.
        BCBeaconCallback callback = new EmptyBeaconCallback() {
            @Override
            public void onDidUpdateBeacon() {
                if (beaconCallback != null)
                    beaconCallback.onDidUpdateBeacon();
            }
            @Override
            public void onDidFailWithError(BCError error) {
                // restore the previous team, site and categories
                beacon.teamID = previousTeamID;
                beacon.siteID = previousSiteID;
                beacon.siteName = previousSiteName;
                beacon.categories = fromCategories;
                if (beaconCallback != null)
                    beaconCallback.onDidFailWithError(error);
            }
        };
        // updateBeacon replaces mBeaconCallback with this wrapper, so the caller's callback is
        // only reached through it.
        updateBeacon(beacon, callback);
    }

    /**
     * Only builds a Paginator for "beacons/<id>/versions"; no request is made here.
     */
    public Paginator getBeaconVersionPaginator()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons");
        stringBuilder.append("/").append(this.id);
        stringBuilder.append("/").append("versions");

        return new Paginator(stringBuilder.toString());
    }

    /**
     * Requests the given version of this beacon.
     */

    public void getBeaconVersion(final Integer versionNumber, final BCBeaconCallback beaconCallback)
    {
        // The version number goes into the path, as in "beacons/b1/versions/3"; a null number is
        // appended as the text "null".
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons");
        stringBuilder.append("/").append(this.id);
        stringBuilder.append("/").append("versions");
        stringBuilder.append("/").append(versionNumber);

        operation.setUrl(stringBuilder.toString());

        operation.start(mOperationCallback);
    }

    /**
     * Requests the latest version of this beacon.
     */
    public void getLatestBeaconVersion(final BCBeaconCallback beaconCallback)
    {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons");
        stringBuilder.append("/").append(this.id);
        stringBuilder.append("/").append("versions");
        stringBuilder.append("/").append("latest");

        operation.setUrl(stringBuilder.toString());

        operation.start(mOperationCallback);
    }

    /**
     * Requests the settings of the latest version of this beacon.
     */
    public void getLatestBeaconSettings(final BCBeaconCallback beaconCallback)
    {
        // Uses the latest-version operation type, so the settings result is read from the
        // "EXTRA_BEACON_VERSION" key and delivered through onDidGetLatestBeaconVersion.
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons");
        stringBuilder.append("/").append(this.id);
        stringBuilder.append("/").append("versions");
        stringBuilder.append("/").append("latest");
        stringBuilder.append("/").append("settings");

        operation.setUrl(stringBuilder.toString());

        operation.start(mOperationCallback);
    }

    /**
     * Confirms the given version of this beacon.
     */
    public void confirmBeaconVersion(final Integer versionNumber, final BCBeaconCallback beaconCallback)
    {
        mBeaconCallback = beaconCallback;

        PutObjectsRequestOperation confirmBeaconVersionOperation = new PutObjectsRequestOperation();
        confirmBeaconVersionOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons");
        stringBuilder.append("/").append(this.id);
        stringBuilder.append("/").append("versions");
        stringBuilder.append("/").append(versionNumber);
        stringBuilder.append("/").append("confirm");

        confirmBeaconVersionOperation.setUrl(stringBuilder.toString());

        // The confirm request carries an empty JSON body; the version number is given only in the
        // path.
        JSONObject object = new JSONObject();

        confirmBeaconVersionOperation.setJson(object);
        confirmBeaconVersionOperation.execute(mOperationCallback);
    }

    public void confirmBeaconUpdateWithStatusData(byte[] statusData, BCBeaconCallback beaconCallback)
    {
        mBeaconCallback = beaconCallback;

        // NO_WRAP keeps the Base64 string on one line. It is URL-encoded before it is put into
        // the query, so any '+', '/' or '=' characters reach the server intact.
        String statusString =  Uri.encode(Base64.encodeToString(statusData, Base64.NO_WRAP));
        // The id is formatted with %s, so a null id becomes "null" in the path; the response comes
        // back through onDidConfirmBeaconVersion like the numbered confirm.
        String url = String.format("beacons/%s/versions/confirm?status=%s", id, statusString);

        PutObjectsRequestOperation confirmBeaconVersionOperation = new PutObjectsRequestOperation();
        confirmBeaconVersionOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        confirmBeaconVersionOperation.setUrl(url);

        JSONObject object = new JSONObject();

        confirmBeaconVersionOperation.setJson(object);
        confirmBeaconVersionOperation.execute(mOperationCallback);
    }

    public void refreshBeacon(final BCBeaconCallback beaconCallback)
    {
        // The response is cached in BeaconCache by the listener before onDidRefreshBeacon fires.
        mBeaconCallback = beaconCallback;
        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons");
        stringBuilder.append("/").append(this.id);
        operation.setUrl(stringBuilder.toString());
        operation.start(mOperationCallback);
    }


    public void getLatestBeacon(final BCBeaconCallback beaconCallback)
    {
        // Same path as refreshBeacon, but with a version=latest query and a different type, so the
        // result is passed to the caller without caching.
        mBeaconCallback = beaconCallback;
        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons").append("/").append(this.id);

        operation.setUrl(stringBuilder.toString());

        // Setup queryParams
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("version", "latest");

        // Add the params to the operation
        operation.setParams(queryParams);

        // Finally execute the get on the server
        operation.start(mOperationCallback);
    }

    /**
     *
     * <p>The complete set of BCBeaconRegions in the current team.</p>
     *
     * @param beaconCallback receives the beacon regions
     */
    public void getBeaconRegionsInTeamFromApi(final BCBeaconCallback beaconCallback)
    {
        // Uses the team id, read through the locked getter, rather than the beacon id; the path is
        // "teams/<teamID>/beaconRegions".
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("teams").append("/").append(getTeamID());
        stringBuilder.append("/").append("beaconRegions");

        operation.setUrl(stringBuilder.toString());
        operation.start(mOperationCallback);
    }

    /**
     * <p>The set of BCBeaconModes for this beacon.</p>
     *
     * @param beaconCallback receives the beacon modes
     * @param params (optional)
     */
    public void getBeaconModesFromApi(final BCBeaconCallback beaconCallback, Map<String, String> params)
    {
        // The params map is optional; when it is null the request is sent with no query
        // parameters.
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons").append("/").append(this.id);
        stringBuilder.append("/").append("beaconModes");

        operation.setUrl(stringBuilder.toString());

        // params
        if(params != null)
            operation.setParams(params);

        operation.start(mOperationCallback);
    }

    /**
     * @param beaconCallback receives the beacon loudnesses
     * @param params (optional)
     */
    public void getBeaconLoudnessesFromApi(final BCBeaconCallback beaconCallback, Map<String, String> params)
    {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons").append("/").append(this.id);
        stringBuilder.append("/").append("beaconLoudnesses");

        operation.setUrl(stringBuilder.toString());

        // params
        if(params != null)
            operation.setParams(params);

        operation.start(mOperationCallback);
    }

    /**
     * @param beaconCallback receives the target speeds
     * @param params (optional)
     */
    public void getBeaconTargetSpeedsFromApi(final BCBeaconCallback beaconCallback, Map<String, String> params)
    {
        // The path segment "targetspeeds" is all lowercase, unlike "beaconModes" and
        // "beaconLoudnesses".
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("beacons").append("/").append(this.id);
        stringBuilder.append("/").append("targetspeeds");

        operation.setUrl(stringBuilder.toString());

        // params
        if(params != null)
            operation.setParams(params);

        operation.start(mOperationCallback);
    }

    /**
     * A BCBeaconCallback whose every method does nothing, so anonymous subclasses override only
     * the events they care about.
     */
    private class EmptyBeaconCallback
            implements BCBeaconCallback {
        @Override
        public void onDidFailWithError(BCError error) {

        }
        @Override
        public void onDidUpdateBeacon() {

        }
        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {

        }
        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {

        }
        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion) {

        }
        @Override
        public void onDidConfirmBeaconVersion() {

        }
        @Override
        public void onDidRefreshBeacon() {

        }
        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon) {

        }
        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) {

        }
        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses) {

        }
        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {

        }
        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions) {

        }
    }

    /**
     * A BCTeamCallback whose every method does nothing, used by switchToTeam to handle only
     * category loading, category creation and errors.
     */
    private class EmptyTeamCallback
            implements BCTeamCallback {
        @Override
        public void onDidFailWithError(BCError error) {

        }
        @Override
        public void onDidUpdateTeam() {

        }
        @Override
        public void onDidLoadApps(List<BCApp> apps) {

        }
        @Override
        public void onDidCreateApp(BCApp app) {

        }
        @Override
        public void onDidDeleteApp() {

        }
        @Override
        public void onDidLoadTeammates(List<BCPerson> teammates) {

        }
        @Override
        public void onDidLoadSites(List<BCSite> sites) {

        }
        @Override
        public void onDidCreateSite(BCSite site) {

        }
        @Override
        public void onDidDeleteSite() {

        }
        @Override
        public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) {

        }
        @Override
        public void onDidLoadCategories(List<BCCategory> categories) {

        }
        @Override
        public void onDidCreateCategory(BCCategory category) {

        }
        @Override
        public void onDidCreateCategories(List<BCCategory> categories) {

        }
        @Override
        public void onDidDeleteCategory() {

        }
        @Override
        public void onDidLoadBeacons(List<BCBeacon> beacons) {

        }
        @Override
        public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites) {

        }
        @Override
        public void onDidSendTeamInvite(BCTeamInvite teamInvite) {

        }
        @Override
        public void onDidLoadAlerts(List<BCAlert> alerts) {

        }
        @Override
        public void onDidLoadTeamInsights(BCTeamInsights insights) {

        }
    }
}
