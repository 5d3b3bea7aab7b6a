package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Hears how an operation ends: completion or progress with its results in a Bundle, or failure.
 */
interface OperationListener {

    void onOperationComplete(BCOperation bcOperation, Bundle results);

    /**
     * Failure carries a BCError and no results Bundle.
     */
    void onOperationFailed(BCOperation bcOperation, BCError bcError);

    void onOperationProgress(BCOperation bcOperation, Bundle results);
}
