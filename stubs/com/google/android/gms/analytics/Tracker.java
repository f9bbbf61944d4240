/*
 * Stand-in for Google Analytics' Tracker: keeps the fields set on it and logs each hit with them
 * under tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

	private final String name;
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	Tracker(String name) {
		this.name = name;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> hit) {
		Log.i("GoogleAnalytics", name + " " + fields + " " + hit);
	}
}
