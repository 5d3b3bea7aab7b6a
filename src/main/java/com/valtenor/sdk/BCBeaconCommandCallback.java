/*
 * Receives beacon command events: status changes, progress with a state string, completion, and
 * response byte buffers.
 */
package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.List;

public interface BCBeaconCommandCallback
{
    void onDidUpdateStatus();

    void onDidUpdateProgress(int progress, String state);

    void onDidComplete(BCError error);

    void onDidResponseData(List<ByteBuffer> data);

}
