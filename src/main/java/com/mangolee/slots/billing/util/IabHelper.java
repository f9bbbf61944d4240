/*
 * Wraps the billing service in a fixed life cycle: startSetup binds it and checks support, then
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync may run, and disposeWhenFinished
 * unbinds it. The three operations share one busy flag, mAsyncOperation, which flagStartAsync sets
 * under mAsyncLock and flagEndAsync clears. A second start while busy throws
 * IabAsyncInProgressException. A purchase stays busy until the activity passes its result to
 * handleActivityResult. Queries and consumption clear the flag on their worker thread before
 * posting the listener call, and a disposal asked for while busy waits for that moment.
 */
package com.mangolee.slots.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Play's in-app billing service (version 3) for one-off in-app products. Inventory queries
 * and consumption run off the main thread and call back on it; one such operation runs at a time.
 * Every purchase's signature is checked against the app's public key.
 */
public class IabHelper {

	/**
	 * These are codes the billing service returns; the negative IABHELPER_ codes below are made by
	 * this helper, and both kinds travel in IabResult's int.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Only one-off "inapp" items are handled; every service call passes this type.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String TAG = "IabHelper";

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Callbacks are posted to the main looper whichever thread built the helper.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;

	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * This is true only after isBillingSupported answered 0; until then checkSetupDone throws
	 * IllegalStateException, including after a failed setup.
	 */
	private boolean mSetupDone;
	/**
	 * Once set, a late connection is ignored and posted results are dropped.
	 */
	private boolean mDisposed;

	private final Object mAsyncLock = new Object();
	/**
	 * Holds the name of the running operation, or null when idle; it is read and written only
	 * under mAsyncLock.
	 */
	private String mAsyncOperation;
	/**
	 * Set when disposal was requested while busy; flagEndAsync then disposes and resets it.
	 */
	private boolean mDisposeAfterAsync;

	/**
	 * Holds the request code of the open purchase screen; handleActivityResult matches incoming
	 * results against it.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so the binding is not tied to the activity that was
		// passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Binds Play's billing service and reports whether in-app billing can be used; billing is
	 * unavailable when nothing binds.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A disposal before the connection arrived means nobody waits for this setup any
				// more.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Asks for version 3 support for in-app items; any nonzero code leaves
					// mSetupDone false and reaches the listener as a failure.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug(result.toString());
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when nothing answers the intent, for example without Play
		// installed; the listener then hears code 3 at once, on the caller's thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the service once the running async operation, if any, has ended.
	 */
	public void disposeWhenFinished() {
		// The check happens under the lock, so a finishing worker cannot clear the flag between
		// the test and the setting of mDisposeAfterAsync.
		synchronized (mAsyncLock) {
			if (mAsyncOperation != null) {
				mDisposeAfterAsync = true;
				return;
			}
		}
		dispose();
	}

	private void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		// With the listener cleared, a purchase screen that answers after disposal makes
		// handleActivityResult return false.
		mPurchaseListener = null;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		synchronized (mAsyncLock) {
			if (mAsyncOperation != null) {
				throw new IabAsyncInProgressException("Can't start async operation (" + operation
						+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
			}
			mAsyncOperation = operation;
		}
	}

	/**
	 * This is public so callers can clear the flag too. The dispose decision is read and reset
	 * under the lock, but dispose itself runs outside it.
	 */
	public void flagEndAsync() {
		boolean dispose;
		synchronized (mAsyncLock) {
			mAsyncOperation = null;
			dispose = mDisposeAfterAsync;
			mDisposeAfterAsync = false;
		}
		if (dispose) {
			dispose();
		}
	}

	/**
	 * Asks Play for the item's buy intent and starts its purchase screen for a result; the answer
	 * comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws IabAsyncInProgressException {
		checkSetupDone("launchPurchaseFlow");
		// The helper is marked busy before the service is called. The early return and each caught
		// exception below clear the flag, while a started screen leaves it set until
		// handleActivityResult.
		flagStartAsync("launchPurchaseFlow");
		try {
			// The empty string is the developer payload; nothing checks it later.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are saved before the screen starts, so its result can
			// be matched when it comes back.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the purchase screen's answer; returns false for a result that is not the running
	 * purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or results arriving when no purchase is pending, are
		// left to the caller's own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// The flag clears before the listener runs, so the listener may start the next operation,
		// such as a consume.
		flagEndAsync();

		// Null data becomes IABHELPER_BAD_RESPONSE, while a missing extra counts as 0. For
		// example, RESULT_OK with data lacking RESPONSE_CODE goes on to parsing.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// If the activity result is neither OK nor cancelled but the code is 0, the listener
			// gets IABHELPER_UNKNOWN_PURCHASE_RESPONSE instead of a success code.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response,
					"Problem purchasing item."), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			} catch (JSONException | NullPointerException e) { // no purchase data, or data that is not JSON
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// The parsed purchase is handed back even when the check fails, with a failing code,
			// so listeners must test the result before granting anything.
			if (verify(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} else {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
			}
		}
		return true;
	}

	/**
	 * Lists the owned in-app purchases whose signatures verify.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// This runs on its own thread because the service calls inside queryPurchases may block.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				final IabResult result = queryPurchases(inv);
				finish(result, new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned items: each call passes the previous page's continuation token, starting
	 * from null, and the loop stops at a page with none. A nonzero code on any page ends the query
	 * with that code, leaving purchases from earlier pages in inv. Purchases that fail the
	 * signature check are logged and skipped, not treated as errors.
	 */
	private IabResult queryPurchases(Inventory inv) {
		String continueToken = null;
		try {
			do {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are parallel; index i in each belongs to the same purchase.
				for (int i = 0; i < purchaseDataList.size(); i++) {
					if (verify(purchaseDataList.get(i), signatureList.get(i))) {
						inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
					} else {
						Log.w(TAG, "Purchase signature verification failed; not added: " + purchaseDataList.get(i));
					}
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException | JSONException e) {
			// JSON errors are reported under the remote-exception code as well.
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Consumes the purchase by its token, so that it can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IabResult result = consume(purchase);
				finish(result, new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		try {
			// The token comes from optString, so it is empty when the purchase JSON lacked one,
			// and it is passed on as is.
			int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
					: "Error consuming sku ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	/** Ends the async operation and calls back on the main thread, unless disposed by then. */
	private void finish(IabResult result, final Runnable callback) {
		logDebug(result.toString());
		// The flag clears on the worker thread before the callback is posted, so a new operation
		// can start before this listener runs. A pending disposal happens here too, after which
		// mDisposed suppresses the callback.
		flagEndAsync();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) {
					callback.run();
				}
			}
		});
	}

	/** Whether the signature is Play's SHA1withRSA signature of the data under this app's key. */
	private boolean verify(String signedData, String signature) {
		// An empty data string or signature fails without touching the key.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded and built on every call. Bad Base64 throws
			// IllegalArgumentException and a key that is not X.509 RSA throws a
			// GeneralSecurityException; both end in the catch below as a failed check.
			byte[] decodedKey = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			Log.e(TAG, "Signature check failed: " + e);
			return false;
		}
	}
}
