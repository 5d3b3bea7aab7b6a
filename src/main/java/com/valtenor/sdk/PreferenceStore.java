/*
 * Stores a scan configuration and long values, with clear and commit operations.
 */
package com.valtenor.sdk;

interface PreferenceStore {
    void saveScanConfig(ScanConfig config);
    void putLong(String key, long value);
    void clear();
    void commit();
    void putLongIfAbsent(String key, long value);
}
