/*
 * Sends one JSON object by HTTP POST on an AsyncTask worker thread and reports the outcome through
 * a string-or-error callback. setPath and setCallback must be called before execute. A successful
 * response with a body goes to onResult. Every other case goes to onError, with code 0 for a
 * missing input or client, the HTTP status for a failed response, or -1 when an exception comes
 * before any response exists.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import org.json.JSONObject;

class PostTask extends AsyncTask<JSONObject, Integer, Void> {

    private String path;
    private JSONObject json;
    private ErrorOrStringReceiver callback;
    private ClientResource client;

    public PostTask() {
        // The client is fetched once at construction, so later changes to the header store do
        // not reach a task already built.
        client = ServiceLocator.getInstance().getHeaderStore().createClient();
    }

    @Override
    protected Void doInBackground(JSONObject... params) {

        if (params == null) {
            BCError error = new BCError(0, "params is null");
            callback.onError(error);
        } else {
            // Only the first argument is posted; any further JSONObjects passed to execute are
            // ignored.
            json = params[0];

            if (json == null) {
                BCError error = new BCError(0, "JSON object is null");
                callback.onError(error);
            } else {
                BCLog.Log.d("BCPostOperation", "posting " + json.toString());
                if (client == null) {
                    BCError error = new BCError(0, "Client Resource is not initialized");
                    callback.onError(error);
                } else {
                    // For base URL B and path "visits" the request goes to B/visits.
                    String url = getBaseUrl() + "/" + path;
                    client.setUrl(url);

                    String jsonResult = null;
                    try {
                        client.post(json);
                        if (client.getResponse().isSuccessful()) {
                            jsonResult = client.getResponseBody();
                            if (jsonResult != null) {
                                callback.onResult(jsonResult);
                            } else {
                                // A success status with no body is still reported as an error,
                                // carrying the success code.
                                BCError error = new BCError(client.getResponse().getStatusCode(), "jsonResult is null");
                                callback.onError(error);
                            }
                        } else {
                            BCError error = new BCError(client.getResponse().getStatusCode(), "An error occured: " + client.getResponse().getStatusMessage());
                            callback.onError(error);
                        }
                    } catch (Exception e) {
                        BCError error;
                        // A null response means the exception came before the server answered,
                        // hence the -1 code.
                        if (client.getResponse() == null) {
                            error = new BCError(-1, e.toString());
                        } else {
                            error = new BCError(client.getResponse().getStatusCode(), e.toString());
                        }

                        callback.onError(error);
                    }
                }
            }
        }

        // The result is delivered only through the callback, which runs on the worker thread, not
        // the UI thread.
        return null;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCallback(ErrorOrStringReceiver callback) {
        this.callback = callback;
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getHeaderStore().getBaseUrl();
    }

}
