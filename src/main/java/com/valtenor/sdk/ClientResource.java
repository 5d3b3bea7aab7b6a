package com.valtenor.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Used to make HTTP GET/POST/PUT/DELETE requests.
 */
class ClientResource {

    /**
     * A HttpResponse represents a HTTP status code response.
     */
    private HttpResponse response;

    /**
     * The content of the HTTP response.
     */
    private String responseBody;

    /**
     * The request HTTP header fields.
     */
    private Map<String, String> headers;

    /**
     * The request URL.
     */
    private String url;

    /**
     * Sets the request URL. Should be set before making the request.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets the HTTP header fields. Should be set before making the request.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Returns the response of the HTTP request.
     */
    public HttpResponse getResponse() {
        return response;
    }

    /**
     * Returns the response content of the HTTP request.
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Constructs ClientResource with default status code -1
     */
    public ClientResource() {
        super();
        // Status -1 marks "no request made yet"; the catch blocks reuse -1 for a request that
        // failed before a real status arrived.
        this.response = new HttpResponse(-1, null);
    }

    /**
     * Blocking call to make DELETE request
     */
    public void delete() {
        HttpsURLConnection con = null;
        try {
            BCLog.Log.d(TAG, "DELETE " + url);
            con = openConnection();
            con.setRequestMethod("DELETE");
            con.setUseCaches(false);
            readResponse(con);
        } catch (Exception e) {
            BCLog.Log.e(TAG, "failed 1 for " + url + " " + e.toString());
            response = new HttpResponse(-1, e.toString());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Blocking call to make GET request
     */
    public void get() {
        HttpsURLConnection con = null;
        try {
            BCLog.Log.d(TAG, "GET " + url);
            con = openConnection();
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            readResponse(con);
        } catch (Exception e) {
            BCLog.Log.e(TAG, "failed 2 for " + url + " " + e.toString());
            response = new HttpResponse(-1, e.toString());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Blocking call to make POST request
     *
     * @param data request body
     */
    public void post(JSONObject data) {
        HttpsURLConnection con = null;
        try {
            BCLog.Log.d(TAG, "POST: " + url);
            con = openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            String dataStr = data.toString();
            // The body is encoded once as UTF-8, and those same bytes give the declared length
            // and are written out.
            byte[] dataBytes = dataStr.getBytes("UTF-8");
            con.setFixedLengthStreamingMode(dataBytes.length);
            DataOutputStream wr = new DataOutputStream (con.getOutputStream());
            wr.write(dataBytes);
            wr.flush();
            wr.close();
            readResponse(con);
        } catch (Exception e) {
            BCLog.Log.e(TAG, "failed 3 for " + url + " " + e.toString());
            response = new HttpResponse(-1, e.toString());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Blocking call to make PUT request
     *
     * @param data request body
     */
    public void put(JSONObject data) {
        HttpsURLConnection con = null;
        try {
            BCLog.Log.d(TAG, "PUT " + url);
            con = openConnection();
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            String dataStr = data.toString();
            // The body is encoded once as UTF-8, and those same bytes give the declared length
            // and are written out.
            byte[] dataBytes = dataStr.getBytes("UTF-8");
            con.setFixedLengthStreamingMode(dataBytes.length);
            DataOutputStream wr = new DataOutputStream (con.getOutputStream());
            wr.write(dataBytes);
            wr.flush();
            wr.close();
            readResponse(con);
        } catch (Exception e) {
            BCLog.Log.e(TAG, "failed 4 for " + url + " " + e.toString());
            response = new HttpResponse(-1, e.toString());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private HttpsURLConnection openConnection() throws IOException {
        final URL url = new URL(this.url);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        // Both timeouts are in milliseconds, so a stalled connect or read fails after 60 seconds
        // instead of blocking the calling thread indefinitely.
        con.setConnectTimeout(60000);
        con.setReadTimeout(60000);
        con.setRequestProperty("Content-Type", "application/json");
        // Requires setHeaders to have been called with a non-null map; a null map throws here and
        // the caller records status -1. Entries are applied after the default Content-Type, so a
        // caller-supplied Content-Type replaces it.
        for (Map.Entry<String, String> entry: headers.entrySet()) {
            con.setRequestProperty(entry.getKey(), entry.getValue());
        }
        return con;
    }

    private void readResponse(HttpsURLConnection con) {
        try {
            // Any failure while reading the status or body resets the response to -1, so callers
            // can treat -1 as "no usable HTTP result".
            response = new HttpResponse(con.getResponseCode(), con.getResponseMessage());
            BCLog.Log.d(TAG, "reponse code: " + response.getStatusCode() + ", " + response.getStatusMessage() + ": " + url);
            if (response.isSuccessful()) {
                responseBody = readStream(con.getInputStream());
            } else {
                // A 401 stops the whole SDK, not just this request, so every caller sharing the
                // credentials is affected by one rejected token.
                if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.e(TAG, "Error: Unauthorized request causes SDK stopped: " + url);
                    ValteNorSDK.stopPurring();
                } else if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || response.getStatusCode() == 422) { // 422: Unprocessable Entity
                    // Only 400 and 422 bodies are read from the error stream; for other failures
                    // responseBody keeps whatever the previous request on this instance left
                    // there.
                    responseBody = readStream(con.getErrorStream());
                }
                BCLog.Log.d(TAG, String.valueOf(response.getStatusCode()) + " " + response.getStatusMessage() + ": " + url);
            }
        } catch (Exception e) {
            BCLog.Log.e(TAG, "failed 5 for " + url + " " + e.toString());
            response = new HttpResponse(-1, e.toString());
        } finally {
            // The public request methods also disconnect in their own finally blocks; the second
            // disconnect is harmless.
            con.disconnect();
        }
    }

    private String readStream(InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            // readLine drops line terminators, so a multi-line body comes back joined into a
            // single line.
            String read = br.readLine();
            while (read != null) {
                sb.append(read);
                read = br.readLine();
            }
        } catch (Exception e) {
            // A read error is only logged, and whatever was read before it is returned as the
            // body.
            BCLog.Log.e(TAG, e.toString());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
        return sb.toString();
    }

    private static final String TAG = "BCClientResource";
}
