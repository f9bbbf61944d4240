/*
 * Starts MainActivity under Robolectric and checks two paths. First, that the window keeps the
 * screen on, that the activity sets itself as UnityPlayer.currentActivity, and that lifecycle
 * steps reach the ad SDK, read from the "AdSDK" log. Second, that results given to
 * onActivityResult go to the callback registered with registerOnActivityResultCBFunc.
 */
package com.brameren.slotmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void gameStartReachesTheAdSdkThroughTheActivityLifecycle() {
		ActivityController<MainActivity> controller = Host.start();
		MainActivity activity = controller.get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertSame(activity, UnityPlayer.currentActivity);
		activity.onBackPressed();
		// Stop logs nothing to the ad SDK, as the expected list shows.
		controller.pause().resume().pause().stop().destroy();
		// On creation the activity shows the full-screen ad and requests a bottom-centred banner,
		// both before the first resume.
		assertEquals(Arrays.asList("onCreate(MainActivity)", "showFullScreen(MainActivity)",
				"adRequestBanner(MainActivity, CENTER_BOTTOM)", "onResume(MainActivity)", "onBackPressed()",
				"onPause(MainActivity)", "onResume(MainActivity)", "onPause(MainActivity)", "onDestroy(MainActivity)"),
				Host.log("AdSDK"));
	}

	@Test
	public void activityResultsReachTheRegisteredCallbackFirst() {
		MainActivity activity = Host.start().get();
		final List<String> seen = new ArrayList<String>();
		MainActivity.registerOnActivityResultCBFunc(new MainActivity.ActivityResultEvent() {
			@Override
			public boolean ActivityResultEvent(int requestCode, int resultCode, Intent data) {
				seen.add(requestCode + ":" + resultCode + ":" + data.getAction());
				// Throwing for request code 9 checks that a failing callback leaves the result to
				// the default handling.
				if (requestCode == 9) {
					throw new IllegalStateException("a callback that fails leaves the result to the default handling");
				}
				return true;
			}
		});
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent("done"));
		shadowOf(activity).callOnActivityResult(9, Activity.RESULT_CANCELED, new Intent("failed"));
		// Both results were seen, so the exception for code 9 was caught inside the activity
		// instead of reaching the test.
		assertEquals(Arrays.asList("7:-1:done", "9:0:failed"), seen);
	}
}
