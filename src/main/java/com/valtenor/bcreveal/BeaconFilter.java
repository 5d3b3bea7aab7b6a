package com.valtenor.bcreveal;

/**
 * The graph sniffer's session of filtering.
 */
public class BeaconFilter {
}
