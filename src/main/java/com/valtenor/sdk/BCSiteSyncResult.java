package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The outcome of a site sync, handed to SiteCacheManager.onSyncResult: the HTTP status, the sites
 * received, the site asked for, and whether the result holds every latest site of the app.
 */
class BCSiteSyncResult {

    private int httpStatusCode;

    /**
     * Starts as an empty list, so getSites gives null only after setSites(null).
     */
    private List<BCSiteInternal> sites = new ArrayList<>();

    private String siteID;

    private boolean includeLatestForApp;

    private Date modifiedAfter;

    /**
     * 0 until set, which is not a real HTTP status.
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public List<BCSiteInternal> getSites() {
        return sites;
    }

    public void setSites(List<BCSiteInternal> sites) {
        this.sites = sites;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public boolean isIncludingLatestForApp() {
        return includeLatestForApp;
    }

    public void setIsIncludeLatestForApp(boolean includeLatestForApp) {
        this.includeLatestForApp = includeLatestForApp;
    }

    public void setModifiedAfter(Date modifiedAfter) {
        this.modifiedAfter = modifiedAfter;
    }
}
