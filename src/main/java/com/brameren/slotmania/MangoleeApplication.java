package com.brameren.slotmania;

import android.app.Application;

import com.brameren.slotmania.utils.SlotConstant;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * One tracker per name; every name uses the same analytics property id.
 */
public class MangoleeApplication extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Only getTracker reads or writes this map, and always under its lock.
	 */
	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Makes one tracker per name on first use and hands back the same one after.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		Tracker t = mTrackers.get(trackerId);
		if (t == null) {
			t = GoogleAnalytics.getInstance(this).newTracker(SlotConstant.GOOGLE_ANALYTICS_PROPERTY_ID);
			mTrackers.put(trackerId, t);
		}
		return t;
	}
}
