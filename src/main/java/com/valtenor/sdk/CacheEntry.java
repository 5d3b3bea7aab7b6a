/*
 * Holds a named, identified record with per-key RssiFilter counters that collect RSSI samples.
 * increment adds a sample under a date key and creates the filter on first use; mergeFrom takes in
 * another entry's filters. Both lock the counters map.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class CacheEntry {
	private String name;
	private String id;
	private Date timestamp;
	private Date lastAccessed;
	private Map<String, RssiFilter> counters = new HashMap<String, RssiFilter>();

	public String getName() {
		return this.name;
	}

	public String getId() {
		return this.id;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public void setLastAccessed(Date lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public Map<String, RssiFilter> getCounters() {
		return this.counters;
	}

	public CacheEntry(String name, String id, Date timestamp) {
		this.name = name;
		this.id = id;
		this.timestamp = timestamp;
	}

	/**
	 * A new key gets a fresh filter before the sample is added, so each key maps to one filter.
	 */
	public void increment(String dateKey, int rssi) {
		synchronized (counters) {
			RssiFilter rssiCount = counters.get(dateKey);
			if (rssiCount == null) {
				rssiCount = new RssiFilter();
				counters.put(dateKey, rssiCount);
			}

			rssiCount.addSample(dateKey, rssi);
		}
	}

	/**
	 * Keys in the input replace same-named keys here, and keys found only here stay; a null input
	 * changes nothing.
	 */
	public void mergeFrom(CacheEntry mergeValue) {
		synchronized (counters) {
			if (mergeValue != null) {
				Map<String, RssiFilter> inputCounters = mergeValue.getCounters();
				for (String key : inputCounters.keySet()) {
					counters.put(key, new RssiFilter(inputCounters.get(key)));
				}
			}
		}
	}
}
