/*
 * Receives a single result as a list of strings.
 */
package com.valtenor.sdk;

import java.util.List;

interface StringListCallback {
    void onResult(final List<String> regionsExited);
}
