/*
 * Stand-in for Vungle's VunglePub (com.vungle.publisher). There is no ad network here, so no ad is
 * ever playable and playAd tells its listeners that the ad is unavailable, and why.
 */
package com.vungle.publisher;

public class VunglePub {

	private static final VunglePub INSTANCE = new VunglePub();

	private EventListener[] listeners = new EventListener[0];

	public static VunglePub getInstance() {
		return INSTANCE;
	}

	public void setEventListeners(EventListener... listeners) {
		this.listeners = listeners;
	}

	public boolean isAdPlayable() {
		return false;
	}

	public void playAd() {
		for (EventListener listener : listeners) {
			listener.onAdUnavailable("No ad is playable: no ad network here");
		}
	}
}
