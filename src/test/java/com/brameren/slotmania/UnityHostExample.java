/*
 * Runs one session in order: GCM registration against a loopback GameServer, a claim alarm, a
 * billing purchase, a video ad, an analytics event and the exit. It prints results instead of
 * asserting.
 */
package com.brameren.slotmania;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.brameren.slotmania.utils.BillingUitls;
import com.brameren.slotmania.utils.GoogleAnalyticsUtils;
import com.brameren.slotmania.utils.SlotmaniaUtils;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches MainActivity, then this plays Unity's part, making the
 * calls the game's scripts make, once each, and prints the log and the notifications posted.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void playOneSession() throws Exception {
		// Log output (AdSDK, Unity, GoogleAnalytics, billing) goes to the console.
		ShadowLog.stream = System.out;
		MainActivity activity = Host.start().get();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// Port 0 picks a free port. try-with-resources stops the server even if a step throws.
		try (GameServer server = new GameServer(0)) {
			SlotmaniaUtils.getUUID();

			SlotmaniaUtils.GcmMethod("player-1", server.url(), "51345");
			// Robolectric only records services started with startService. The started intent is
			// therefore handed to the GCM service by hand, so the registration id reaches the
			// server.
			Host.deliverToGcmService(shadowOf(activity).getNextStartedService());
			System.out.println("game server holds for player-1, game 51345: " + server.registered("player-1", "51345"));

			SlotmaniaUtils.getClaimAlarm(60);
			shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
			shadowOf(activity.getMainLooper()).idle();
			for (Notification n : shadowOf(notifications).getAllNotifications()) {
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}

			Host.bindPlay(activity);
			BillingUitls billing = new BillingUitls("app-public-key", "DataMgr", "coins_100");
			// The purchase is made only after the billing log reports that the inventory query has
			// finished.
			Host.waitFor(() -> Host.log("--Billing--").contains("Query inventory finished."));
			billing.purchase("coins_100", "1001", "session-1");
			Host.answerPurchaseScreen(activity);

			SlotmaniaUtils.getVunglePlayAd();
			GoogleAnalyticsUtils.getEventTrack("session", "play", "example", 1L);
			// Exit comes last because it ends with the process killed.
			SlotmaniaUtils.getGameExit();
		}
	}
}
