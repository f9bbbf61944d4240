/*
 * Static helpers that Unity game code calls into. Each one acts on UnityPlayer.currentActivity, so
 * that activity must be set. They cover launching an email chooser, keeping a notification flag
 * and a device id in SharedPreferences, and measuring free storage. They also drive an ad SDK's
 * banners, full-screen ads and exit dialog, and Vungle video ads, whose events go back to a Unity
 * object through one shared listener. The remaining helpers register for GCM, schedule a broadcast
 * alarm, query installed packages, clear notifications and count files breadth-first.
 */
package com.brameren.slotmania.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.luckgame.lug.SDK;
import com.luckgame.lug.ads.AdBannerType;
import com.luckgame.lug.ads.canvas.listener.OnExitListener;
import com.brameren.slotmania.ClaimAlarmReceiver;
import com.unity3d.player.UnityPlayer;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class SlotmaniaUtils {

	/**
	 * Holds the background task that reports the GCM registration id to the server; onPostExecute
	 * sets it back to null when the task ends.
	 */
	private static AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Builds a plain-text ACTION_SEND intent with one recipient and shows the system chooser, so
	 * the user picks the mail app.
	 */
	public static void SendEmail(String email, String strBody, String strSubject) {

		String[] recipients = new String[] { email };
		Intent intentEmail = new Intent(Intent.ACTION_SEND);

		intentEmail.setType("text/plain");
		intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		intentEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
		intentEmail.putExtra(android.content.Intent.EXTRA_TEXT, strBody);
		Activity curActivity = UnityPlayer.currentActivity;
		curActivity.startActivity(Intent.createChooser(intentEmail, "Send Email"));
	}

	/**
	 * Name of the preferences file and the key under which the device id from getUUID is cached.
	 */
	public final static String PREFERENCE_UUID_KEY = "preferenceUuid";
	public final static String PREFERENCE_UUID_ID = "preferenceUuidId";

	/**
	 * Returns 1 when the flag was never written, so a fresh install counts as enabled.
	 */
	public static int getGcmOpenStatus() {
		Activity curActivity = UnityPlayer.currentActivity;
		SharedPreferences settings = curActivity.getSharedPreferences("preferenceGcm", curActivity.MODE_PRIVATE);
		return settings.getInt("preferenceGcmIsOpen", 1);
	}

	/**
	 * commit() writes synchronously, so a following getGcmOpenStatus sees the new value.
	 */
	public static void setGcmStatus(int status) {
		Activity curActivity = UnityPlayer.currentActivity;
		SharedPreferences settings = curActivity.getSharedPreferences("preferenceGcm", curActivity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("preferenceGcmIsOpen", status);
		editor.commit();
	}

	/**
	 * "0" marks an unset id. On a miss, the id derived from device identifiers is tried first,
	 * then a random UUID. Whichever wins is persisted, so later calls return the same string
	 * without recomputing.
	 */
	public static String getUUID() {
		String uuidId = null;
		Activity curActivity = UnityPlayer.currentActivity;
		SharedPreferences settings = curActivity.getSharedPreferences(PREFERENCE_UUID_KEY, curActivity.MODE_PRIVATE);
		uuidId = settings.getString(PREFERENCE_UUID_ID, "0");
		if ((uuidId == null) || "0".equals(uuidId)) {
			uuidId = getSlotUniqueId(curActivity);
			if ((uuidId == null) || "0".equals(uuidId)) {
				uuidId = "0";
				try {
					uuidId = UUID.randomUUID().toString();
				} catch (Exception e) {
				}
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREFERENCE_UUID_ID, uuidId);
			editor.commit();
		}
		Log.e("--SlotmaniaUtils--", "getUUID()--" + uuidId);

		return uuidId;
	}

	@TargetApi(3)
	private static String getSlotUniqueId(Activity curActivity) {
		String uniqueId = "0";
		try {
			final TelephonyManager tm = (TelephonyManager) curActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Prefixing with "" turns a null identifier into the text "null", so hashCode() below
			// never throws on null.
			final String tmDevice = "" + tm.getDeviceId();
			final String tmSerial = "" + tm.getSimSerialNumber();
			final String androidId = "" + android.provider.Settings.Secure.getString(curActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

			// Packs three hash codes into one UUID: the ANDROID_ID hash fills the high 64 bits,
			// and the device id hash shifted left 32 is OR'd with the SIM serial hash, masked to
			// its 32 bits, for the low bits.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
			uniqueId = deviceUuid.toString();
		} catch (Exception e) {
		}
		return uniqueId;
	}

	/**
	 * Free bytes on the data partition, computed as available blocks times block size: 1000 blocks
	 * of 4096 bytes give 4,096,000. Returns 0 if StatFs fails.
	 */
	public static long getMobileMemorySize() {
		long size = 0;
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			size = availableBlocks * blockSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Same calculation for external storage. Returns 0 when the storage is not mounted or StatFs
	 * fails.
	 */
	public static long getSDCardMemorySize() {
		long size = 0;
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				size = availableBlocks * blockSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	public static void getBannerGameAd() {
		Activity activity = UnityPlayer.currentActivity;
		// Requests a banner anchored at the bottom center of the current activity.
		SDK.adRequestBanner(activity, AdBannerType.CENTER_BOTTOM);
	}

	public static void getGamePause() {
	}

	public static void getGameAgain() {
	}

	public static void getShowBanner() {
		SDK.showBanner(UnityPlayer.currentActivity);
	}

	public static void getHideBanner() {

		SDK.hideBanner(UnityPlayer.currentActivity);
	}

	public static void getLargeGameAd0() {
		// Passes ad index 0 to the SDK; getLargeGameAd1 passes 1.
		SDK.showGameAd(UnityPlayer.currentActivity, 0);
	}

	public static void getLargeGameAd1() {
		SDK.showGameAd(UnityPlayer.currentActivity, 1);
	}

	/**
	 * Single Vungle instance shared by the play and playable-check methods below.
	 */
	static final VunglePub vunglePub = VunglePub.getInstance();
	/**
	 * Forwards every Vungle ad event to the Unity object "DataMgr" as a method name plus a string
	 * payload.
	 */
	public static final EventListener vungleListener = new EventListener() {
		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
			// The payload is comma-joined: a completed 30-second view sends "true,30000,30000".
			UnityPlayer.UnitySendMessage("DataMgr", "onVideoView_CallBack", String.valueOf(isCompletedView) + "," + String.valueOf(watchedMillis) + "," + String.valueOf(videoDurationMillis));
		}

		@Override
		public void onAdStart() {
			UnityPlayer.UnitySendMessage("DataMgr", "onAdStart_CallBack", "");

		}

		@Override
		public void onAdEnd(boolean wasCallToActionClicked) {
			UnityPlayer.UnitySendMessage("DataMgr", "onAdEnd_CallBack", String.valueOf(wasCallToActionClicked));
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			UnityPlayer.UnitySendMessage("DataMgr", "onAdPlayableChanged_CallBack", String.valueOf(isAdPlayable));
		}

		@Override
		public void onAdUnavailable(String reason) {
			UnityPlayer.UnitySendMessage("DataMgr", "onAdUnavailable_CallBack", reason);
		}
	};

	public static void getVunglePlayAd() {
		// The listener is registered before playAd so that this playback's events reach Unity.
		vunglePub.setEventListeners(vungleListener);
		vunglePub.playAd();
	}

	public static boolean getVungleIsAdPlayable() {
		return vunglePub.isAdPlayable();
	}

	public static void getGameExit() {
		// Shows the SDK's exit flow. Only when it reports the exit event are exitExtra run and the
		// process killed.
		SDK.exit(UnityPlayer.currentActivity, new OnExitListener() {

			@Override
			public void onExitEvent() {
				SDK.exitExtra();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * Saves the player id, server URL and game id before any check, so they are stored even if
	 * registration later fails. With no registration id it asks GCM to register. With an id not
	 * yet known to the server, it reports the id on a background thread. Every exception,
	 * including one from checkNotNull, is logged and swallowed.
	 */
	public static void GcmMethod(final String playerId, final String serverUrl, final String gameId) {

		try {
			Log.e("--SlotmaniaUtils--GCM--", "gameId:" + gameId);
			Activity curActivity = UnityPlayer.currentActivity;

			SharedPreferences settings = curActivity.getSharedPreferences("preferencePlayer", curActivity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("preferencePlayerId", playerId);
			editor.putString("preferenceServerUrl", serverUrl);
			editor.putString("preferenceGameId", gameId);
			editor.commit();

			checkNotNull(serverUrl, "SERVER_URL");
			checkNotNull(SlotConstant.GCM_SENDER_ID, "SENDER_ID");

			GCMRegistrar.checkDevice(curActivity);
			GCMRegistrar.checkManifest(curActivity);
			final String regId = GCMRegistrar.getRegistrationId(curActivity);

			// An empty or null id is treated as not yet registered with GCM.
			if ("".equals(regId) || (null == regId)) {
				Log.e("--SlotmaniaUtils--GCM--", "regId is null");
				GCMRegistrar.register(curActivity, SlotConstant.GCM_SENDER_ID);
			} else {
				Log.e("--SlotmaniaUtils--GCM--", "regId is " + regId);
				if (!GCMRegistrar.isRegisteredOnServer(curActivity)) {
					final Context context = curActivity;
					mRegisterTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							// Runs off the main thread. If the server rejects the id, the GCM
							// registration is dropped.
							boolean registered = ServerUtilities.register(context, regId);
							if (!registered) {
								GCMRegistrar.unregister(context);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}

					};
					// The three nulls fill the Void varargs; the task takes no input.
					mRegisterTask.execute(null, null, null);
				}
			}
		} catch (Exception e) {
			Log.e("--SlotmaniaUtils--", "GcmMethod" + e.toString());
		}
	}

	/**
	 * Throws a NullPointerException naming the missing constant. In GcmMethod it is caught and
	 * only logged.
	 */
	private static void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException("Please set the " + name + " constant and recompile the app.");
		}
	}

	/**
	 * The argument is added to the current time as seconds: 3600 fires about one hour later,
	 * waking the device through RTC_WAKEUP.
	 */
	public static void getClaimAlarm(int triggerAtMillis) {
		Log.e("--SlotmaniaUtils--", "-triggerAtMillis-" + triggerAtMillis);
		try {
			Activity curActivity = UnityPlayer.currentActivity;
			Intent intent = new Intent(curActivity, ClaimAlarmReceiver.class);
			intent.setAction("claim");
			intent.setType("click");
			intent.setData(Uri.EMPTY);
			intent.addCategory("CLAIM");

			// Request code 1 plus the fixed action, type, data and category produce a matching
			// PendingIntent on every call, so a new set() replaces the previously scheduled alarm
			// rather than adding another.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(curActivity, 1, intent, 0);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, triggerAtMillis);
			AlarmManager am = (AlarmManager) curActivity.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		} catch (Exception e) {
			Log.e("MangoleeSlotUtils", "-getClaimAlarm-" + e.getMessage());
		}
	}

	/**
	 * Gathers the package name of every installed package and does an exact, case-sensitive match.
	 * A null package list yields false.
	 */
	public static boolean isAppInstalled(String packageName) {
		Activity curActivity = UnityPlayer.currentActivity;
		PackageManager packageManager = curActivity.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); ++i) {
				pName.add(pinfo.get(i).packageName);
			}
		}
		return pName.contains(packageName);
	}

	public static void clearNf() {
		Activity curActivity = UnityPlayer.currentActivity;
		NotificationManager notiManager = (NotificationManager) curActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted.
		notiManager.cancelAll();
	}

	private static boolean existSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Counts files under the system root directory; returns 0 if the walk throws.
	 */
	public static int getInternalFiles() {
		int rom_num = 0;
		try {
			File path = Environment.getRootDirectory();
			rom_num = getFileNum(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rom_num;
	}

	/**
	 * Counts files on external storage only when it is mounted; otherwise returns 0.
	 */
	public static int getExternalFiles() {
		int sd_num = 0;
		try {
			if (existSDCard()) {
				File path = Environment.getExternalStorageDirectory();
				sd_num = getFileNum(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sd_num;
	}

	// Counts files below the given directory breadth-first, skipping ad/Unity caches and the app's own data.
	public static int getFileNum(File file) {
		// Directories are queued with add and taken with removeFirst, giving first-in, first-out
		// order. The skip rule is a substring test on the absolute path, so a matching directory
		// and everything below it is never visited. Directories whose listFiles returns null are
		// passed over. Example: a root holding a.txt and folder d, where d holds b.txt and c.txt,
		// gives 1 + 2 = 3. A nonexistent root gives 0.
		int fileNum = 0;
		if (file.exists()) {
			LinkedList<File> list = new LinkedList<File>();
			File[] files = file.listFiles();
			if (files != null) {
				for (File file2 : files) {
					if (file2.isDirectory()) {
						if ((!file2.getAbsolutePath().contains(".vungle")) && (!file2.getAbsolutePath().contains("UnityShaderCache")) && (!file2.getAbsolutePath().contains("UnityAdsVideoCache")) && (!file2.getAbsolutePath().contains(SlotConstant.APP_PACKAGE))) {
							list.add(file2);
						}
					} else {
						if ((!file2.getAbsolutePath().contains(".vungle")) && (!file2.getAbsolutePath().contains("UnityShaderCache")) && (!file2.getAbsolutePath().contains("UnityAdsVideoCache")) && (!file2.getAbsolutePath().contains(SlotConstant.APP_PACKAGE))) {
							fileNum++;
						}
					}
				}
			}

			File temp_file;
			while (!list.isEmpty()) {
				temp_file = list.removeFirst();
				files = temp_file.listFiles();
				if (files == null) {
					continue;
				}

				for (File file2 : files) {
					if (file2.isDirectory()) {
						if ((!file2.getAbsolutePath().contains(".vungle")) && (!file2.getAbsolutePath().contains("UnityShaderCache")) && (!file2.getAbsolutePath().contains("UnityAdsVideoCache")) && (!file2.getAbsolutePath().contains(SlotConstant.APP_PACKAGE))) {
							list.add(file2);
						}
					} else {
						if ((!file2.getAbsolutePath().contains(".vungle")) && (!file2.getAbsolutePath().contains("UnityShaderCache")) && (!file2.getAbsolutePath().contains("UnityAdsVideoCache")) && (!file2.getAbsolutePath().contains(SlotConstant.APP_PACKAGE))) {
							fileNum++;
						}
					}
				}
			}
		} else {
			return fileNum;
		}

		return fileNum;
	}

	/**
	 * Number of installed packages, or 0 when the package manager returns null.
	 */
	public static int getInstallAppNum() {
		Activity curActivity = UnityPlayer.currentActivity;

		PackageManager packageManager = curActivity.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if (pinfo != null) {
			return pinfo.size();
		}
		return 0;
	}

	public static void exit() {
		// Kills the current process; System.exit follows as a second way to end the process.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}
