/*
 * Maps operation types to integer codes, builds result Bundles from a code and a type, and handles
 * operations.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface OperationHandler {

    int getOperationCode(BCOperation.BCOperationType type);

    Bundle buildOperationBundle(int resultCode, BCOperation.BCOperationType type);

    void handleOperation(BCOperation operation);

}
