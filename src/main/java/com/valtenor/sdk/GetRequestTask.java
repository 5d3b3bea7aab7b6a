/*
 * Performs one GET request against the header store's base URL plus "/" plus path, and reports the
 * outcome through an ErrorOrStringCallback. The caller sets the path and callback before executing
 * the task. doInBackground delegates to fetch, which calls the callback on the worker thread and
 * returns nothing to onPostExecute.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class GetRequestTask extends AsyncTask<Void,Void,Void> {
    private String path;
    private ErrorOrStringCallback callback;
    /**
     * The client is fetched once, when the task is built. Later changes to the header store do
     * not reach a task that already exists.
     */
    private ClientResource client = ServiceLocator.getInstance().getHeaderStore().createClient();

    public void setPath(String p) {
        path = p;
    }

    public void setCallback(ErrorOrStringCallback callback) {
        this.callback = callback;
    }

    public GetRequestTask() {}

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getHeaderStore().getBaseUrl();
    }

    /**
     * Outcome codes: a missing client gives 0, a non-success response gives its status, a blank
     * body on success gives the response status, and an exception gives -1 when there is no
     * response. An exception thrown by onResult itself is also caught and then reported through
     * onError.
     */
    protected Void fetch(Void... params) {
        // ------------------------------------------------------------------------------------------
        // GET:  Called when sending a GET request method
        // ------------------------------------------------------------------------------------------
        BCLog.Log.d("BCGetOperation", "getting " + getBaseUrl() + "/" + path);

        String jsonResult = null;
        BCError error;

        if (client == null) {
            error = new BCError(0, "Client Resource is not initialized");
            callback.onError(error);
        } else {
            // The full URL is rebuilt on every run from the header store's current base URL, even
            // though the client itself was fixed when the task was built.
            client.setUrl(getBaseUrl() + "/" + path);

            try {
                // Send the GET request
                client.get();

                // Check the status code of the response
                if (client.getResponse().isSuccessful()) {
                    jsonResult = client.getResponseBody();
                    if (!TextUtils2.isBlank(jsonResult)) {
                        callback.onResult(jsonResult);
                    } else {
                        // Report an empty response as an error
                        error = new BCError(client.getResponse().getStatusCode(), "jsonResult is null");
                        callback.onError(error);
                    }
                } else {
                    error = new BCError(client.getResponse().getStatusCode(), "An error occured: " + client.getResponse().getStatusMessage());
                    callback.onError(error);
                }

            } catch (Exception exception) {
                // Without a response, for example when the connection failed, no status code
                // exists, so -1 is used.
                if (client.getResponse() == null) {
                    error = new BCError(-1, exception.toString());
                } else {
                    error = new BCError(client.getResponse().getStatusCode(), exception.toString());
                }
                callback.onError(error);
            }
        }

        // Results travel only through the callback, so the task's return value carries nothing.
        return null;
    }

    @Override protected Void doInBackground(Void... params) {
        return fetch(params);
    }
}
