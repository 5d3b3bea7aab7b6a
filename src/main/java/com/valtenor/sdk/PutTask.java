/*
 * Sends one JSON object by HTTP PUT on an AsyncTask worker thread and reports through an
 * ErrorOrStringListener. The path, JSON and callback must be set before execute, and the client is
 * taken from the header store when the task is built. A body on success goes to onResult. Errors
 * carry 0 for missing input or client, the HTTP status for a failed response, or -1 when no
 * response exists. For 400 and 422 responses the error message is rebuilt from the response body.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class PutTask extends AsyncTask<Void,Integer,Void> {

    private String path;
    private JSONObject json;
    private ErrorOrStringListener callback;
    private ClientResource client;

    public PutTask() {
        client = ServiceLocator.getInstance().getHeaderStore().createClient();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (json == null) {
            BCError error = new BCError(0, "JSON object is null");
            callback.onError(error);
        } else {
            BCLog.Log.d("BCPutOperation", "putting " + json.toString());
            if (client == null) {
                BCError error = new BCError(0, "Client Resource is not initialized");
                callback.onError(error);
            } else {
                String url = getBaseUrl() + "/" + path;
                client.setUrl(url);

                try {
                    client.put(json);
                    if (client.getResponse().isSuccessful()) {
                        String jsonResult = client.getResponseBody();
                        if (jsonResult != null) {
                            callback.onResult(jsonResult);
                        } else {
                            BCError error = new BCError(client.getResponse().getStatusCode(),"jsonResult is null");
                            callback.onError(error);
                        }
                    } else {
                        BCError error = new BCError(client.getResponse().getStatusCode(),"An error occured: " + client.getResponse().getStatusMessage());

                        // the response body carries the error message and validation errors
                        if (error.getStatusCode() == 400 || error.getStatusCode() == 422) {
                            String jsonResult = client.getResponseBody();
                            if (jsonResult != null) {
                                @SuppressWarnings("unchecked")
                                Map<String,Object> map = GsonHolder.getGson().fromJson(jsonResult, HashMap.class);
                                if (map != null) {
                                    String errMsg = (String)map.get("message");
                                    if (map.containsKey("validationErrors")) {
                                        // For example, message "Invalid input" with
                                        // validationErrors {name=[required]} yields "Error:
                                        // Invalid input {name=[required]}".
                                        errMsg += " ";
                                        errMsg += map.get("validationErrors").toString();
                                    }
                                    error.setMessage("Error: " + errMsg);
                                }
                            }
                        }
                        callback.onError(error);
                    }

                } catch (Exception e) {
                    BCError error;
                    // No response means the exception came before the server answered, so -1 is
                    // used as the code.
                    if (client.getResponse() == null) {
                        error = new BCError(-1,e.toString());
                    } else {
                        error = new BCError(client.getResponse().getStatusCode(),e.toString());
                    }
                    callback.onError(error);
                }
            }
        }

        // The outcome is returned only through the callback, on the worker thread.
        return null;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCallback(ErrorOrStringListener callback) {
        this.callback = callback;
    }

	public void setJson(JSONObject json) {
		this.json = json;
	}

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getHeaderStore().getBaseUrl();
    }
}
