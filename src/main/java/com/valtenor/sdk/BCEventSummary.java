/*
 * Counts how often one event was triggered and keeps its first and last trigger times. The class
 * is package-private, so only the SDK package uses it. copy gives a separate summary whose fields
 * can be changed without touching this one.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * How often an event was triggered, and when first and last; kept in the BCEventSummary table.
 */
class BCEventSummary {

    private String eventIdentifier;

    private String eventName;

    /**
     * Starts at 0 in a new summary, and nothing in this class bounds or increments it.
     */
    private int triggeredCount;

    private Date firstTriggeredAt;

    private Date lastTriggeredAt;

    public BCEventSummary() {
    }

    /**
     * The copy is shallow: both summaries share the two Date objects, so setTime on one changes
     * both, while replacing a date through a setter does not.
     */
    public BCEventSummary copy() {
        BCEventSummary summary = new BCEventSummary();
        summary.eventIdentifier = eventIdentifier;
        summary.eventName = eventName;
        summary.triggeredCount = triggeredCount;
        summary.firstTriggeredAt = firstTriggeredAt;
        summary.lastTriggeredAt = lastTriggeredAt;
        return summary;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    public void setEventIdentifier(String eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public int getTriggeredCount() {
        return triggeredCount;
    }

    public void setTriggeredCount(int triggeredCount) {
        this.triggeredCount = triggeredCount;
    }

    public Date getFirstTriggeredAt() {
        return firstTriggeredAt;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        this.firstTriggeredAt = firstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return lastTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        this.lastTriggeredAt = lastTriggeredAt;
    }
}
