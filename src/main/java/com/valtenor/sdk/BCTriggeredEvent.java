/*
 * Records where one event's trigger stands: which of three states it is in, when it first and last
 * fired, how many times, and the filtered micro-location and the event involved. All fields are
 * set and read through plain setters and getters with no checks, so callers keep the count, times
 * and state in step with each other.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * An event that a trigger fired: the event, the beacons that fired it, when and how often.
 */
public class BCTriggeredEvent {

    /**
     * No default is assigned, so the state reads null until a setter runs.
     */
    private BCTriggerState triggerState;

    private Date firstTriggeredAt;

    private Date lastTriggeredAt;

    private int triggeredCount;

    private BCMicroLocation filteredMicroLocation;

    private BCEvent event;

    /**
     * A trigger is incomplete until it fires, triggered once it has, or expired.
     */
    public enum BCTriggerState {
        BC_TRIGGER_STATE_INCOMPLETE,
        BC_TRIGGER_STATE_TRIGGERED,
        BC_TRIGGER_STATE_EXPIRED
    }

    public BCTriggeredEvent() {
    }

    public BCTriggerState getTriggerState() {
        return triggerState;
    }

    public void setTriggerState(BCTriggerState triggerState) {
        this.triggerState = triggerState;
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

    public int getTriggeredCount() {
        return triggeredCount;
    }

    public void setTriggeredCount(int triggeredCount) {
        this.triggeredCount = triggeredCount;
    }

    public BCMicroLocation getFilteredMicroLocation() {
        return filteredMicroLocation;
    }

    public void setFilteredMicroLocation(BCMicroLocation filteredMicroLocation) {
        this.filteredMicroLocation = filteredMicroLocation;
    }

    public BCEvent getEvent() {
        return event;
    }

    public void setEvent(BCEvent event) {
        this.event = event;
    }
}
