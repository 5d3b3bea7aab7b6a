package com.valtenor.sdk;

/**
 * Hears each event that a monitored trigger fires.
 */
public interface BCEventManagerCallback {
    void onTriggeredEvent(BCTriggeredEvent triggeredEvent);
}
