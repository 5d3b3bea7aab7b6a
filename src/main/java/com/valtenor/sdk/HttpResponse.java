package com.valtenor.sdk;

/**
 * The status line of an HTTP response; status code -1 means no HTTP result was had.
 */
class HttpResponse {

    private final int statusCode;

    private final String statusMessage;

    public HttpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Only a 2xx status counts as success, so -1 and 3xx redirects are both failures.
     */
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode <= 299;
    }
}
