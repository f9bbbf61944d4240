/*
 * Stand-in for the ad SDK's banner positions (com.luckgame.lug), only the one the game asks for.
 */
package com.luckgame.lug.ads;

public enum AdBannerType {
	CENTER_BOTTOM
}
