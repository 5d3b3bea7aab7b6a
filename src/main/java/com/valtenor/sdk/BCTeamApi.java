package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import com.valtenor.sdk.BCOperation.BCOperationType;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCTeamApi {
  protected static final String TAG = "BCTeamApi";

  protected String id;
  protected Integer siteCount;
  protected BCApp[] mCachedApps;
  protected Date mCachedAppsAt;
  protected BCPerson[] mCachedTeammates;
  protected Date mCachedTeammatesAt;
  protected Integer mNumberOfSitesCached = 0;
  protected Date mCachedSitesAt;
  protected BCBeaconRegion[] mCachedBeaconRegions;
  protected Date mCachedBeaconRegionsAt;
  protected BCCategory[] mCachedCategories;
  protected Date mCachedCategoriesAt;
  private List<BCCategory> mCreatedCategories;
  protected Integer mNumberOfBeaconsCached;
  protected Date mCachedBeaconsAt;
  protected BCTeamInvite[] mCachedTeamInvites;
  protected Date mCachedTeamInvitesAt;
  private BCTeamCallback mTeamCallback;
  private Date mEndDate;
  private BCInsights.BCInsightsPeriod mPeriod;
  private Long mDuration;

  /** Retrieve the team's Team ID */
  public String getTeamID() {
    return id;
  }

  /** Sets the team Team ID */
  public void setTeamID(String value) {
    id = value;
  }

  /** Gets the number of sites belonging to the team. */
  public Integer getSiteCount() {
    return siteCount;
  }

  /** Sets the number of sites belonging to the team. */
  public void setSiteCount(Integer value) {
    siteCount = value;
  }

  private OperationListener mOperationCallback =
      new OperationListener() {
        @Override
        public void onOperationComplete(BCOperation source, Bundle output) {

          if (source.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM) {

            if (mTeamCallback != null) {
              mTeamCallback.onDidUpdateTeam();
            }

          } else if (source.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {

            final BCApp app = output.getParcelable("ValteNorSDK_APP");
            // Clearing the timestamp marks the app cache expired, so the next getApps(true) goes
            // to the network and picks up the new app.
            mCachedAppsAt = null;

            if (mTeamCallback != null) {
              mTeamCallback.onDidCreateApp(app);
            }

          } else if (source.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {

            final List<BCApp> apps = output.getParcelableArrayList("ValteNorSDK_APPS");
            mCachedApps = apps.toArray(new BCApp[apps.size()]);
            mCachedAppsAt = new Date();

            if (mTeamCallback != null) {
              mTeamCallback.onDidLoadApps(getCachedApps());
            }

          } else if (source.getType()
              == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {

            final List<BCPerson> apps = output.getParcelableArrayList("ValteNorSDK_TEAMMATES");
            mCachedTeammates = apps.toArray(new BCPerson[apps.size()]);
            mCachedTeammatesAt = new Date();

            if (mTeamCallback != null) {
              mTeamCallback.onDidLoadTeammates(getCachedTeammates());
            }

          } else if (source.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {

            final BCSiteInternal site = output.getParcelable("ValteNorSDK_SITE");
            try {
              // A failure to cache the new site is logged but does not stop the count update or
              // the callback.
              ServiceLocator.getInstance().getSiteCacheManager().cacheSite(site);
            } catch (Exception e) {
              BCLog.Log.e(TAG, e.toString());
            }
            // The site count is bumped locally after a create so getSiteCount reflects the new
            // site without a refetch.
            siteCount++;

            if (mTeamCallback != null) {
              mTeamCallback.onDidCreateSite(site);
            }

          } else if (source.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {

            final List<BCSiteInternal> s = output.getParcelableArrayList("ValteNorSDK_SITES");
            if (s != null) {

              final SiteCacheManager m = ServiceLocator.getInstance().getSiteCacheManager();
              final BCSiteSyncResult r = new BCSiteSyncResult();
              r.setHttpStatusCode(HttpURLConnection.HTTP_OK);
              r.setSites(s);
              // Fetched sites are handed to the shared cache as a successful sync, so
              // getCachedSites reads them back afterwards.
              m.onSyncResult(r);

              // The expected count is recorded so hasSitesCacheExpired can detect when the shared
              // cache no longer holds this many team sites.
              mNumberOfSitesCached =
                      s != null ? s.size() : 0;
              mCachedSitesAt = new Date();

              if (mTeamCallback != null) {
                // The raw list cast lets BCSiteInternal results pass where the callback expects
                // another list element type.
                mTeamCallback.onDidLoadSites((List) s);
              }
            }
          } else if (source.getType()
              == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {

            final BCCategory category = output.getParcelable("ValteNorSDK_CATEGORY");
            // A new category invalidates the cached list, so the next getCategories call refetches
            // it.
            mCachedCategoriesAt = null;

            if (mTeamCallback != null) {
              mTeamCallback.onDidCreateCategory(category);
            }

          } else if (source.getType()
              == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {

            final List<BCCategory> categories = output.getParcelableArrayList("ValteNorSDK_CATEGORIES");
            final BCCategory category = output.getParcelable("ValteNorSDK_CATEGORY");

            mCachedCategoriesAt = null;

            /**
             * Using a list here to check if all the categories have been created. Note, this does
             * not handle any failures that might occur in case of a batch creation.
             */
            mCreatedCategories.add(category);

            // Batch completion is counted by successful results only: with three categories
            // queued, the callback fires once, on the third create result. A failed create never
            // adds to the list, so the count stops short and this callback is never reached for
            // that batch.
            if (mCreatedCategories.size() == categories.size()) {
              if (mTeamCallback != null) {
                mTeamCallback.onDidCreateCategory(category);
              }
            }

          } else if (source.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {

            final List<BCCategory> categories = output.getParcelableArrayList("ValteNorSDK_CATEGORIES");
            mCachedCategories = categories.toArray(new BCCategory[categories.size()]);
            mCachedCategoriesAt = new Date();

            if (mTeamCallback != null) {
              mTeamCallback.onDidLoadCategories(getCachedCategories());
            }

          } else if (source.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {

            final List<BCBeaconInternal> s = output.getParcelableArrayList("ValteNorSDK_BEACONS");
            if (s != null) {
              final BeaconCache m = ServiceLocator.getInstance().getBeaconCache();
              final BeaconSyncState r = new BeaconSyncState();
              r.setRetryCount(HttpURLConnection.HTTP_OK);
              r.setBeacons(s);
              // Fetched beacons replace the shared engine cache. The callback then reads them back
              // through the team filter, not from the raw list.
              m.handleSyncResult(r);

              // This count feeds hasBeaconsCacheExpired, which also treats a mismatch with the
              // filtered cache size as expired.
              mNumberOfBeaconsCached =
                      s != null ? s.size() : 0;
              mCachedBeaconsAt = new Date();

              if (mTeamCallback != null) {
                mTeamCallback.onDidLoadBeacons((List) getCachedBeacons());
              }
            }
          } else if (source.getType()
              == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {

            final List<BCTeamInvite> teamInvites = output.getParcelableArrayList("ValteNorSDK_TEAM_INVITES");
            mCachedTeamInvites = teamInvites.toArray(new BCTeamInvite[teamInvites.size()]);
            mCachedTeamInvitesAt = new Date();

            if (mTeamCallback != null) {
              mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
            }
          } else if (source.getType()
              == BCOperation.BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE) {

            final BCTeamInvite inv = output.getParcelable("ValteNorSDK_TEAM_INVITE");
            // Sending an invite can change both the invite list and the teammate list, so both
            // caches are marked expired.
            mCachedTeamInvitesAt = null;
            mCachedTeammatesAt = null;

            if (mTeamCallback != null) {
              mTeamCallback.onDidSendTeamInvite(inv);
            }
          } else if (source.getType()
              == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {

            final ArrayList<BCAlert> alerts = output.getParcelableArrayList("ValteNorSDK_ALERTS");

            if (mTeamCallback != null) {
              mTeamCallback.onDidLoadAlerts(alerts);
            }

          } else if (source.getType()
                  == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {

            final BCTeamInsights insights = output.getParcelable("ValteNorSDK_TEAM_INSIGHTS");

            // The insights object is stamped with the query values stored by
            // getTeamInsightsForEndDate. A team keeps one query and one callback at a time, so
            // overlapping insight requests each go through a team object of their own.
            if (mEndDate != null) {
              insights.setEndDate(mEndDate);
            }
            if (mPeriod != null) {
              insights.setPeriod(mPeriod);
            }
            if (mDuration != null) {
              insights.setDuration(mDuration);
            }

            if (mTeamCallback != null) {
              mTeamCallback.onDidLoadTeamInsights(insights);
            }
          }
        }

        @Override
        public void onOperationProgress(BCOperation source, Bundle output) {
          // Progress events read their type from the output bundle, not from the source operation.
          // Delete results are routed through this path rather than through completion.
          BCOperation.BCOperationType type =
              (BCOperation.BCOperationType)
                  output.getSerializable("ValteNorSDK_OPERATION_TYPE");
          if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_APP) {

            mCachedAppsAt = null;

            if (mTeamCallback != null) {
              mTeamCallback.onDidDeleteApp();
            }

          } else if (type
              == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_SITE) {
            // The site comes back from the extras bundle that deleteSite attached, so it can be
            // dropped from the shared site cache.
            final BCSiteInternal site = output.getParcelable("ValteNorSDK_SITE");
            ServiceLocator.getInstance().getSiteCacheManager().removeSite(site);

            // The count is adjusted locally rather than refetched. It stays in step only while
            // every delete is reported here exactly once.
            siteCount--;
            if (mTeamCallback != null) {
              mTeamCallback.onDidDeleteSite();
            }

          } else if (type
              == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY) {

            mCachedCategoriesAt = null;

            if (mTeamCallback != null) {
              mTeamCallback.onDidDeleteCategory();
            }
          }
        }

        @Override
        public void onOperationFailed(BCOperation source, BCError error) {

          if (mTeamCallback != null) {
            mTeamCallback.onDidFailWithError(error);
          }
        }
      };

  /** Gets cached apps that belong to the team. */
  public List<BCApp> getCachedApps() {
    // The view is backed by the cached array, and null means nothing has been loaded yet.
    return mCachedApps == null ? null : Arrays.asList(mCachedApps);
  }

  /** Gets the date at which the team's apps were last retrieved. */
  public Date getCachedAppsAt() {
    return mCachedAppsAt;
  }

  /** Gets cached teammates that belong to a team. */
  public List<BCPerson> getCachedTeammates() {
    return mCachedTeammates == null ? null : Arrays.asList(mCachedTeammates);
  }

  /** Gets the date at which the team's associated teammates were last retrieved. */
  public Date getCachedTeammatesAt() {
    return mCachedTeammatesAt;
  }

  /** Gets the number of sites belonging to the team that have been cached locally. */
  public Integer getNumberOfSitesCached() {
    return mNumberOfSitesCached;
  }

  /** Gets the date at which the team's sites were last retrieved. */
  public Date getCachedSitesAt() {
    return mCachedSitesAt;
  }

  /** Gets cached beacon regions that belong to the team. */
  public List<BCBeaconRegion> getCachedBeaconRegions() {
    return mCachedBeaconRegions == null ? null : Arrays.asList(mCachedBeaconRegions);
  }

  /** Gets the date at which the team's beacon regions were last retrieved. */
  public Date getCachedBeaconRegionsAt() {
    return mCachedBeaconRegionsAt;
  }

  /** Gets cached categories that belong to the team. */
  public List<BCCategory> getCachedCategories() {
    return mCachedCategories == null ? null : Arrays.asList(mCachedCategories);
  }

  /** Gets the date at which the team's categories were last retrieved. */
  public Date getCachedCategoriesAt() {
    return mCachedCategoriesAt;
  }

  /** Gets the number of Beacons belonging to the team that have been cached locally. */
  public Integer getNumberOfBeaconsCached() {
    return mNumberOfBeaconsCached;
  }

  /** Gets the date at which the team's beacons were last retrieved. */
  public Date getCachedBeaconsAt() {
    return mCachedBeaconsAt;
  }

  /** Gets cached team invitations belonging to a team. */
  public List<BCTeamInvite> getCachedTeamInvites() {
    return mCachedTeamInvites == null ? null : Arrays.asList(mCachedTeamInvites);
  }

  /** Gets the date at which the team's associated team invitations were last retrieved. */
  public Date getCachedTeamInvitesAt() {
    return mCachedTeamInvitesAt;
  }

  /**
   * Gets a value for if the cache expired expired for the team's associated team invitations. {@see
   * BCTeamApi#getTeamInvites(boolean, BCTeamCallback)}.
   */
  public boolean hasTeamInvitesCacheExpired() {
    return ExpiryChecker.isExpired(mCachedTeamInvitesAt);
  }

  /**
   * Create a new app.
   *
   * @param app The app to create
   * @param callback The team callback
   */
  public void createApp(BCApp app, BCTeamCallback callback) {

    // The callback is stored on the instance rather than per request, so the result of an earlier
    // call goes to whichever callback was set last.
    mTeamCallback = callback;

    try {

      // The team ID is written into the caller's object before it is serialised, so the request is
      // always scoped to this team.
      app.setTeamID(id);

      // The object is serialised with Gson and then parsed into a JSONObject. A JSONException is
      // only logged, so no callback fires in that case.
      final String json = GsonHolder.getGson().toJson(app, BCApp.class);
      final JSONObject obj = new JSONObject(json);

      final PostObjectsOperation operation = new PostObjectsOperation();
      operation.setType(BCOperationType.BC_OPERATION_TYPE_CREATE_APP);
      operation.setUrl("apps");
      operation.setRequestBody(obj);
      operation.execute(mOperationCallback, null);

    } catch (JSONException e) {
      BCLog.Log.e(TAG, e.toString());
    }
  }

  /**
   * Delete an app.
   *
   * @param app The app to delete
   * @param callback The team callback
   */
  public void deleteApp(BCApp app, BCTeamCallback callback) {

    mTeamCallback = callback;

    final DeleteObjectsOperation operation = new DeleteObjectsOperation();
    operation.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_APP);
    operation.setUrl("apps/" + app.getAppID());
    operation.execute(mOperationCallback);
  }

  /** Gets a value for if the cache expired expired for the team's associated apps. */
  public boolean hasAppsCacheExpired() {
    return ExpiryChecker.isExpired(mCachedAppsAt);
  }

  /**
   * Gets apps belonging to a team.
   *
   * @param cache Forces a refresh of apps if set to false.
   * @param callback The team callback to use
   */
  public void getApps(final boolean cache, BCTeamCallback callback) {

    mTeamCallback = callback;

    // Cached data is used only when the caller allows it and the timestamp has not expired.
    // Otherwise a fetch is started and the result arrives through the operation listener.
    if (cache && !hasAppsCacheExpired()) {

      if (mTeamCallback != null) {
        mTeamCallback.onDidLoadApps(getCachedApps());
      }

    } else {

      BeaconCacheOperation operation = new BeaconCacheOperation();
      operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_APPS);
      operation.setUrl("teams/" + id + "/apps");
      operation.execute(mOperationCallback, null);
    }
  }

  /** Gets a value for if the cache expired expired for the team's associated teammates. */
  public boolean hasTeammatesCacheExpired() {
    return ExpiryChecker.isExpired(mCachedTeammatesAt);
  }

  /**
   * Updates the current team.
   *
   * @param team The team object to update with
   * @param callback The team callback to use
   */
  public void updateTeam(BCTeam team, BCTeamCallback callback) {

    mTeamCallback = callback;

    try {

      final String json = GsonHolder.getGson().toJson(team, BCTeam.class);
      final JSONObject obj = new JSONObject(json);

      final PutObjectsRequestOperation operation = new PutObjectsRequestOperation();
      operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM);
      operation.setUrl("teams/" + id);
      operation.setJson(obj);
      operation.execute(mOperationCallback);
    } catch (JSONException e) {
      BCLog.Log.e(TAG, e.toString());
    }
  }

  /**
   * Gets a list of teammates with which the team is associated.
   *
   * @param cache Forces a refresh of teammates if set to false.
   * @param callback The team callback to use
   */
  public void getTeammates(final boolean cache, BCTeamCallback callback) {

    mTeamCallback = callback;

    if (cache && !hasTeammatesCacheExpired()) {

      if (mTeamCallback != null) {
        mTeamCallback.onDidLoadTeammates(getCachedTeammates());
      }

    } else {

      BeaconCacheOperation operation = new BeaconCacheOperation();
      operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES);
      operation.setUrl("teams/" + id + "/teammates");
      operation.execute(mOperationCallback, null);
    }
  }

  /** Gets a value for if the cache expired expired for the team's associated sites. */
  public boolean hasSitesCacheExpired() {
    // The cache counts as expired by time, or when the shared site cache no longer holds exactly
    // the number last fetched for this team.
    return ExpiryChecker.isExpired(mCachedSitesAt) || mNumberOfSitesCached != getCachedSites().size();
  }

  /**
   * Retrieve the locally cached Sites belonging to the Team.
   *
   * @return a list of Site objects
   */
  public List<BCSiteInternal> getCachedSites() {
    // Sites live in a shared cache for all teams. Only those whose team ID matches this team are
    // returned.
    List<BCSiteInternal> stuff = ServiceLocator.getInstance().getSiteCacheManager().getCachedSites();
    return ListFilters.filterByTeamId(stuff, id);
  }


  public BCSiteInternal getCachedSiteWithSiteID(String siteID) {
    // A blank ID returns null without scanning the cache.
    if (!TextUtils2.isBlank(siteID)) {
      for (BCSiteInternal site : getCachedSites()) {
        // The first match wins, and every cached site is assumed to have a non-null site ID.
        if (site.getSiteID().equals(siteID)) {
          return site;
        }
      }
    }

    return null;
  }

  /**
   * Create a new site.
   *
   * @param newSite The site to create
   * @param callback The team callback to use
   */
  public void createSite(BCSite newSite, BCTeamCallback callback) {
    // The cast requires callers to pass the internal site type. Any other BCSite implementation
    // throws ClassCastException here.
    BCSiteInternal site = (BCSiteInternal)newSite;
    mTeamCallback = callback;

    try {

      site.setTeamID(id);

      final String json = GsonHolder.getGson().toJson(site, BCSiteInternal.class);
      final JSONObject obj = new JSONObject(json);

      final PostObjectsOperation operation = new PostObjectsOperation();
      operation.setType(BCOperationType.BC_OPERATION_TYPE_CREATE_SITE);
      operation.setUrl("sites");
      operation.setRequestBody(obj);
      operation.execute(mOperationCallback, null);

    } catch (JSONException e) {
      BCLog.Log.e(TAG, e.toString());
    }
  }

  /**
   * Deletes a site.
   *
   * @param siteToDelete The site to delete
   * @param callback The team callback to use
   */
  public void deleteSite(BCSite siteToDelete, BCTeamCallback callback) {
    // Deletion needs the internal type as well, since the site is parcelled into the extras
    // bundle.
    BCSiteInternal site = (BCSiteInternal)siteToDelete;
    mTeamCallback = callback;

    Bundle bundle = new Bundle();
    // The site rides along as an extra so the delete progress handler can remove it from the local
    // cache.
    bundle.putParcelable("ValteNorSDK_SITE", site);

    final DeleteObjectsOperation operation = new DeleteObjectsOperation();
    operation.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_SITE);
    operation.setUrl("sites/" + site.getSiteID());
    operation.setExtras(bundle);
    operation.execute(mOperationCallback);
  }

  /**
   * Gets sites belonging to a team.
   *
   * @param cache Forces a refresh of sites if set to false.
   * @param callback The team callback to use
   */
  public void getSites(final boolean cache, BCTeamCallback callback) {

    mTeamCallback = callback;

    if (cache && !hasSitesCacheExpired()) {

      if (mTeamCallback != null) {
        mTeamCallback.onDidLoadSites((List) getCachedSites());
      }

    } else {

      BeaconCacheOperation operation = new BeaconCacheOperation();
      operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_SITES);
      operation.setUrl("teams/" + id + "/sites");
      operation.execute(mOperationCallback, null);
    }
  }

  /** Gets a value for if the cache expired expired for the team's associated beacon regions. */
  public boolean hasCachedBeaconRegionsCacheExpired() {
    return ExpiryChecker.isExpired(mCachedBeaconRegionsAt);
  }

  /** Gets a value for if the cache expired expired for the team's associated categories. */
  public boolean hasCategoriesCacheExpired() {
    return ExpiryChecker.isExpired(mCachedCategoriesAt);
  }

  /**
   * Create a new category.
   *
   * @param category The category to create
   * @param callback The team callback to use
   */
  public void createCategory(BCCategory category, BCTeamCallback callback) {

    createCategory(category, callback, null);
  }

  /**
   * Create multiple new categories.
   *
   * @param categories The categories to create
   * @param callback The team callback to use
   */
  public void createCategories(List<BCCategory> categories, BCTeamCallback callback) {

    // A fresh list per batch resets the completion count that the CREATE_CATEGORIES result handler
    // compares against the batch size. Starting a second batch before the first finishes replaces
    // the list both batches count into.
    mCreatedCategories = new ArrayList<>();

    final Bundle bundle = new Bundle();
    // The same bundle travels with every create in the batch, so each result can report the full
    // batch size.
    bundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList<BCCategory>(categories));

    for (BCCategory category : categories) {

      // Each category is posted as its own request. All of them share one callback field, so the
      // last callback passed here receives every result.
      createCategory(category, callback, bundle);
    }
  }

  /**
   * Deletes a category.
   *
   * @param category The category to delete
   * @param callback The team callback to use
   */
  public void deleteCategory(BCCategory category, BCTeamCallback callback) {

    mTeamCallback = callback;

    final DeleteObjectsOperation operation = new DeleteObjectsOperation();
    operation.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY);
    operation.setUrl("categories/" + category.getCategoryID());
    operation.execute(mOperationCallback);
  }

  /**
   * Gets categories belonging to a team.
   *
   * @param cache Forces a refresh of categories if set to false.
   * @param callback The team callback to use
   */
  public void getCategories(final boolean cache, BCTeamCallback callback) {

    mTeamCallback = callback;

    if (cache && !hasCategoriesCacheExpired()) {

      if (mTeamCallback != null) {
        mTeamCallback.onDidLoadCategories(getCachedCategories());
      }

    } else {

      BeaconCacheOperation operation = new BeaconCacheOperation();
      operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
      // Categories are fetched from a top-level path, filtered by team through the teamID
      // parameter.
      operation.setUrl("categories");

      Map<String, String> params = new HashMap<String, String>();
      params.put("teamID", id);

      operation.setQueryParams(params);
      operation.execute(mOperationCallback, null);
    }
  }

  /* Gets a value for if the cache expired expired for the team's associated beacons. */
  public boolean hasBeaconsCacheExpired() {
    // The cache counts as expired by age, or when the filtered beacon count differs from the
    // number last fetched.
    return ExpiryChecker.isExpired(mCachedBeaconsAt) || mNumberOfBeaconsCached != getCachedBeacons().size();
  }

  /* Gets a list of beacons that belong to a team. */
  public List<? extends BCBeacon> getCachedBeacons() {
    return ServiceLocator.getInstance().getBeaconCache().filterBeacons(new BCPredicate() {
      @Override
      public boolean apply(Object data) {
        return isOwnedByTeam((BCBeaconInternal) data);
      }

      public boolean isOwnedByTeam(BCBeaconInternal data) {
        // Beacons with no team ID are excluded rather than compared.
        return (data != null && data.getTeamID() != null) ?
                data.getTeamID().equals(id) : false;
      }
    });
  }

  /**
   * Gets beacons belonging to a team.
   *
   * @param cache Forces a refresh of beacons if set to false.
   * @param callback The team callback to use
   */
  public void getBeacons(final boolean cache, BCTeamCallback callback) {

    mTeamCallback = callback;

    if (cache && !hasBeaconsCacheExpired()) {

      if (mTeamCallback != null) {
        mTeamCallback.onDidLoadBeacons((List) getCachedBeacons());
      }

    } else {
      BeaconCacheOperation operation = new BeaconCacheOperation();
      operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
      operation.setUrl("teams/" + id + "/beacons");

      operation.execute(mOperationCallback, null);
    }
  }

  /*
   * Gets team invites belonging to a team.
   *
   * @param cache Forces a refresh of team invites if set to false.
   * @param callback The team callback to use
   */
  public void getTeamInvites(final boolean cache, BCTeamCallback callback) {

    mTeamCallback = callback;

    if (cache && !hasTeamInvitesCacheExpired()) {

      if (mTeamCallback != null) {
        mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
      }

    } else {

      GetObjectsOperation operation = new GetObjectsOperation();
      operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES);
      // Invites are queried by team parameter rather than a team-scoped path. This operation is
      // started rather than executed.
      operation.setUrl("teaminvites");

      Map<String, String> params = new HashMap<String, String>();
      params.put("teamID", id);

      operation.setParams(params);
      operation.start(mOperationCallback);
    }
  }

  /*
   * Sends an invitation to join the team.
   *
   * @param invite the team invitation
   * @param callback the team callback to use
   */
  public void sendTeamInvite(BCTeamInvite invite, BCTeamCallback callback) {

    mTeamCallback = callback;

    try {

      invite.setTeamID(id);

      final String json = GsonHolder.getGson().toJson(invite, BCTeamInvite.class);
      final JSONObject obj = new JSONObject(json);

      final PostObjectsOperation operation = new PostObjectsOperation();
      operation.setType(BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE);
      operation.setUrl("teaminvites");
      operation.setRequestBody(obj);
      operation.execute(mOperationCallback, null);

    } catch (JSONException e) {
      BCLog.Log.e(TAG, e.toString());
    }
  }

  /**
   * Gets alerts from the given dates.
   *
   * @param fromDate Gets alerts received after this date
   * @param toDate Gets alerts received before this date
   * @param callback The team callback to use
   */
  public void getAlertsFromDate(Date fromDate, Date toDate, BCTeamCallback callback) {

    mTeamCallback = callback;

    BeaconCacheOperation operation = new BeaconCacheOperation();
    operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_ALERTS);
    operation.setUrl("teams/" + id + "/alerts");

    // Both bounds are formatted as UTC date strings for the query.
    String df = DateFormatter.format(fromDate);
    String dt = DateFormatter.format(toDate);

    Map<String, String> params = new HashMap<>();
    params.put("fromUtcDate", df);
    params.put("toUtcDate", dt);

    operation.setQueryParams(params);
    operation.execute(mOperationCallback, null);
  }

  /**
   * Gets team insights ending at the given date.
   *
   * @param endDate The end date of the insights
   * @param period The insights period
   * @param duration The duration of the insights
   * @param callback The team callback to use
   */
  public void getTeamInsightsForEndDate(Date endDate,
                                        BCInsights.BCInsightsPeriod period,
                                        long duration,
                                        BCTeamCallback callback) {

    mTeamCallback = callback;

    // These values are kept so the result handler can attach them to the returned insights.
    mEndDate = endDate;
    mPeriod = period;
    mDuration = duration;

    GetObjectsOperation operation = new GetObjectsOperation();
    operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS);
    operation.setUrl("teams/" + id + "/insights");

    String df = DateFormatter.format(endDate);
    // The period enum is sent as its integer code.
    String dt = String.valueOf(BCInsights.getPeriodAsInt(period));
    String dd = String.valueOf(duration);
    // The device's time-zone offset is sent so the server can bucket the period in local time.
    String ddd = TimeZoneOffsetHelper.getTimeZoneOffset();

    Map<String, String> params = new HashMap<>();
    params.put("endDate", df);
    params.put("period", dt);
    params.put("duration", dd);
    params.put("offset", ddd);

    operation.setParams(params);
    operation.start(mOperationCallback);
  }

  private void createCategory(BCCategory category, BCTeamCallback callback, Bundle bundle) {

    mTeamCallback = callback;

    BCOperationType type = BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY;
    // A non-null bundle is what marks a create as part of a batch. The result handler then counts
    // toward the batch total instead of reporting each create at once.
    type = bundle != null ? BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES : type;

    try {

      category.setTeamID(id);

      final String json = GsonHolder.getGson().toJson(category, BCCategory.class);
      final JSONObject obj = new JSONObject(json);

      final PostObjectsOperation operation = new PostObjectsOperation();
      operation.setType(type);
      operation.setUrl("categories");

      if (bundle != null) {

        operation.setBundle(bundle);
      }

      operation.setRequestBody(obj);
      operation.execute(mOperationCallback, null);

    } catch (JSONException e) {
      BCLog.Log.e(TAG, e.toString());
    }
  }
}
