/*
 * Deletes a remote resource as an operation: execute starts a DeleteResourceTask for the
 * operation's URL on the shared executor and relays the outcome to the caller's OperationListener.
 * Success is reported as progress, not completion, with the extras bundle tagged with the
 * operation type. Failure passes the task's error straight through, and cancel stops the running
 * task.
 */
package com.valtenor.sdk;

import android.os.Bundle;

class DeleteObjectsOperation extends BCOperation {
    private Bundle extras;
    private DeleteResourceTask task;
    private OperationListener callback;

    public DeleteObjectsOperation() {
    }

    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    public void setExtras(Bundle bundle) {
        extras = bundle;
    }

    /**
     * The listener is stored before the task starts because the inner listener reads it when the
     * task finishes, on the task's worker thread.
     */
    public void execute(OperationListener callback) {
        BCLog.Log.d("BCDeleteObjectsRequestOperation", "Executing operation " + this.getType());
        this.callback = callback;
        task = new DeleteResourceTask();
        task.setResourcePath(this.getUrl());
        task.setCallback(listener);
        task.executeOnExecutor(OperationThreadPool.executor);
    }

    private SimpleCallback listener = new SimpleCallback() {
        @Override
        public void onSuccess() {
            Bundle b = getExtras();
            b.putSerializable("ValteNorSDK_OPERATION_TYPE", getType());
            callback.onOperationProgress(DeleteObjectsOperation.this, b);

        }

        @Override
        public void onError(BCError error) {
            callback.onOperationFailed(DeleteObjectsOperation.this, error);

        }
    };


    @Override
    public synchronized void cancel() {
        // If execute was never called there is no task, so only the state changes.
        if (task != null) {
            task.cancel(true);
        }
        this.setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

}
