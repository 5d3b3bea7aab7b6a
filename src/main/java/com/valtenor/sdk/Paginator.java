/*
 * Runs a paged GET for one BCOperation. start() requests page 1 through a PageFetchTask, and the
 * shared callback parses each page's pagination block, accumulates the typed objects and, while
 * fetchAll is set and pages remain, requests the next page. On the last page the accumulated list
 * goes to the matching cache and to the OperationListener in a Bundle keyed by object type. A
 * response reporting more than four pages, for an unpaused operation with an OperationHandler, is
 * handed to that handler instead. Errors with selected HTTP statuses become empty sync results for
 * the beacon or site caches before the listener is told.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

class Paginator {

    private BCOperation operation;
    private String resourcePath;
    private Map<String, String> queryParams;
    private BCPagination pagination;
    /**
     * Set when a page task is launched and cleared only at the start of onResult; while it is set,
     * fetchPage ignores requests, which keeps a single page request in flight.
     */
    private boolean paginationInProgress;
    /**
     * True from start() until the final page is delivered; onResult moves on to the next page only
     * while it is set.
     */
    private boolean fetchAll;

    /**
     * Most recent page task, kept so cancel() can stop it.
     */
    private PageFetchTask pageTask;

    /**
     * Accumulators, one per object type, filled across pages and delivered whole on the last page;
     * they are synchronized wrappers because pages are appended from executor threads.
     */
    private List<BCBeaconInternal> syncedBeacons;
    private List<BCSiteInternal> syncedSites;
    private List<BCCategory> categories;
    private List<BCBeaconRegion> beaconRegions;
    private List<BCTeam> teams;
    private List<BCApp> apps;
    private List<BCPerson> teammates;
    private List<BCAlert> alerts;

    private OperationListener listener;
    /**
     * When present, takes over operations whose response reports more than four pages.
     */
    private OperationHandler cache;

    /**
     * Shared by every PageFetchTask this paginator launches, and invoked on the executor thread
     * that ran the request.
     */
    private ErrorOrStringHandler callback = new ErrorOrStringHandler() {
        @Override
        public void onResult(String jsonResult) {
            BCLog.Log.d("BCPaginator","OPERATION SUCCEEDED for " + operation.getType());
            // Cleared first so that fetchNextPage below is not ignored by fetchPage's in-progress
            // check.
            paginationInProgress = false;
            JsonObject rootObj = new JsonParser().parse(jsonResult).getAsJsonObject();
            JsonObject paginationObj = rootObj.getAsJsonObject("pagination");
            // Replaces the paginator's pagination with the server's, so hasMorePages and
            // getCurrentPage now reflect this response, and the next PageFetchTask takes its
            // per-page size from it.
            pagination = GsonHolder.getGson().fromJson(paginationObj.getAsJsonObject(), BCPagination.class);
            // The page is processed here if the operation is paused, the total is at most four
            // pages, or there is no handler. For example, pageCount 3 is handled page by page
            // here. pageCount 5, with a handler and an unpaused operation, goes to the else
            // branch, and this page's objects are not stored.
            if(operation.getPaused() || pagination.getPageCount() <= 4 || cache == null) {
                JsonArray objects;
                List<BCBeaconInternal> objectsDownloadedList;
                List<BCSiteInternal> sitesDownloadedList;
                List<BCBeaconRegion> beaconRegionsDownloadedList;
                List<BCCategory> categoriesDownloadedList;
                List<BCTeam> teamsDownloadedList;
                List<BCApp> appsDownloadedList;
                List<BCAlert> alertsDownloadedList;
                if (operation.isBeaconCacheOperation()) {
                    objects = rootObj.getAsJsonArray("beacons");
                    objectsDownloadedList = Arrays.asList(GsonHolder.getGson().fromJson(objects.getAsJsonArray(), BCBeaconInternal[].class));
                    for (BCBeaconInternal o : objectsDownloadedList) {
                        // Every beacon gets the current time as sync time, but only those with a
                        // creation date are marked synced; addresses and UUIDs are upper-cased
                        // before they reach the cache.
                        o.setSyncedAt(new Date());
                        if (o.getCreatedAt() != null) {
                            o.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                        }
                        o.setBluetoothAddressUpperCase();
                        o.setProximityUUIDStringUpperCase();
                    }
                    syncedBeacons.addAll(objectsDownloadedList);

                    // Each beacon page is pushed to the caches as soon as it is parsed, not only
                    // at the end.
                    Bundle b = new Bundle();
                    b.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<>(objectsDownloadedList));
                    this.dispatchToCaches(b);
                } else if (operation.isSiteOperation()) {
                    objects = rootObj.getAsJsonArray("sites");
                    sitesDownloadedList = Arrays.asList(GsonHolder.getGson().fromJson(objects.getAsJsonArray(), BCSiteInternal[].class));
                    for (BCSiteInternal o : sitesDownloadedList) {
                        o.setSyncedAt(new Date());
                        o.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                    }
                    syncedSites.addAll(sitesDownloadedList);

                    Bundle b = new Bundle();
                    b.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<>(sitesDownloadedList));
                    this.dispatchToCaches(b);

                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                    // Categories, teams, apps, teammates and alerts are only accumulated; no cache
                    // receives them per page, and they reach the listener at the end.
                    objects = rootObj.getAsJsonArray("categories");
                    categoriesDownloadedList = Arrays.asList(GsonHolder.getGson().fromJson(objects.getAsJsonArray(), BCCategory[].class));
                    categories.addAll(categoriesDownloadedList);
                } else if (operation.isBeaconRegionOperation()) {
                    objects = rootObj.getAsJsonArray("beaconRegions");
                    beaconRegionsDownloadedList = Arrays.asList(GsonHolder.getGson().fromJson(objects.getAsJsonArray(), BCBeaconRegion[].class));
                    beaconRegions.addAll(beaconRegionsDownloadedList);
                    // Upper-casing after addAll still affects the accumulated list, since it holds
                    // the same objects.
                    for (BCBeaconRegion o : beaconRegionsDownloadedList) {
                        o.setProximityUUIDStringUpperCase();
                        o.setKeepAliveProximityUUIDStringUpperCase();
                    }

                    Bundle b = new Bundle();
                    b.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList<>(beaconRegionsDownloadedList));
                    this.dispatchToCaches(b);
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                    objects = rootObj.getAsJsonArray("teams");
                    teamsDownloadedList = Arrays.asList(GsonHolder.getGson().fromJson(objects.getAsJsonArray(), BCTeam[].class));
                    teams.addAll(teamsDownloadedList);
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                    objects = rootObj.getAsJsonArray("apps");
                    appsDownloadedList = Arrays.asList(GsonHolder.getGson().fromJson(objects.getAsJsonArray(), BCApp[].class));
                    apps.addAll(appsDownloadedList);
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                    objects = rootObj.getAsJsonArray("teammates");
                    // Teammate entries are unwrapped, and only their persons are kept.
                    List<BCTeammate> teammatesList = Arrays.asList(GsonHolder.getGson().fromJson(objects.getAsJsonArray(), BCTeammate[].class));
                    for(BCTeammate teammate : teammatesList) {
                        teammates.add(teammate.getPerson());
                    }
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                    objects = rootObj.getAsJsonArray("alerts");
                    alertsDownloadedList = Arrays.asList(GsonHolder.getGson().fromJson(objects.getAsJsonArray(), BCAlert[].class));
                    alerts.addAll(alertsDownloadedList);
                }
                // Another page is requested only during a full fetch and while page < pageCount;
                // otherwise this page is the final result.
                if (fetchAll && hasMorePages()) {
                    fetchNextPage();
                } else {
                    // The final bundle carries the whole accumulated list. For beacons, sites and
                    // regions, the caches therefore receive the last page once on its own (above)
                    // and again inside the full list.
                    Bundle b = new Bundle();
                    if(operation.isBeaconCacheOperation()) {
                        b.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<>(syncedBeacons));
                    } else if(operation.isSiteOperation()) {
                        b.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<>(syncedSites));
                    } else if(operation.isBeaconRegionOperation()) {
                        b.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList<>(beaconRegions));
                    } else if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                        b.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList<>(categories));
                    } else if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                        b.putParcelableArrayList("ValteNorSDK_TEAMS", new ArrayList<>(teams));
                    } else if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                        b.putParcelableArrayList("ValteNorSDK_APPS", new ArrayList<>(apps));
                    } else if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                        b.putParcelableArrayList("ValteNorSDK_TEAMMATES", new ArrayList<>(teammates));
                    } else if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                        b.putParcelableArrayList("ValteNorSDK_ALERTS", new ArrayList<>(alerts));
                    }
                    this.dispatchToCaches(b);
                    listener.onOperationComplete(operation, b); // Dispatch result to Listener
                    // Reset once delivered, so any later response for this paginator does not
                    // chain to further pages.
                    fetchAll = false;
                }
            } else {
                // detected long operation, hand it over to the operation handler

                BCLog.Log.d("BCPaginator", "detected long operation for " + operation.getType());

                // Before the hand-off, a beacon operation's parent paginator, if it has one, is
                // set to 100 items per page.
                if (operation instanceof BeaconCacheOperation) {
                    Paginator parentPaginator = ((BeaconCacheOperation) operation).getPaginator();
                    if (parentPaginator != null) {
                        parentPaginator.getPagination().setPerPage(100);
                    }
                }

                // The handler takes the whole operation; this paginator stops here and does not
                // call the listener.
                cache.handleOperation(operation);
            }
        }

        /**
         * Handles dispatching data to cache. e.g. beacons
         * @param b bundle of objects e.g. beacons, beacon regions, sites
         */
        protected void dispatchToCaches(Bundle b) {
            BCLog.Log.d("BCPaginator","OPERATION SUCCEEDED for " + operation.getType());
            // True when the page just parsed is the last one, i.e. page is no longer below
            // pageCount.
            boolean allDataDownloaded = !hasMorePages();
            if (operation.isBeaconCacheOperation()) {
                List<BCBeaconInternal> objectsDownloaded = b.getParcelableArrayList("ValteNorSDK_BEACONS");
                if (objectsDownloaded != null) {
                    String siteId = null;
                    // A region id is attached only on the last page of a nearby or site beacon
                    // operation. It comes from the operation for the two site-id types; otherwise
                    // it comes from the first beacon, and only when more than one beacon was
                    // returned, so a single-beacon result carries none.
                    if (allDataDownloaded && operation.isNearbyOrSiteBeaconOperation()) {
                        if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                                || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                            siteId = ((BeaconCacheOperation) operation).getSiteId();
                        }
                        else if (objectsDownloaded.size() > 1) {
                            BCBeaconInternal firstBeacon = objectsDownloaded.get(0);
                            siteId = firstBeacon.getSiteID();
                        }
                    }
                    BeaconCache beaconCache = ServiceLocator.getInstance().getBeaconCache();
                    BeaconSyncState beaconSyncState = new BeaconSyncState();
                    // 200 stands for success here; onError puts the HTTP status code into this
                    // same field.
                    beaconSyncState.setRetryCount(200);
                    beaconSyncState.setBeacons(objectsDownloaded);
                    if (siteId != null) {
                        beaconSyncState.setRegionId(siteId);
                    }
                    if (operation.isAppCacheOperation()) {
                        // For app cache operations, pending follows allDataDownloaded: false on
                        // intermediate pages, true on the last.
                        beaconSyncState.setPending(allDataDownloaded);
                    }
                    if (operation instanceof BeaconCacheOperation) {
                        beaconSyncState.setUpdatedDate(((BeaconCacheOperation) operation).getModifiedAfter());
                    }
                    // Access-summary operations mark the sync state active; all others mark it
                    // inactive.
                    beaconSyncState.setActive(operation.isAccessSummaryOperation());
                    beaconCache.handleSyncResult(beaconSyncState);
                }
            } else if(operation.isSiteOperation()) {
                ArrayList<BCSiteInternal> sitesDownloaded = b.getParcelableArrayList("ValteNorSDK_SITES");
                if(sitesDownloaded != null) {
                    SiteCacheManager sitesCache = ServiceLocator.getInstance().getSiteCacheManager();
                    BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
                    siteSyncResult.setHttpStatusCode(200);
                    siteSyncResult.setSites(sitesDownloaded);
                    // Only the all-sites-for-app sync records whether this result completes the
                    // set, and the modifiedAfter it was requested with.
                    if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                        siteSyncResult.setIsIncludeLatestForApp(allDataDownloaded);
                        siteSyncResult.setModifiedAfter(((BeaconCacheOperation) operation).getModifiedAfter());
                    }
                    sitesCache.onSyncResult(siteSyncResult);

                    // For a nearby-location site sync, the operation's location is stored as the
                    // last location once its sites are cached.
                    if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                        DownloadOperationManager.setLastLocation(((BeaconCacheOperation) operation).getLocation());
                    }
                }
            } else if(operation.isBeaconRegionOperation()) {
                ArrayList<BCBeaconRegion> beaconsDownloaded = b.getParcelableArrayList("ValteNorSDK_BEACON_REGIONS");
                if(beaconsDownloaded != null) {
                    RegionBatch regionsSyncResult = new RegionBatch();
                    // The count is given 200, the same value the other success results carry.
                    regionsSyncResult.setCount(200);
                    regionsSyncResult.setRegions(beaconsDownloaded);
                    ServiceLocator.getInstance().getBeaconRegionManager().handleRegionsResponse(regionsSyncResult);
                }
            }
        }

        @Override
        public void onError(BCError error) {
            BCLog.Log.d("BCPaginator", "OPERATION FAILED for " + operation.getType());

            // Only 400, 401, 403, 404 and 5xx statuses update the caches. Codes 0 (no client) and
            // -1 (exception without a response) from PageFetchTask, any other status and a null
            // error go straight to the listener.
            if(error != null && (error.getStatusCode() == 400
                    || error.getStatusCode() == 401
                    || error.getStatusCode() == 404
                    || error.getStatusCode() == 403
                    || error.getStatusCode() >= 500
            )) {
                // For these six single-beacon and site-beacon fetches, an empty beacon list
                // carrying the failing status is sent to the beacon cache, tagged with the
                // identifier that was requested.
                if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                        || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID
                ) {
                    BeaconSyncState beaconSyncState = new BeaconSyncState();
                    beaconSyncState.setRetryCount(error.getStatusCode());
                    beaconSyncState.setBeacons(new ArrayList<>());
                    if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                        beaconSyncState.setBeaconId(((BeaconCacheOperation) operation).getIbeaconKey());
                        beaconSyncState.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        beaconSyncState.setBeaconId(((BeaconCacheOperation) operation).getBluetoothAddress());
                        beaconSyncState.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                        beaconSyncState.setBeaconId(((BeaconCacheOperation) operation).getEddystoneUid());
                        beaconSyncState.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        // This type is read from a GetObjectsOperation, whose path serves as the
                        // beacon id; the other types here cast to BeaconCacheOperation, so each
                        // type must arrive as the matching class.
                        beaconSyncState.setBeaconId(((GetObjectsOperation) operation).getPath());
                        beaconSyncState.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                    } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                            || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                        beaconSyncState.setRegionId(((BeaconCacheOperation) operation).getSiteId());
                    }
                    ServiceLocator.getInstance().getBeaconCache().handleSyncResult(beaconSyncState);
                } else if(operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    BCSiteSyncResult sitesSyncResult = new BCSiteSyncResult();
                    sitesSyncResult.setHttpStatusCode(error.getStatusCode());
                    sitesSyncResult.setSiteID(((BeaconCacheOperation) operation).getSiteId());
                    ServiceLocator.getInstance().getSiteCacheManager().onSyncResult(sitesSyncResult);
                }
                BCLog.Log.d("BCPaginator", String.format("opeation fail: code %d, op-type: %s", error.getStatusCode(), operation.getType()));
            }
            // The listener hears of every failure, whether or not a cache was updated.
            listener.onOperationFailed(operation, error);
        }
    };

    public BCPagination getPagination() {
        return pagination;
    }

    /**
     * Sets only the resource path; operation, listener and cache stay null.
     */
    public Paginator(String resourcePath) {
        this.resourcePath = resourcePath;
        this.initialize();
    }

    public Paginator(BCOperation operation, String resourcePath, Map<String, String> queryParams, OperationListener listener, OperationHandler cache) {
        this.operation = operation;
        this.resourcePath = resourcePath;
        this.queryParams = queryParams;
        this.listener = listener;
        this.cache = cache;
        this.initialize();
    }

    private void initialize() {
        this.pagination = new BCPagination();
        this.paginationInProgress = false;
        this.fetchAll = false;
        this.syncedBeacons = Collections.synchronizedList(new ArrayList<BCBeaconInternal>());
        this.syncedSites = Collections.synchronizedList(new ArrayList<BCSiteInternal>());
        this.categories = Collections.synchronizedList(new ArrayList<BCCategory>());
        this.beaconRegions = Collections.synchronizedList(new ArrayList<BCBeaconRegion>());
        this.teams = Collections.synchronizedList(new ArrayList<BCTeam>());
        this.apps = Collections.synchronizedList(new ArrayList<BCApp>());
        this.teammates = Collections.synchronizedList(new ArrayList<BCPerson>());
        this.alerts = Collections.synchronizedList(new ArrayList<BCAlert>());
    }

    public void start() {
        // fetchAll must be set before the first request, because onResult reads it to decide
        // whether to continue.
        this.fetchAll = true;

        this.fetchPage(1);
    }

    /**
     * Stops only the current page task and leaves paginationInProgress and fetchAll as they are.
     * Because PageFetchTask calls back from doInBackground itself, a response already being
     * handled may still reach the callback.
     */
    public synchronized void cancel() {
        if(this.pageTask != null) {
            this.pageTask.cancel(true);
        }
    }

    private void fetchPage(int pageNumber) {
        // Without a resource path nothing is requested and no callback runs, so the listener is
        // never notified.
        if(TextUtils2.isBlank(this.resourcePath)) {
            BCLog.Log.d("BCPaginator", "Need to set resourcePath.");
            return;
        }

        if (!this.paginationInProgress) {
            // A new task is needed for each page, since an AsyncTask can be executed only once.
            this.pageTask = new PageFetchTask();
            // Passing the current pagination gives the task the per-page size from the last
            // response.
            this.pageTask.setPagination(this.pagination);
            this.pageTask.setResourcePath(this.buildUrl());
            this.pageTask.setCallback(this.callback);
            // The page number travels as the execute argument and becomes PageFetchTask's
            // params[0].
            this.pageTask.executeOnExecutor(OperationThreadPool.executor, pageNumber);
            this.paginationInProgress = true;
        }
    }

    public int getCurrentPage() {
        return this.pagination.getPage();
    }

    public boolean hasMorePages() {
        // Uses page and pageCount from the most recent response: page 2 of 3 gives true, page 3 of
        // 3 gives false.
        return this.pagination.getPage() < this.pagination.getPageCount();
    }

    private void fetchNextPage() {
        // Based on the server-reported current page, not a local counter.
        this.fetchPage(this.getCurrentPage() + 1);
    }

    private String buildUrl() {
        // PageFetchTask fills the placeholders later. For example, resourcePath "sites" with the
        // query {siteId=7} becomes "sites?page=:currentPage&perPage=:perPage&siteId=7".
        String url = this.resourcePath + "?page=:currentPage&perPage=:perPage";
        if(this.queryParams != null) {
            for(String key : this.queryParams.keySet()) {
                try {
                    // Keys and values are re-decoded as UTF-8 from their default-charset bytes and
                    // appended without percent-encoding, in the map's iteration order.
                    url = url + "&" + new String(key.getBytes(), "UTF-8") + "=" + new String(this.queryParams.get(key).getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    BCLog.Log.e("BCPaginator", e.toString());
                }
            }
        }

        return url;
    }
}
