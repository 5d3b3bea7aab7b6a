/*
 * Receives an outcome as either a BCError or a String result.
 */
package com.valtenor.sdk;

interface ErrorOrStringCallback {

    void onError(BCError error);

    void onResult(String result);

}
