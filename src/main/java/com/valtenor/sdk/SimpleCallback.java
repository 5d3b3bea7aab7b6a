/*
 * Reports an operation's outcome as success or as a BCError.
 */
package com.valtenor.sdk;

interface SimpleCallback {

    void onSuccess();

    void onError(BCError error);

}
