/*
 * Drives Google Play in-app billing through IabHelper for the Unity game. The constructor starts
 * setup, reports the outcome to Unity, queries the inventory, and routes MainActivity's activity
 * results into the helper. purchase launches a buy flow. Its outcome is sent to Unity as JSON, and
 * a successful purchase is then consumed. consume lets the game consume a purchase it already
 * holds as JSON plus a signature. Each Unity message goes to the mEventHandler object's
 * BuyItemInfo_CallBack method. Its "code" is "1" for setup and "2" for purchases, and its "ret" is
 * "true" or "false". After dispose sets mHelper to null, purchase only logs and consume returns.
 */
package com.brameren.slotmania.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.brameren.slotmania.MainActivity;
import com.brameren.slotmania.MainActivity.ActivityResultEvent;
import com.mangolee.slots.billing.util.IabBroadcastReceiver;
import com.mangolee.slots.billing.util.IabHelper;
import com.mangolee.slots.billing.util.IabHelper.IabAsyncInProgressException;
import com.mangolee.slots.billing.util.IabResult;
import com.mangolee.slots.billing.util.Inventory;
import com.mangolee.slots.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUitls {
    static final String TAG = "--Billing--";
    private IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Captured when the object is created. It is used for the helper, the purchase flow and
     * runOnUiThread.
     */
    private Activity mActivity = UnityPlayer.currentActivity;
    
    private String mEventHandler = "DataMgr";
    private String mUnityReceiverMethod = "BuyItemInfo_CallBack";
    
    private String mStrSKU = "";
    /**
     * A comma-separated list of product ids, checked against the inventory after setup.
     */
    private String productIds = "";
    
    private IabHelper mHelper;
    
    /**
     * After a successful query, this consumes at most one owned product: the first one in
     * productIds order. With "a,b" and both owned, only "a" is consumed on this pass.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (mHelper == null) return;
            
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }
            
            Log.e(TAG, "Query inventory was successful." + mStrSKU);
            
            Log.e(TAG, "Query " + productIds);
            // split does not trim, so "a, b" yields " b", which will not match the id "b".
            String[] productId = productIds.split(",");
            
            // Consume the first owned product left over from an earlier session
            for (int i = 0; i < productId.length; i++) {
            	if (inventory.hasPurchase(productId[i])) {
                    try {
                    	mHelper.consumeAsync(inventory.getPurchase(productId[i]), mConsumeFinishedListener);
                    } catch (IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                    // Returns after the first match even when consumeAsync threw.
                    return;
                }
            }
            
            Log.e(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
    /**
     * A failed purchase sends "ret" false with the helper's message and is not consumed. A
     * successful one sends "ret" true and is then consumed. Any exception, including a consume
     * already in progress, is reported only as an analytics exception.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {
            	GoogleAnalyticsUtils.getEventTrack("purchase_callback", "GoogleBUY", "GoogleBUY", 1L);
                if(result.isFailure()) {
                	GoogleAnalyticsUtils.getEventTrack("purchase_failure", "GoogleBUY", "GoogleBUY", 1L);
                }else {
                	GoogleAnalyticsUtils.getEventTrack("purchase_success", "GoogleBUY", "GoogleBUY", 1L);
                }
	            Log.e(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	            
				String result_json = "";
				String result_sign = "";
				// The purchase can be null on failure. In that case "desc" and "sign" are sent
				// empty.
				if (purchase != null) {
					result_json = purchase.getOriginalJson();
					result_sign = purchase.getSignature();
				}
       
	            if (result.isFailure()) {
	                Log.e(TAG, "Error purchasing: " + result);
	                
		            JSONObject obj = new JSONObject();
		            obj.put("code", "2");
		            obj.put("ret", "false");
		            obj.put("desc", result_json);
		            obj.put("sign", result_sign);
		            obj.put("msg", result.getMessage());
		            UnityPlayer.UnitySendMessage(mEventHandler, mUnityReceiverMethod, obj.toString());
	                return;
	            }

	            Log.e(TAG, "Purchase successful.");
	            
	            JSONObject obj = new JSONObject();
	            obj.put("code", "2");
	            obj.put("ret", "true");
	            obj.put("desc", result_json);
	            obj.put("sign", result_sign);
	            UnityPlayer.UnitySendMessage(mEventHandler, mUnityReceiverMethod, obj.toString());
				
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (Exception e) {
				GoogleAnalyticsUtils.getExceptionTrack("purchase_callback_exception", false);
			}
        }
    };
    
	/**
	 * Every failed result re-issues consumeAsync for the same purchase, with no limit on attempts.
	 * A success is only logged.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			Log.e(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Retry until the consumption succeeds
			if (!result.isSuccess()) {
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	public BillingUitls(String base64EncodedPublicKey, String strEventHandler, String productIds) {
		
		mEventHandler = strEventHandler;
		this.productIds = productIds;
		if (mHelper != null) {
			dispose();
		}
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		Log.e(TAG, "IabHelper Starting setup.");
		// Setup runs asynchronously. Its callback always sends a code "1" message before anything
		// else.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) {
				// Code "1" marks setup results, sent to Unity in both branches.
				JSONObject obj = new JSONObject();
		        if (!result.isSuccess()) {
		        	try {
		        		obj.put("code", "1");
		        		obj.put("ret", "false");
		        		obj.put("desc", "");
		        		obj.put("sign", result.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
		            UnityPlayer.UnitySendMessage(mEventHandler, mUnityReceiverMethod, obj.toString());
		            
		            // After a failed setup mHelper becomes null, so purchase only logs and consume
		            // returns early.
		            dispose();
		            return;
		        }
		        else
		        {
		        Log.e(TAG, "IabHelper Setup finished.--strSKU: " + mStrSKU);

	        	try {
	        		obj.put("code", "1");
	        		obj.put("ret", "true");
	        		obj.put("desc", "");
	        		obj.put("sign", result.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	UnityPlayer.UnitySendMessage(mEventHandler, mUnityReceiverMethod, obj.toString());
		        }

		        Log.e(TAG, "Setup successful. Querying inventory.");
		        try {
		            // Throws, and only logs, if another async operation is still in progress.
		            mHelper.queryInventoryAsync(mGotInventoryListener);
		        } catch (IabAsyncInProgressException e) {
		            e.printStackTrace();
		        }

		        
				
				// Registration happens only after a successful setup and only while a MainActivity
				// instance exists. handleActivityResult returns whether the request code belonged
				// to the helper.
				MainActivity.registerOnActivityResultCBFunc(new ActivityResultEvent(){
					
					@Override
					public boolean ActivityResultEvent(int requestCode, int resultCode, Intent data) {
						Log.e(TAG, "ActivityResultEvent(" + requestCode + "," + resultCode + "," + data);
						return mHelper.handleActivityResult(requestCode,resultCode, data);
					}
					
				});		      	        		       		
		    }
		});
		
	}
	
	/**
	 * payloadString is only logged. If reqCode is not an integer, parseInt throws
	 * NumberFormatException to the caller.
	 */
	public void purchase(String strSKU, String reqCode, String payloadString) {
		
		GoogleAnalyticsUtils.getEventTrack("purchase", "GoogleBUY", "GoogleBUY", 1L);
		Log.e(TAG, "purchase()  strSKU:" + strSKU + " reqCode:" + reqCode + " payloadString:" + payloadString);
		
		mStrSKU = strSKU;
		if (mHelper != null) {
			// Clears the helper's in-progress marker so a new flow can start even if an earlier
			// async call never finished.
			mHelper.flagEndAsync();
		}
		int requestCode = Integer.parseInt(reqCode);
		if (mHelper != null) { 
			Log.e(TAG, "purchase() -- launchPurchaseFlow ");
			try {
				mHelper.launchPurchaseFlow(mActivity, strSKU, requestCode, mPurchaseFinishedListener);
			} catch (IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "purchase() -- mHelper is null ");
		}
	}
    
    /**
     * If the Purchase cannot be built, for example from malformed JSON, the call returns silently.
     * Otherwise the consume is posted to the UI thread.
     */
    public void consume(String itemType, String jsonPurchaseInfo, String signature) {
    	
    	Log.e(TAG, "consume()  itemType:" + itemType + " jsonPurchaseInfo:" + jsonPurchaseInfo + " signature:" + signature);

    	if (mHelper != null) { 
    		Purchase purchase = null;
    		try {
    			purchase = new Purchase(itemType, jsonPurchaseInfo, signature);
			} catch(Exception e) {}
    		
    		if (purchase == null) { 
    			return;
    		}
    		
    		final Purchase curPurchase = purchase;
			mActivity.runOnUiThread(new Runnable() { 
			    public void run() { 
			    	try {
			    	    mHelper.consumeAsync(curPurchase, mConsumeFinishedListener);
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
					}	
			    } 
			});
    	}
    }
    
    /**
     * disposeWhenFinished defers the release until any pending async operation is done. Setting
     * the field to null makes later calls skip the helper.
     */
    public void dispose() {
    	
    	
		if (mHelper != null) {
			mHelper.disposeWhenFinished();

		}

		mHelper = null;
	}


}
