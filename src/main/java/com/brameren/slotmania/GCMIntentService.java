/*
 * Handles Google Cloud Messaging callbacks delivered through GCMBaseIntentService. A new
 * registration id is passed to ServerUtilities.register. An unregister callback is forwarded only
 * if GCMRegistrar reports the device as registered on the server. Errors are only logged. Incoming
 * push messages become a status-bar notification only when notifications are switched on and the
 * message's "gameId" extra matches the stored game id. Deleted-message notices are shown without
 * those checks. Every notification uses id 0, so a newer one replaces the one already shown.
 */
package com.brameren.slotmania;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.brameren.slotmania.utils.ServerUtilities;
import com.brameren.slotmania.utils.SlotConstant;
import com.unity3d.player.UnityPlayerProxyActivity;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "--GCMIntentService--";
	
	/**
	 * The sender id is handed to the base class, which uses it when registering.
	 */
	public GCMIntentService() {
		super(SlotConstant.GCM_SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.e(TAG, "Device registered: regId = " + registrationId);
		
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.e(TAG, "Device unregistered");
		
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Log.e(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.e(TAG, "Received message");
		
		generateNotification(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.e(TAG, "Received deleted messages notification");
		String message = "From GCM: server deleted " + total + " pending messages!";
		// This notice goes straight to the String overload, skipping both the preference check and
		// the game id filter.
		generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.e(TAG, "Received recoverable error: " + errorId);
		// The base class's return value decides whether the operation is retried.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * The stored game id is the one GcmMethod saved. If none was saved, it falls back to
	 * SlotConstant.GAME_ID.
	 */
	private static void generateNotification(Context context, Intent intent) {
		try {
			
			SharedPreferences prefs = context.getSharedPreferences("preferenceGcm", Context.MODE_PRIVATE);
			int status = prefs.getInt("preferenceGcmIsOpen", 1);
			// The game id that GcmMethod saved; falls back to the built-in one when none was saved.
			String gameId = context.getSharedPreferences("preferencePlayer", Context.MODE_PRIVATE).getString("preferenceGameId", SlotConstant.GAME_ID);
			
			if (status == 0) {
				return;
			}
	
			String strGameIdKey = "gameId";
			String strMessageKey = "message";
			
			String strGameId = "";
			String strMessage = "";
			
			// getStringExtra is read twice: once for the null check and once for the value.
			if (intent.getStringExtra(strGameIdKey) != null) {
				strGameId = intent.getStringExtra(strGameIdKey);
			}
			
			// Only messages addressed to this game are shown
			if (strGameId.equals(gameId)) {
				if (intent.getStringExtra(strMessageKey) != null) {
					strMessage = intent.getStringExtra(strMessageKey);
				}
				// Only status 1 shows the message. Any stored status other than 0 or 1 gets
				// through the early return but displays nothing.
				if (status == 1) {
					generateNotification(context, strMessage);
				}				
			}
			
		} catch (Exception e) {
			Log.e(TAG, "generateNotification():" + e.toString());
		}
	}
	
	/**
	 * Builds the notification for both the push path and the deleted-messages path.
	 */
	private static void generateNotification(Context context, String message) {
		int icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
		
		long when = System.currentTimeMillis();

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		Notification notification = new Notification(icon, message, when);
		
		PackageManager pm = null;
		ApplicationInfo info = null;
		String title = "";
		try {
			pm = context.getApplicationContext().getPackageManager();
			info = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {}
		
		// The title comes from the application label reported by the package manager.
		if (pm != null) {
			title = (String) pm.getApplicationLabel(info);
		}
		
		// If the label is empty, the title falls back to SlotConstant.APP_NAME.
		if ("".equals(title)) {
			title = SlotConstant.APP_NAME;
		}
				
		// Tapping opens UnityPlayerProxyActivity with no extras, unlike ClaimAlarmReceiver, which
		// opens MainActivity.
		Intent notificationIntent = new Intent(context, UnityPlayerProxyActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.defaults = Notification.DEFAULT_SOUND; 
		
		notification.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, notification);
	}
}
