package com.valtenor.sdk;

/**
 * What the SDK's managers hear from ValteNorSDKService once registered with
 * registerValteNorSDKServiceCallback.
 */
interface IValteNorSDKServiceCallback {
    void onScanStart(String identifier, long timeout);

    void onScanStop(String identifier, long timeout);

    void onScanResult(String bluetoothDevice);

    void onDidStartService();

    void onDidStopService();

    /**
     * Failures arrive here as a BCError rather than as a thrown exception.
     */
    void onDidFailWithError(BCError error);
}
