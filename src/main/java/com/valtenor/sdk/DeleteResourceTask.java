/*
 * Sends an HTTP DELETE for a path under the header store's base URL on a background thread and
 * reports the result to a SimpleCallback. The client is taken from the header store when the task
 * is built, not when it runs. Each outcome calls one of onSuccess or onError directly from the
 * worker thread.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class DeleteResourceTask extends AsyncTask<Void, Integer, Void> {
    private ClientResource client;
    private String resourcePath;
    private SimpleCallback callback;

    public DeleteResourceTask() {
        client = ServiceLocator.getInstance().getHeaderStore().createClient();
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setCallback(SimpleCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return deleteResource(voids);
    }


    private String getBasePath() {
        return ServiceLocator.getInstance().getHeaderStore().getBaseUrl();
    }

    /**
     * Errors map to codes as follows. A missing client gives 0. An unsuccessful answer gives the
     * response status. An exception gives the response status if a response exists and -1 if it
     * does not. setCallback must be called before execution, because every outcome calls the
     * callback.
     */
    protected Void deleteResource(Void... arg0) {
        BCLog.Log.d("BCDeleteOperation", "deleting " + getBasePath() + "/" + resourcePath);
        if (client == null) {
            BCError opError = new BCError(0, "Client Resource is not initialized");
            callback.onError(opError);
        } else {
            client.setUrl(getBasePath() + "/" + resourcePath);
            try {
                client.delete();
                if (client.getResponse().isSuccessful()) {
                    callback.onSuccess();
                } else {
                    BCError opError = new BCError(client.getResponse().getStatusCode(), "An error occured: " + client.getResponse().getStatusMessage());
                    callback.onError(opError);
                }
            } catch (Exception e) {
                BCError opError;
                if (client.getResponse() == null) {
                    opError = new BCError(-1, e.toString());
                } else {
                    opError = new BCError(client.getResponse().getStatusCode(), e.toString());
                }
                callback.onError(opError);
            }

        }
        return null;

    }
}
