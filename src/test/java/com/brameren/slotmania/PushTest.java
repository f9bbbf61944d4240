/*
 * Exercises the GCM path with a GameServer: GcmMethod saves the player, server and game, and
 * starts GCMIntentService, whose intents Host delivers by hand. The tests check that registration
 * reaches the server and unregistration removes it, and that an already known id is re-sent in the
 * background and unregistered when the server cannot be reached. They also check that only
 * messages for the saved game id become notifications, unless the status has turned them off.
 */
package com.brameren.slotmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brameren.slotmania.utils.SlotmaniaUtils;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayerProxyActivity;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private GameServer server;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		server = new GameServer(0);
		activity = Host.start().get();
	}

	@After
	public void stop() {
		// The server is closed after each test, so every test starts with a fresh one.
		server.close();
	}

	private Intent nextToGcmService() {
		// Each registration step starts GCMIntentService; the intent is taken from the activity's
		// started services and checked to target it.
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void registrationReachesTheGameServerAndUnregistrationTakesItOff() {
		SlotmaniaUtils.GcmMethod("player-1", server.url(), "777");
		Host.deliverToGcmService(nextToGcmService());
		// The id stored by the service is the one the server must now hold for this player and
		// game.
		String regId = GCMRegistrar.getRegistrationId(activity);
		assertEquals(Collections.singleton(regId), server.registered("player-1", "777"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(activity));

		GCMRegistrar.unregister(activity);
		Host.deliverToGcmService(nextToGcmService());
		assertTrue(server.registered("player-1", "777").isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
	}

	@Test
	public void aKnownIdIsRegisteredInTheBackgroundAndUnregisteredWhenTheServerRefuses() throws Exception {
		// A server closed at once leaves an address where nothing listens, so the registration
		// post fails.
		GameServer stopped = new GameServer(0);
		stopped.close();
		SlotmaniaUtils.GcmMethod("player-2", stopped.url(), "777");
		Host.deliverToGcmService(nextToGcmService());
		String regId = GCMRegistrar.getRegistrationId(activity);
		// The device is registered with GCM but not on the server after the failed post.
		assertFalse(GCMRegistrar.isRegisteredOnServer(activity));

		// With the id already known, GcmMethod posts to the server in a background task; when that
		// fails again, it asks GCM to unregister, seen as the "unregistered" extra on the next
		// service intent.
		SlotmaniaUtils.GcmMethod("player-2", stopped.url(), "777");
		finishBackgroundTasks();
		assertEquals(regId, nextToGcmService().getStringExtra("unregistered"));

		// Against the running server the same background path succeeds and marks the device
		// registered.
		SlotmaniaUtils.GcmMethod("player-2", server.url(), "777");
		finishBackgroundTasks();
		assertEquals(Collections.singleton(regId), server.registered("player-2", "777"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(activity));
	}

	/**
	 * Queues a latch on AsyncTask's serial executor, which runs tasks one at a time in order, so
	 * once it runs every earlier task there has ended.
	 */
	private static void finishBackgroundTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
	}

	@Test
	public void messagesForThisGameBecomeNotifications() {
		SlotmaniaUtils.GcmMethod("player-3", server.url(), "777");
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// The saved game id is 777, so a message for another game posts nothing.
		Host.deliverToGcmService(message("51345", "Not this game"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		Host.deliverToGcmService(message("777", "Your daily bonus is waiting"));
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("SlotMania", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Your daily bonus is waiting", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Tapping the notification opens UnityPlayerProxyActivity.
		assertEquals(UnityPlayerProxyActivity.class.getName(),
				shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

		nm.cancelAll();
		// Status 0 turns message notifications off, so the next message posts nothing.
		SlotmaniaUtils.setGcmStatus(0);
		Host.deliverToGcmService(message("777", "Silenced"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// A deleted_messages notice still posts while messages are silenced, with the count taken
		// from total_deleted.
		Host.deliverToGcmService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", "3"));
		assertEquals("From GCM: server deleted 3 pending messages!",
				String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	/**
	 * Builds a GCM receive intent carrying the game id and text that the service reads.
	 */
	private static Intent message(String gameId, String text) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gameId", gameId).putExtra("message", text);
	}
}
