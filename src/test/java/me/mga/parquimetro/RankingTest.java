/*
 * Tests ChallengeStatsViewActivity, which loads a ranking page into its WebView for the challenge
 * code in its intent. The URL's query carries the stored APP_USER_ID, the code and the language.
 * open builds the activity with the code "1-RANK", and url reads the last loaded address from the
 * WebView's shadow.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loadsTheRankingAndUpReturnsToTheChallenge() {
		app.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("APP_USER_ID", "42").commit();
		ChallengeStatsViewActivity a = open();
		// The query is u = stored user id, c = challenge code, lang = en.
		assertTrue(url(a).endsWith("?u=42&c=1-RANK&lang=en"));
		// Up starts ChallengeHomeActivity, passing the same challenge code back.
		shadowOf(a).clickMenuItem(android.R.id.home);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ChallengeHomeActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1-RANK", i.getStringExtra("challengeCode"));
	}

	@Test
	public void withoutUserShowsTheDialog() {
		ChallengeStatsViewActivity a = open();
		assertEquals(app.getString(R.string.no_user_title_www), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// With no stored user, the page still loads with an empty u while the no-user dialog is
		// shown.
		assertTrue(url(a).endsWith("?u=&c=1-RANK&lang=en"));
	}

	private ChallengeStatsViewActivity open() {
		Intent i = new Intent(app, ChallengeStatsViewActivity.class).putExtra("challengeCode", "1-RANK");
		return Robolectric.buildActivity(ChallengeStatsViewActivity.class, i).setup().get();
	}

	private String url(ChallengeStatsViewActivity a) {
		// getLastLoadedUrl returns the most recent loadUrl address, so a later load would replace
		// it.
		return shadowOf((WebView) a.findViewById(R.id.appView)).getLastLoadedUrl();
	}
}
