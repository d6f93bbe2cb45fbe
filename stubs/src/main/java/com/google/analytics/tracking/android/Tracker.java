/*
 * Stand-in for Google Analytics v3's Tracker: keeps the hits sent through it (see GoogleAnalytics).
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each send copies this tracker's stored values, lets the hit's params override them, and records
 * the merged map unless the app opted out.
 */
public class Tracker {

	private final GoogleAnalytics analytics;

	private final Map<String, String> values = new HashMap<String, String>();

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(final GoogleAnalytics analytics, final String trackingId) {
		this.analytics = analytics;
		values.put(Fields.TRACKING_ID, trackingId);
	}

	public void set(final String key, final String value) {
		values.put(key, value);
	}

	public String get(final String key) {
		return values.get(key);
	}

	public void send(final Map<String, String> params) {
		if (analytics.getAppOptOut()) {
			return;
		}
		final Map<String, String> hit = new HashMap<String, String>(values);
		hit.putAll(params);
		synchronized (hits) {
			hits.add(Collections.unmodifiableMap(hit));
		}
	}

	/** The hits this tracker has recorded, oldest first. */
	public List<Map<String, String>> getHits() {
		synchronized (hits) {
			return new ArrayList<Map<String, String>>(hits);
		}
	}
}
