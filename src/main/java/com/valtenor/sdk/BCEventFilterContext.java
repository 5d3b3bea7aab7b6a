package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Context object that is passed to the BCEvent filter block.
 */
class BCEventFilterContext {

    /**
     * Starts as an empty list, so getBeaconsToFilter returns a non-null list until a setter
     * replaces it.
     */
    private List<? extends BCBeacon> mBeaconsToFilter = new ArrayList<>();
    private BCEvent mEvent;
    /**
     * Stays incomplete until a caller sets another state.
     */
    private BCTriggeredEvent.BCTriggerState mTriggerState = BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;
    private Integer mTriggeredCount;
    private Date mFirstTriggeredAt;
    private Date mLastTriggeredAt;
    /**
     * Starts empty, so getSiteForSiteID(String) returns null rather than throwing until a map is
     * set.
     */
    private Map<String, BCSiteInternal> mSiteForSiteID = new HashMap<>();


    /**
     * A list of {@link BCBeacon} objects to be filtered.
     */
    public List<BCBeacon> getBeaconsToFilter() {
        // This unchecked cast only widens the element type for callers. The stored list itself is
        // returned, so changes made through it reach this context.
        List<BCBeacon> beaconsToFilter = (List<BCBeacon>) mBeaconsToFilter;
        return beaconsToFilter;
    }

    public void setBeaconsToFilter(List<? extends BCBeacon> list) {
        mBeaconsToFilter = list;
    }

    /**
     * The Event
     */
    public BCEvent getEvent() {
        return mEvent;
    }

    public void setEvent(BCEvent event) {
        mEvent = event;
    }

    /**
     * The current {@link com.valtenor.sdk.BCTriggeredEvent.BCTriggerState} of the {@link BCEvent}.
     */
    public BCTriggeredEvent.BCTriggerState getTriggerState() {
        return mTriggerState;
    }

    public void setTriggerState(BCTriggeredEvent.BCTriggerState state) {
        mTriggerState = state;
    }

    /**
     * The number of times that a {@link BCEvent} has been triggered.
     */
    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    public void setTriggeredCount(Integer triggeredCount) {
        mTriggeredCount = triggeredCount;
    }

    /**
     * The timestamp of the first time the {@link BCEvent} was triggered.
     */
    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        mFirstTriggeredAt = firstTriggeredAt;
    }

    /**
     * The timestamp of the most recent time the {@link BCEvent} was triggered or
     * null if it has not been triggered before.
     */
    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        mLastTriggeredAt = lastTriggeredAt;
    }

    /**
     * A map of BCSiteInternal objects keyed by their siteIDs
     */
    public Map<String, BCSiteInternal> getSiteForSiteID() {
        return mSiteForSiteID;
    }

    public void setSiteForSiteID(Map<String, BCSiteInternal> siteForSiteID) {
        mSiteForSiteID = siteForSiteID;
    }

    public BCEventFilterContext() {}

    /**
     * Get the site object for the siteID specified
     * @param siteID The siteID for which a site will be returned
     * @return the site for the siteID, or null if there is none
     */
    public BCSiteInternal getSiteForSiteID(String siteID) {
        // Returns null for any siteID that has no entry in the current map.
        return mSiteForSiteID.get(siteID);
    }
}
