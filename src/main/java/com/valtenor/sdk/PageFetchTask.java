/*
 * Fetches one page of a paginated resource in the background and reports the raw JSON body, or a
 * BCError, to one ErrorOrStringHandler. The caller sets the path template, the pagination and the
 * callback before execution, and passes the page number as the first execute argument. The
 * callback is called directly from doInBackground, so it runs on the executor thread and not
 * through onPostExecute.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class PageFetchTask extends AsyncTask<Integer, Void, Void> {

    private String resourcePath;
    private BCPagination pagination;
    private ClientResource client;
    private ErrorOrStringHandler callback;
    private  int pageIndex;

    public void setPagination(BCPagination pagination) {
        this.pagination = pagination;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setCallback(ErrorOrStringHandler callback) {
        this.callback = callback;
    }

    public PageFetchTask() {
        // The client is taken once per task; a null client is reported to the callback as error
        // code 0 rather than thrown.
        this.client = ServiceLocator.getInstance().getHeaderStore().createClient();
        this.pagination = new BCPagination();
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getHeaderStore().getBaseUrl();
    }

    @Override
    protected Void doInBackground(Integer... params) {
        if (params != null) {
            pageIndex = params[0];
            String url = this.buildPageUrl(pageIndex);
            BCLog.Log.d("BCPaginatorOperation", url);
            if (client == null) {
                BCError error = new BCError(0, "Client Resource is not initialized");
                this.callback.onError(error);
            } else {
                client.setUrl(getBaseUrl() + "/" + this.buildPageUrl(pageIndex));
                try {
                    client.get();
                    // Outcomes reach the callback as follows: success with a non-blank body goes
                    // to onResult; success with a blank body goes to onError with the HTTP status;
                    // a non-success response goes to onError with its status and message; an
                    // exception gives the status if a response exists, else -1.
                    if (client.getResponse().isSuccessful()) {
                        String jsonResult = client.getResponseBody();
                        if (!TextUtils2.isBlank(jsonResult)) {
                            this.callback.onResult(jsonResult);
                        } else {
                            BCError error = new BCError(client.getResponse().getStatusCode(), "jsonResult is null");
                            this.callback.onError(error);
                        }
                    } else {
                        BCError error = new BCError(client.getResponse().getStatusCode(), "An error occured: " + client.getResponse().getStatusMessage());
                        this.callback.onError(error);
                    }
                } catch (Exception e) {
                    BCError error;
                    if (client.getResponse() == null) {
                        error = new BCError(-1, e.toString());
                    } else {
                        error = new BCError(client.getResponse().getStatusCode(), e.toString());
                    }
                    this.callback.onError(error);
                }
            }
        }

        return null;
    }

    /**
     * Example: the template "beacons?page=:currentPage&perPage=:perPage" with page 2 and perPage
     * 20 gives "beacons?page=2&perPage=20"; with perPage 0 the last block strips "&perPage=0",
     * leaving "beacons?page=2".
     */
    private String buildPageUrl(int pageIndex) {
        String url = this.resourcePath;
        if(!TextUtils2.isBlank(url)) {
            url = url
                    .replace("page=:currentPage", "page=" + pageIndex)
                    .replace("perPage=:perPage", "perPage=" + this.pagination.getPerPage());
        }
        // A zero value drops the parameter. The three replacements cover it as trailing, leading
        // or sole, so the neighbouring & goes with it, e.g. "x?page=0&perPage=20" becomes
        // "x?perPage=20".
        if(pageIndex == 0){
            url = url.replace("&page="+pageIndex,"");
            url = url.replace("page="+pageIndex + "&","");
            url = url.replace("page="+pageIndex,"");
        }
        if(this.pagination.getPerPage() == 0){
            url = url.replace("&perPage="+this.pagination.getPerPage(),"");
            url = url.replace("perPage="+this.pagination.getPerPage() + "&","");
            url = url.replace("perPage="+this.pagination.getPerPage(),"");
        }
        return url;
    }
}
