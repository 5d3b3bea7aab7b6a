/*
 * Declares a start and stop lifecycle with no arguments or results.
 */
package com.valtenor.sdk;

interface Startable {

    void start();

    void stop();
}
