/*
 * Hosts the Unity player, keeps the screen on, and passes the activity's lifecycle calls to the
 * SDK class, including its full-screen ad and bottom-centre banner at creation. A static field
 * holds the live instance so other code can register one ActivityResultEvent callback. Every
 * activity result is offered to that callback first. Back presses are handed only to the SDK.
 */
package com.brameren.slotmania;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.luckgame.lug.SDK;
import com.luckgame.lug.ads.AdBannerType;
import com.unity3d.player.UnityPlayerActivity;
import com.vungle.publisher.VunglePub;

public class MainActivity extends UnityPlayerActivity  {
	   
	/**
	 * Return true when the result was handled, which skips the default handling in
	 * onActivityResult.
	 */
	static public interface ActivityResultEvent{
		public boolean ActivityResultEvent(int requestCode, int resultCode, Intent data);
	}
	private final String TAG = "MainActivity";
	final VunglePub vunglePub = VunglePub.getInstance();
	/**
	 * Set in onCreate and cleared in onDestroy. A callback registered while this is null is
	 * dropped.
	 */
	protected static MainActivity mainActivity = null;
	protected ActivityResultEvent resultEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mainActivity = this;
		
		SDK.onCreate(this);
		
		SDK.showFullScreen(this);
		SDK.adRequestBanner(this, AdBannerType.CENTER_BOTTOM);
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		// Makes later getIntent() calls see the newest launch intent, such as the notifiType extra
		// sent by the claim notification.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SDK.onResume(this);
	}

	@Override
	protected void onPause() {
		
		// The SDK is paused before super.onPause, the reverse of the order used in onResume.
		SDK.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mainActivity = null;
		SDK.onDestroy(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ret = false;
    	// If the callback throws, ret stays false, so the result falls through to super.
    	if(resultEvent!=null){
    		try
    		{
    			ret = resultEvent.ActivityResultEvent(requestCode, resultCode, data);
    		}
    		catch(Exception e)
    		{
    					
    		}
		}

		// Fall back to the default handling when the callback did not consume the result
		if(!ret)
			super.onActivityResult(requestCode, resultCode, data);

    }
	/**
	 * Replaces any callback registered earlier. Only one is kept at a time.
	 */
	public static void registerOnActivityResultCBFunc(ActivityResultEvent cb){

		if(mainActivity!=null){
			mainActivity.resultEvent = cb;
		}		
    }
	
	@Override
	public void onBackPressed(){
		
		// super.onBackPressed is not called, so the default back handling does not finish the
		// activity here.
		SDK.onBackPressed();
	}
	
}
