/*
 * Posts a "claim" notification whenever a broadcast arrives. The notification text is one of three
 * fixed messages, picked at random. Nothing is posted when the "preferenceGcmIsOpen" value in the
 * "preferenceGcm" preferences is 0. Tapping the notification opens MainActivity with the extra
 * notifiType set to "claim". The receiver then records an analytics event. It posts under
 * notification id 0, the same id GCMIntentService uses, so each new notification from either class
 * replaces the one currently shown.
 */
package com.brameren.slotmania;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brameren.slotmania.utils.GoogleAnalyticsUtils;
import com.brameren.slotmania.utils.SlotConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ClaimAlarmReceiver extends BroadcastReceiver {

	/**
	 * Rebuilt on every broadcast, so it only ever holds the list from the latest call.
	 */
	private List<String> gcmMessageList;	
	
	/**
	 * Creates a new Random on each call and returns a value from 0 up to seed minus 1. A seed of 0
	 * or less makes nextInt throw IllegalArgumentException.
	 */
	public static int random(Integer seed) {
        Random seedRandom = new Random();
        return seedRandom.nextInt(seed);
    }  
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A stored status of 0 turns these notifications off
		SharedPreferences prefs = context.getSharedPreferences("preferenceGcm", Context.MODE_PRIVATE);
		int status = prefs.getInt("preferenceGcmIsOpen", 1);
		if (status == 0) {
			return;
		}

		
		gcmMessageList = new ArrayList<String>();	
		gcmMessageList.add(SlotConstant.GCM_MESSAGE_1);
		gcmMessageList.add(SlotConstant.GCM_MESSAGE_2);
		gcmMessageList.add(SlotConstant.GCM_MESSAGE_3);
		
		// With three messages, random(3) returns 0, 1 or 2, so each message is equally likely.
		String msg = gcmMessageList.get(random(gcmMessageList.size()));
		
		// getIdentifier returns 0 when there is no drawable named ic_launcher in this package.
		int icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
		long when = System.currentTimeMillis();

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		Notification notification = new Notification(icon, msg, when);
		
		String title = SlotConstant.APP_NAME;
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra("notifiType", "claim");
		// If MainActivity is already on the back stack, the activities above it are finished
		// instead of a second copy being started.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the matching PendingIntent and replaces
		// its extras with this intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.defaults = Notification.DEFAULT_SOUND; 
		
		notification.setLatestEventInfo(context, title, msg, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, notification);
		
		// The analytics call reaches the tracker through UnityPlayer.currentActivity. Any
		// exception it throws is swallowed, so the notification stays posted either way.
		try {
			GoogleAnalyticsUtils.getEventTrack("notifi_show_claim", "SHOW", "NOTIFICATION", 1L);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Returns true only when both the top activity and the base activity of the most recent
	 * running task belong to APP_PACKAGE. Any exception, such as an empty task list, yields false.
	 */
	private boolean isTopActivity(Context context){
		boolean isTop= false;
		try {
			   ActivityManager am = (ActivityManager )context.getSystemService(Context.ACTIVITY_SERVICE);  
			   RunningTaskInfo r = am.getRunningTasks(1).get(0);
			   Log.e("--ClaimAlarmReceiver--", r.topActivity.getPackageName() + " == " + r.baseActivity.getPackageName());
	    	   if (r.topActivity.getPackageName().equals(SlotConstant.APP_PACKAGE) && 
	    	       r.baseActivity.getPackageName().equals(SlotConstant.APP_PACKAGE)) {
	    		   isTop = true;
	    	   }
	    	   
		} catch (Exception e) {}
		
		return isTop;
	} 
}
