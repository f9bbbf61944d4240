/*
 * Stand-in for Play's purchase screen: it answers at once, "canceled" unless the stand-in service
 * put a paid item in its intent.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PlayPurchaseScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String data = getIntent().getStringExtra("INAPP_PURCHASE_DATA");
		Intent answer = new Intent();
		if (data == null) {
			setResult(RESULT_CANCELED, answer.putExtra("RESPONSE_CODE", 1));
		} else {
			answer.putExtra("RESPONSE_CODE", PlayBillingStandIn.OK);
			answer.putExtra("INAPP_PURCHASE_DATA", data);
			setResult(RESULT_OK, answer.putExtra("INAPP_DATA_SIGNATURE", ""));
		}
		finish();
	}
}
