/*
 * Stand-in for the ad SDK com.luckgame.lug, which no registry serves: no ad is shown here.
 * Each call logs what it was asked under tag "AdSDK"; exit answers as a player who confirms.
 */
package com.luckgame.lug;

import android.app.Activity;
import android.util.Log;

import com.luckgame.lug.ads.AdBannerType;
import com.luckgame.lug.ads.canvas.listener.OnExitListener;

public class SDK {

	private static void log(String call, Activity activity, Object... args) {
		StringBuilder line = new StringBuilder(call).append('(');
		line.append(activity == null ? "" : activity.getClass().getSimpleName());
		for (Object arg : args) {
			line.append(", ").append(arg);
		}
		Log.i("AdSDK", line.append(')').toString());
	}

	public static void onCreate(Activity activity) {
		log("onCreate", activity);
	}

	public static void onResume(Activity activity) {
		log("onResume", activity);
	}

	public static void onPause(Activity activity) {
		log("onPause", activity);
	}

	public static void onDestroy(Activity activity) {
		log("onDestroy", activity);
	}

	public static void onBackPressed() {
		log("onBackPressed", null);
	}

	public static void showFullScreen(Activity activity) {
		log("showFullScreen", activity);
	}

	public static void adRequestBanner(Activity activity, AdBannerType type) {
		log("adRequestBanner", activity, type);
	}

	public static void showBanner(Activity activity) {
		log("showBanner", activity);
	}

	public static void hideBanner(Activity activity) {
		log("hideBanner", activity);
	}

	public static void showGameAd(Activity activity, int index) {
		log("showGameAd", activity, index);
	}

	public static void exit(Activity activity, OnExitListener listener) {
		log("exit", activity);
		listener.onExitEvent();
	}

	public static void exitExtra() {
		log("exitExtra", null);
	}
}
