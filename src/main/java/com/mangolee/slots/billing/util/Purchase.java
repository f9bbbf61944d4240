/*
 * Keeps Play's purchase JSON and its signature exactly as received, and reads the product id and
 * purchase token out of the JSON once, in the constructor. optString turns a missing field into an
 * empty string, so getSku and getToken return "" instead of null. JSON that does not parse throws
 * JSONException to the caller.
 */
package com.mangolee.slots.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Play describes it in its JSON, with Play's signature of that JSON.
 */
public class Purchase {

	private final String mItemType;
	private final String mSku;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		// The whole JSON is printed here, purchase token included.
		return "Purchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
