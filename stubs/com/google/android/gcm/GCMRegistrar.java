/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves, and for
 * GCM's own part: register issues a fresh registration id and hands it to the app's GCMIntentService
 * in a REGISTRATION intent, as GCM would. The id and the on-server flag are kept in the app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static String getRegistrationId(Context context) {
		// The library also drops the stored id after an app version change; this stub never does.
		return prefs(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, "registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
	}

	public static void unregister(Context context) {
		deliver(context, "unregistered", getRegistrationId(context));
	}

	private static void deliver(Context context, String key, String value) {
		Intent intent = new Intent(REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent.putExtra(key, value));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}
}
