/*
 * Checks, from the "GoogleAnalytics" log, that a sign-in and an event each send exactly one event
 * hit, in call order. The sign-in hit carries the user id, while the event hit has none and goes
 * through a different tracker. The first word of each logged line is compared to tell the trackers
 * apart.
 */
package com.brameren.slotmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brameren.slotmania.utils.GoogleAnalyticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsUtilsTest {

	@Test
	public void eventsGoToTheApplicationTrackerAndSignInToItsOwn() {
		Host.start();
		GoogleAnalyticsUtils.getUserSignIn("player-7", "login", "signin");
		GoogleAnalyticsUtils.getEventTrack("purchase", "GoogleBUY", "GoogleBUY", 1L);
		List<String> hits = Host.log("GoogleAnalytics");
		assertEquals(2, hits.size());
		String signIn = hits.get(0);
		String event = hits.get(1);
		assertTrue(signIn, signIn.contains("{&uid=player-7} {&t=event, &ec=login, &ea=signin}"));
		assertTrue(event, event.endsWith("{&t=event, &ec=purchase, &ea=GoogleBUY, &el=GoogleBUY, &ev=1}"));
		assertFalse(event, event.contains("&uid"));
		// Different first words mean the two hits went through two different trackers.
		assertNotEquals(signIn.split(" ")[0], event.split(" ")[0]);
		assertTrue(event.startsWith("UA-XXXXXXXX-X#"));
	}
}
