/*
 * Stand-in for Play's billing service: it answers unpaid. Billing is supported, nothing is owned and a
 * purchase screen answers "canceled". Only a test's own call (own, payNextPurchase) makes it hold an
 * owned or paid item; it holds no key, so such an item comes with an empty signature.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

	static final int OK = 0;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_NOT_OWNED = 8;

	private final Context context;
	/** Owned items by purchase token. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private boolean payNext;

	public PlayBillingStandIn(Context context) {
		this.context = context;
	}

	/** A test's own call: the store holds sku as owned; returns the purchase's JSON. */
	public synchronized String own(String sku, String developerPayload) {
		String token = "token-" + (owned.size() + 1) + "-" + sku;
		try {
			JSONObject purchase = new JSONObject().put("orderId", "GPA.standin-" + token).put("packageName", context.getPackageName())
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token);
			owned.put(token, purchase);
			return purchase.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A test's own call: the next purchase screen answers paid. */
	public synchronized void payNextPurchase() {
		payNext = true;
	}

	public synchronized boolean holds(String json) {
		for (JSONObject purchase : owned.values()) {
			if (purchase.toString().equals(json)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent(context, PlayPurchaseScreen.class);
		if (payNext) {
			payNext = false;
			screen.putExtra("INAPP_PURCHASE_DATA", own(sku, developerPayload));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
			// Play signs each purchase's data, but this stub gives an empty signature.
			signatures.add("");
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
