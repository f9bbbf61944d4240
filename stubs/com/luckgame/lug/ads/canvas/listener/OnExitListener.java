/*
 * Stand-in for the ad SDK's exit callback (com.luckgame.lug): called once the player confirms the exit.
 */
package com.luckgame.lug.ads.canvas.listener;

public interface OnExitListener {
	void onExitEvent();
}
