/*
 * Records when a beacon was last connected, read, written, confirmed and refreshed, along with a
 * retry count. It answers whether each kind of activity has expired for a given age limit. Every
 * accessor is synchronized on the instance, so one check reads a consistent value against a
 * concurrent setter.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * The getters return the stored Date objects themselves, not copies.
 */
class BeaconTimestamps {
    private Date lastConnectDate;
    private Date lastReadDate;
    private Date lastWriteDate;
    private Date lastConfirmDate;
    private Date lastRefreshDate;
    private int retryCount;

    public synchronized Date getLastConnectDate() {
        return this.lastConnectDate;
    }

    public synchronized void setLastConnectDate(Date lastConnectDate) {
        this.lastConnectDate = lastConnectDate;
    }

    public synchronized Date getLastReadDate() {
        return this.lastReadDate;
    }

    public synchronized void setLastReadDate(Date lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    public synchronized Date getLastWriteDate() {
        return this.lastWriteDate;
    }

    public synchronized void setLastWriteDate(Date lastWriteDate) {
        this.lastWriteDate = lastWriteDate;
    }

    public synchronized Date getLastConfirmDate() {
        return this.lastConfirmDate;
    }

    public synchronized void setLastConfirmDate(Date lastConfirmDate) {
        this.lastConfirmDate = lastConfirmDate;
    }

    public synchronized Date getLastRefreshDate() {
        return this.lastRefreshDate;
    }

    public synchronized void setLastRefreshDate(Date lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
    }

    public synchronized int getRetryCount() {
        return this.retryCount;
    }

    public synchronized void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * A missing date always counts as expired. Otherwise the age must be strictly greater than
     * millis: a connect 10,000 ms ago against a 5,000 ms limit is expired, while an age exactly
     * equal to the limit is not.
     */
    public synchronized boolean isConnectExpired(long millis) {
        return (this.lastConnectDate == null) || (System.currentTimeMillis() - this.lastConnectDate.getTime() > millis);
    }

    public synchronized boolean isReadExpired(long millis) {
        return (this.lastReadDate == null) || (System.currentTimeMillis() - this.lastReadDate.getTime() > millis);
    }

    public synchronized boolean isWriteExpired(long millis) {
        return (this.lastWriteDate == null) || (System.currentTimeMillis() - this.lastWriteDate.getTime() > millis);
    }

    /**
     * There is no matching check for the last confirm date; it can only be read and written.
     */
    public synchronized boolean isRefreshExpired(long millis) {
        return (this.lastRefreshDate == null) || (System.currentTimeMillis() - this.lastRefreshDate.getTime() > millis);
    }

}
