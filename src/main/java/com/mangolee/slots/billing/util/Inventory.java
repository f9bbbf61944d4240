package com.mangolee.slots.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that a query found owned, by product id.
 */
public class Inventory {

	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		// One purchase per product id; a later purchase of the same sku replaces the earlier one.
		mPurchaseMap.put(p.getSku(), p);
	}
}
