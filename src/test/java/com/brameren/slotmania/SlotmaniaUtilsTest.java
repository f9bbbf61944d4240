/*
 * Robolectric tests that call SlotmaniaUtils' static helpers the way the game's scripts do, after
 * Host.start() has launched MainActivity. Results are read back through Android shadows: scheduled
 * alarms, posted notifications, started activities, installed packages, storage stats and killed
 * processes. The ad and video-ad checks read what the stubbed SDKs wrote under the log tags
 * "AdSDK" and "Unity" via Host.log. They compare only the last entries, so anything logged before
 * the calls under test does not matter.
 */
package com.brameren.slotmania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.brameren.slotmania.utils.SlotConstant;
import com.brameren.slotmania.utils.SlotmaniaUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlotmaniaUtilsTest {

	/**
	 * Each test gets a fresh directory for the file tree that getFileNum counts.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void claimAlarmPostsAClaimMessageUnlessNotificationsAreOff() throws Exception {
		MainActivity activity = Host.start().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// The time is taken before scheduling, so the trigger should fall at now + 90 × 1000 =
		// 90000 ms; the 5000 ms margin absorbs the delay between this line and the alarm being
		// set.
		long now = System.currentTimeMillis();
		SlotmaniaUtils.getClaimAlarm(90);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 90000) < 5000);

		// The alarm's PendingIntent is fired by hand. Idling the main looper then lets queued work
		// run before the notifications are read.
		alarm.operation.send();
		shadowOf(activity.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals(SlotConstant.APP_NAME, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// Any of the three messages is accepted, since the posted text may be any one of them.
		assertTrue(Arrays.asList(SlotConstant.GCM_MESSAGE_1, SlotConstant.GCM_MESSAGE_2, SlotConstant.GCM_MESSAGE_3)
				.contains(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))));
		// getSavedIntent returns the intent inside the notification's content PendingIntent, which
		// is the intent that tapping the notification would start.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("claim", opens.getStringExtra("notifiType"));

		// The first notification is cleared so that the count below reflects only the second
		// firing. With GCM status set to 0, the same alarm must post nothing.
		nm.cancelAll();
		SlotmaniaUtils.setGcmStatus(0);
		assertEquals(0, SlotmaniaUtils.getGcmOpenStatus());
		alarm.operation.send();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void deviceIdIsKeptAndTellsPhonesApartByDeviceId() {
		MainActivity activity = Host.start().get();
		// Without this grant, reading the phone's identifiers would be refused.
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// This SIM serial's hash is negative.
		shadowOf(phone).setSimSerialNumber("89014103211118510720");
		shadowOf(phone).setDeviceId("356938035643809");
		String first = SlotmaniaUtils.getUUID();
		// A second call must return the stored id rather than deriving a new one.
		assertEquals(first, SlotmaniaUtils.getUUID());

		// Clearing the preferences forces a fresh id. Only the device id changes (…809 to …817)
		// while the SIM serial stays the same, so a different result shows that the device id goes
		// into it.
		activity.getSharedPreferences(SlotmaniaUtils.PREFERENCE_UUID_KEY, Context.MODE_PRIVATE).edit().clear().commit();
		shadowOf(phone).setDeviceId("356938035643817");
		assertNotEquals(first, SlotmaniaUtils.getUUID());
	}

	@Test
	public void storageFileAndAppFacts() throws Exception {
		MainActivity activity = Host.start().get();
		// The arguments are total, free and available blocks. The expected 20 × BLOCK_SIZE shows
		// that the available count is used, not the free one.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 30, 20);
		assertEquals(20L * ShadowStatFs.BLOCK_SIZE, SlotmaniaUtils.getMobileMemorySize());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(0, SlotmaniaUtils.getSDCardMemorySize());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once storage is mounted, 40 available blocks give 40 × BLOCK_SIZE.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
		assertEquals(40L * ShadowStatFs.BLOCK_SIZE, SlotmaniaUtils.getSDCardMemorySize());

		File root = folder.getRoot();
		// There are seven files. Four of them sit under .vungle, UnityShaderCache,
		// UnityAdsVideoCache (even when nested inside music) or the app's own Android/data folder.
		// The expected count of 3 is the three files left, including the one two levels deep.
		for (String name : new String[] { "a.txt", "music/b.mp3", "music/deep/c.ogg", ".vungle/ad.mp4", "UnityShaderCache/s.bin",
				"music/UnityAdsVideoCache/v.mp4", "Android/data/com.brameren.slotmania/save.dat" }) {
			File file = new File(root, name);
			file.getParentFile().mkdirs();
			assertTrue(file.createNewFile());
		}
		assertEquals(3, SlotmaniaUtils.getFileNum(root));
		// A directory that does not exist counts 0 instead of throwing.
		assertEquals(0, SlotmaniaUtils.getFileNum(new File(root, "missing")));

		// The baseline is taken first, so the test depends only on the count growing by one.
		int apps = SlotmaniaUtils.getInstallAppNum();
		assertFalse(SlotmaniaUtils.isAppInstalled("com.example.other"));
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(activity.getPackageManager()).installPackage(other);
		assertTrue(SlotmaniaUtils.isAppInstalled("com.example.other"));
		assertEquals(apps + 1, SlotmaniaUtils.getInstallAppNum());

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, new Notification());
		SlotmaniaUtils.clearNf();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// The arguments are given as address, text, then subject, as the assertions below confirm.
		SlotmaniaUtils.SendEmail("help@example.com", "My coins are gone", "Support");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The helper wraps the ACTION_SEND intent in a chooser, so the actual email intent is read
		// from EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "help@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Support", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("My coins are gone", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void adCallsReachTheAdSdk() {
		Host.start();
		SlotmaniaUtils.getBannerGameAd();
		SlotmaniaUtils.getShowBanner();
		SlotmaniaUtils.getHideBanner();
		SlotmaniaUtils.getLargeGameAd0();
		SlotmaniaUtils.getLargeGameAd1();
		List<String> calls = Host.log("AdSDK");
		assertEquals(Arrays.asList("adRequestBanner(MainActivity, CENTER_BOTTOM)", "showBanner(MainActivity)",
				"hideBanner(MainActivity)", "showGameAd(MainActivity, 0)", "showGameAd(MainActivity, 1)"),
				calls.subList(calls.size() - 5, calls.size()));
	}

	@Test
	public void videoAdEventsReachDataMgr() {
		Host.start();
		// The Vungle stub never has a playable ad. Its playAd reports "unavailable" to the
		// listener, which forwards that reason to DataMgr.
		assertFalse(SlotmaniaUtils.getVungleIsAdPlayable());
		SlotmaniaUtils.getVunglePlayAd();
		// The stub never raises a video view, so the listener is called directly. DataMgr should
		// then get the values joined by commas.
		SlotmaniaUtils.vungleListener.onVideoView(true, 15000, 30000);
		assertEquals(Arrays.asList("DataMgr.onAdUnavailable_CallBack: No ad is playable: no ad network here",
				"DataMgr.onVideoView_CallBack: true,15000,30000"), Host.log("Unity"));
	}

	@Test
	public void gameExitLetsTheAdSdkConfirmThenKillsTheProcess() {
		Host.start();
		SlotmaniaUtils.getGameExit();
		List<String> calls = Host.log("AdSDK");
		assertEquals(Arrays.asList("exit(MainActivity)", "exitExtra()"), calls.subList(calls.size() - 2, calls.size()));
		// The stub's exit calls the listener at once, so the process kill has already happened
		// when getGameExit returns.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
