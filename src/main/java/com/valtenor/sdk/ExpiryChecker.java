/*
 * Reports a sync as expired when lastSync is null or is more than 1800 whole seconds old.
 */
package com.valtenor.sdk;

import java.util.Date;

class ExpiryChecker {
    public static boolean isExpired(Date lastSync) {
        if (lastSync == null)
            return true;

        long sinceLastSync = (new Date().getTime() - lastSync.getTime()) / 1000;
        return (sinceLastSync > 1800L);
    }
}
