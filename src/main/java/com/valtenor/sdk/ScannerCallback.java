package com.valtenor.sdk;

/**
 * Hears the scanner: each advertisement record, a scan window opening (onDeviceFound) and closing
 * (onDeviceUpdated) with its scan id and time, and Bluetooth turning on or off.
 */
interface ScannerCallback {
    void onScanRecord(ScanRecord record);
    /**
     * key is the scan id and value the time the scan window opened.
     */
    void onDeviceFound(String key, long value);
    void onScanStopped();
    void onScanStarted();
    void onDeviceUpdated(String key, long value);
}
