/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves outside
 * Google's own: it hands out numbered trackers that log their hits instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	private int trackers;

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public synchronized Tracker newTracker(String trackingId) {
		return new Tracker(trackingId + "#" + (++trackers));
	}
}
