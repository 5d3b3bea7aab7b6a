package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * What fires an event: its identifier and the filters the ranged beacons must pass, how many
 * times it may fire, and when it is valid.
 */
public class BCTrigger {

    private String eventIdentifier;

    private String eventName;

    private List<IBCEventFilter> filters;

    private int repeatCount;

    private Date validFrom;

    private Date expiresAt;

    public BCTrigger(String eventIdentifier, List<IBCEventFilter> filters) {
        this.eventIdentifier = eventIdentifier;
        // The event name starts equal to the identifier.
        this.eventName = eventIdentifier;
        // The list is kept as passed, not copied, so later changes to it show through getFilters.
        this.filters = filters;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    public String getEventName() {
        return eventName;
    }

    public List<IBCEventFilter> getFilters() {
        return filters;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * repeatCount is 0 until set.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }
}
