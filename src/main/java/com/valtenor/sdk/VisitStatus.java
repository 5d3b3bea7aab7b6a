package com.valtenor.sdk;

import java.util.Date;

/**
 * Holds the attempt count, backoff and last attempt time for a keyed item.
 */
class VisitStatus {

    private Date lastAttemptAt;
    private int attempts;
    private String key;
    private int backoff;

    /**
     * The most recent time at which a post was attempted
     *
     * @return Date
     */
    public Date getLastAttemptAt() {
        return lastAttemptAt;
    }

    /**
     * Sets the last post time for this visit status
     *
     * @param value Date
     */
    public void setLastAttemptAt(Date value) {
        lastAttemptAt = value;
    }

    /**
     * The total number of attempts
     *
     * @return The attempt total
     */
    public int getAttempts() {
        return attempts;
    }

    /**
     * Sets the number of attempts
     *
     * @param value The number of attempts
     */
    public void setAttempts(int value) {
        attempts = value;
    }

    /**
     * The unique key identifying the visit
     *
     * @return The unique key identifying the visit
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the unique key for this visit
     *
     * @param key The unique key identifying the visit
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The backoff that the next attempt should wait
     *
     * @return The backoff
     */
    public int getBackoff() {
        return backoff;
    }

    /**
     * Sets the backoff.
     *
     * @param value The backoff
     */
    public void setBackoff(int value) {
        backoff = value;
    }

    /**
     * A new status has no attempts yet and a backoff of 1.
     */
    public VisitStatus() {
        this.attempts = 0;
        this.backoff = 1;
    }

    /**
     * lastAttemptAt and key are set here. The counters start as in the no-argument constructor: 0
     * attempts and a backoff of 1.
     */
    public VisitStatus(Date lastAttemptAt, String key) {
        this.lastAttemptAt = lastAttemptAt;
        this.key = key;
        this.attempts = 0;
        this.backoff = 1;
    }
}
