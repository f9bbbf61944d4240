/*
 * Stand-in for Unity's player (com.unity3d.player), which is not here: the engine is not rebuilt.
 * It keeps the current activity and logs each message meant for the game's scripts under tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + ": " + message);
	}
}
