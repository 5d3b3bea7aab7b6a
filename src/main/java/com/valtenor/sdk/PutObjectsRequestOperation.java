/*
 * Wraps a PutTask as a BCOperation. execute sends the JSON given to setJson to the operation's URL
 * on the shared operation pool. The task's callback then passes success, with this operation's
 * bundle, or failure, with the error, to the listener. With no JSON set, execute starts nothing
 * and the listener receives no call.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import org.json.JSONObject;

class PutObjectsRequestOperation extends BCOperation {

	private PutTask task;
	private Bundle bundle;
	private OperationListener listener;

	private JSONObject json;

	private ErrorOrStringListener callback = new ErrorOrStringListener() {

		@Override
		public void onResult(String jsonStr) {

			Bundle bundle = getBundle();
			// The response body is not read; the listener gets the bundle, created empty on demand
			// if none was set.
			listener.onOperationComplete(PutObjectsRequestOperation.this, bundle);
		}

		@Override
		public void onError(BCError error) {
			listener.onOperationFailed(PutObjectsRequestOperation.this, error);
		}
	};

	public PutObjectsRequestOperation() {

	}

	public void execute(OperationListener listener) {
		BCLog.Log.d("BCPutObjectsRequestOperation", "Executing operation " + getType());

		this.listener = listener;
		task = new PutTask();
		task.setPath(getUrl());
		task.setCallback(callback);

		if (json != null) {
			task.setJson(json);
			task.executeOnExecutor(OperationThreadPool.executor);
		}
	}

    public Bundle getBundle() {

        if (bundle == null) {
            bundle = new Bundle();
        }

        return bundle;
    }

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	@Override
	synchronized public void cancel() {
		if (task != null) {
			task.cancel(true);
		}

		setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
	};
}
