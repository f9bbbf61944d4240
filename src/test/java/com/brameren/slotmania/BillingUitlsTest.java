/*
 * Drives BillingUitls against a bindable PlayBillingStandIn and checks what reaches Unity, read
 * back from the "Unity" log through Host. Each test binds Play first, then builds the billing
 * object and waits for the initial inventory query to log, because that query runs on a worker
 * thread. Answers to Unity are taken from the last logged line and parsed as JSON with code, ret,
 * msg and desc fields.
 */
package com.brameren.slotmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;
import com.brameren.slotmania.utils.BillingUitls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingUitlsTest {

	/** The app's public key from Play is not here; no signature made here verifies under this one. */
	static final String KEY = "app-public-key";

	private MainActivity activity;
	private PlayBillingStandIn play;

	@Before
	public void start() {
		activity = Host.start().get();
		play = Host.bindPlay(activity);
	}

	/** Sets billing up as Unity does, and waits until the owned items were looked at. */
	private static BillingUitls setUp() throws InterruptedException {
		// Takes the key, the name that prefixes each Unity answer, and a comma-separated list of
		// product ids.
		BillingUitls billing = new BillingUitls(KEY, "DataMgr", "coins_100,coins_500");
		Host.waitFor(() -> Host.log("--Billing--").contains("Query inventory finished."));
		return billing;
	}

	private static JSONObject lastAnswer() throws Exception {
		List<String> unity = Host.log("Unity");
		// Only the newest line counts, so each check must come right after the action that
		// produced it.
		String last = unity.get(unity.size() - 1);
		assertTrue(last, last.startsWith("DataMgr.BuyItemInfo_CallBack: "));
		return new JSONObject(last.substring("DataMgr.BuyItemInfo_CallBack: ".length()));
	}

	@Test
	public void setupTellsUnityWhetherBillingIsReady() throws Exception {
		setUp();
		// Code 1 is the setup answer, and ret tells whether billing is ready.
		assertEquals("1", lastAnswer().getString("code"));
		assertEquals("true", lastAnswer().getString("ret"));

		// Making the bind intent unbindable makes bindService return false, so the unavailable
		// answer arrives synchronously without waiting.
		shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		BillingUitls unavailable = new BillingUitls(KEY, "DataMgr", "coins_100");
		assertEquals("1", lastAnswer().getString("code"));
		assertEquals("false", lastAnswer().getString("ret"));
		unavailable.purchase("coins_100", "1001", "p");
		// After failed setup no helper is kept, so the purchase is refused and only logged.
		assertTrue(Host.log("--Billing--").contains("purchase() -- mHelper is null "));
	}

	@Test
	public void purchaseAnswersReachUnityAndUnsignedPaymentsFail() throws Exception {
		BillingUitls billing = setUp();
		billing.purchase("coins_100", "1001", "p");
		int answers = Host.log("Unity").size();
		// A result for another request code is not the purchase's: it goes on to the default handling.
		shadowOf(activity).callOnActivityResult(2002, Activity.RESULT_OK, new Intent());
		assertEquals(answers, Host.log("Unity").size());
		Host.answerPurchaseScreen(activity);
		// The first purchase screen answers without payment, reaching Unity as a code 2 purchase
		// answer that failed.
		assertEquals("2", lastAnswer().getString("code"));
		assertEquals("false", lastAnswer().getString("ret"));

		// This time Play pays, but its signature cannot verify under KEY, so the answer carries
		// the verification failure, with the purchase JSON in desc.
		play.payNextPurchase();
		billing.purchase("coins_100", "1001", "p");
		Host.answerPurchaseScreen(activity);
		JSONObject answer = lastAnswer();
		assertEquals("false", answer.getString("ret"));
		assertTrue(answer.getString("msg"), answer.getString("msg").contains("Signature verification failed"));
		assertEquals("coins_100", new JSONObject(answer.getString("desc")).getString("productId"));

		// The request code arrives as a string and is parsed as an int.
		try {
			billing.purchase("coins_100", "abc", "p");
			throw new AssertionError("a request code that is not a number must throw");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void consumeTakesAnOwnedItemOffAndIgnoresBadJson() throws Exception {
		BillingUitls billing = setUp();
		final String owned = play.own("coins_500", "");
		// Invalid JSON is dropped before any consume starts, so the owned item stays.
		billing.consume("inapp", "{not json", "");
		assertTrue(play.holds(owned));
		billing.consume("inapp", owned, "");
		// Consumption ends on a worker thread and its listener runs on the main looper, so the
		// looper is run until the message appears.
		Host.waitFor(() -> Host.log("--Billing--").stream().anyMatch(m -> m.startsWith("Consumption finished.")));
		assertFalse(play.holds(owned));
	}
}
