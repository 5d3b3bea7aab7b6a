/*
 * Adds completion, failure and progress hooks to OperationListener. Each hook receives the
 * BCOperation, and results travel in a Bundle.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface OperationCallback extends OperationListener {

    void onOperationComplete(BCOperation bcOperation, Bundle results);

    void onOperationFailed(BCOperation bcOperation, BCError bcError);

    void onOperationProgress(BCOperation bcOperation, Bundle results);


}
