/*
 * Shared constants: the app name and package, the GCM sender id, the analytics property, the
 * default game id used to filter pushes, and the three messages the claim notification picks from.
 */
package com.brameren.slotmania.utils;

public class SlotConstant {
	
	public static final String APP_NAME = "SlotMania";
	public static final String APP_PACKAGE = "com.brameren.slotmania";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static final String GOOGLE_ANALYTICS_PROPERTY_ID = "UA-XXXXXXXX-X";
	
	public static final String GAME_ID = "51345";
	
	public static final String GCM_MESSAGE_1 = "Free coins are ready, collect now!";
	public static final String GCM_MESSAGE_2 = "Time to collect your free coins!";
	public static final String GCM_MESSAGE_3 = "Bonus coins are ready, login to claim!";
}
