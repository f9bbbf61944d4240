package com.brameren.slotmania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.android.vending.billing.PlayPurchaseScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests and the example share: the game's start, and reading what Unity and the SDKs were told. */
final class Host {

	static ActivityController<MainActivity> start() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Hands an intent that GCM sent to the app's GCMIntentService, as Android would. */
	static void deliverToGcmService(Intent intent) {
		// onHandleIntent is called directly, so its work runs on the test thread and is finished
		// when this returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/** Makes Play's billing service, here its stand-in, bindable. */
	static PlayBillingStandIn bindPlay(Activity activity) {
		PlayBillingStandIn play = new PlayBillingStandIn(activity.getApplicationContext());
		// Only an intent with this action and package binds, matching the one IabHelper.startSetup
		// builds.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		return play;
	}

	/** Plays Play's purchase screen for the purchase that was started, and hands its answer back. */
	static void answerPurchaseScreen(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		// The code the purchase was launched with, so the result reaches the same handler.
		int requestCode = shadow.getLastIntentSenderRequest().requestCode;
		// The screen activity is built from the started intent; its result code and intent become
		// the purchase result.
		Activity screen = Robolectric.buildActivity(PlayPurchaseScreen.class, shadow.getNextStartedActivity()).create().get();
		shadow.callOnActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The messages logged under a tag: "Unity" for the game, "AdSDK", "GoogleAnalytics". */
	static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper until the condition holds, while background threads finish their work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, before failing.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Callbacks posted to the main looper run only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The loop can end without checking after its last round, so the condition is checked once
		// more.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
