package com.valtenor.sdk;

/**
 * Package-private holder, so these enums are used only inside com.valtenor.sdk.
 */
class BCInternalDefinitions {

    /**
     * What caching a beacon or a site did: nothing, added or updated it with unsynced data,
     * updated it with synced data, or added it already synced.
     */
    enum BCCachingStatus {
        BC_CACHING_STATUS_SKIPPED,
        BC_CACHING_STATUS_CACHED,
        BC_CACHING_STATUS_SYNCED,
        BC_CACHING_STATUS_CACHED_AND_SYNCED
    }
}
