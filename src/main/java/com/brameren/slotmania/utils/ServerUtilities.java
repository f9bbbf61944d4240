/*
 * Sends this device's GCM registration id to the game's server as a form POST, with the player id
 * and game id saved in the "preferencePlayer" preferences, to the saved server URL followed by
 * /register or /unregister. The result is then recorded in GCMRegistrar. Registration marks the
 * device as registered only when the server answers HTTP 200. Unregistration marks it unregistered
 * whatever the server answers. If no server URL is saved, the path alone is not a valid URL, so
 * the post fails and returns false.
 */
package com.brameren.slotmania.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the game's server about this device's GCM registration, for the player and game that
 * SlotmaniaUtils.GcmMethod saved.
 */
public final class ServerUtilities {

	private static final String TAG = "--ServerUtilities--";

	/**
	 * Returns true when the server took the registration id.
	 */
	public static boolean register(Context context, String regId) {
		boolean registered = post(context, "/register", regId);
		if (registered) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
		return registered;
	}

	public static void unregister(Context context, String regId) {
		post(context, "/unregister", regId);
		// This is cleared even when the post failed, so the device counts as unregistered on the
		// server either way.
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static boolean post(Context context, String path, String regId) {
		SharedPreferences settings = context.getSharedPreferences("preferencePlayer", Context.MODE_PRIVATE);
		try {
			String body = "regId=" + URLEncoder.encode(regId, "UTF-8")
					+ "&playerId=" + URLEncoder.encode(settings.getString("preferencePlayerId", ""), "UTF-8")
					+ "&gameId=" + URLEncoder.encode(settings.getString("preferenceGameId", ""), "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(settings.getString("preferenceServerUrl", "") + path).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			// getResponseCode sends the request and waits for the answer; any status other than
			// 200 counts as a refusal.
			int status = conn.getResponseCode();
			conn.disconnect();
			Log.e(TAG, "POST " + path + " -> " + status);
			return status == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			// A malformed URL, an unreachable server and a broken connection all end here as false
			// instead of propagating.
			Log.e(TAG, "POST " + path + " failed: " + e);
			return false;
		}
	}
}
