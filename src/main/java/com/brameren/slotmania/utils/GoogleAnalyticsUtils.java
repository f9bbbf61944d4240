/*
 * Sends Google Analytics hits for exceptions, social actions, timings and events. Most methods
 * reach the app tracker through UnityPlayer.currentActivity and MangoleeApplication. They
 * therefore need a current Unity activity whose application is a MangoleeApplication, or the call
 * throws. getUserSignIn instead builds a new tracker for the property id on every call.
 */
package com.brameren.slotmania.utils;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brameren.slotmania.MangoleeApplication;
import com.unity3d.player.UnityPlayer;

public class GoogleAnalyticsUtils {
	
	private static final String PROPERTY_ID = SlotConstant.GOOGLE_ANALYTICS_PROPERTY_ID;
	
	private static Tracker getTracker() {
		Activity curActivity = UnityPlayer.currentActivity;
		// The cast fails unless the application object is a MangoleeApplication.
		return ((MangoleeApplication) curActivity.getApplication()).getTracker(MangoleeApplication.TrackerName.APP_TRACKER);
	}
	
	public static void getExceptionTrack(String description, boolean fatal) {
	    getTracker().send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(fatal).build());
	}
	
	public static void getSocialTrack(String network, String action, String target) {
		getTracker().send(new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).setTarget(target).build());
	}
	
	public static void getUserSignIn(String userId, String category, String action) {
		Activity curActivity = UnityPlayer.currentActivity;
		// The "&uid" user id is set only on this new tracker, not on the shared app tracker.
		Tracker t = GoogleAnalytics.getInstance(curActivity).newTracker(PROPERTY_ID);
		t.set("&uid", userId);
		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}
	
	public static void getTimingTrack(String category, long timingInterval, String variable, String timingLabel) {
		getTracker().send(new HitBuilders.TimingBuilder()
		        .setCategory(category)
		        .setValue(timingInterval)
		        .setVariable(variable)
		        .setLabel(timingLabel)
		        .build());
	}

	/**
	 * Callers here pass 1L, so each event adds one to the event value.
	 */
	public static void getEventTrack(String category, String action, String label, long value) {
		getTracker().send(new HitBuilders.EventBuilder()
		    .setCategory(category)
		    .setAction(action)
		    .setLabel(label)
		    .setValue(value)
		    .build());
	} 
	
	
}
