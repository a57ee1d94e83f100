/*
 * Robolectric tests of the challenge home screen, which is opened with a challengeCode extra. The
 * first test seeds stored settings and a wank for the code, then clicks each option and checks the
 * intent it starts. The second covers a challenge with no wank and both ways of leaving the
 * screen. Helpers open the screen, take and check the next started intent, and check the return to
 * the challenges tab.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.sqlite.WanksDAO;

@RunWith(RobolectricTestRunner.class)
public class ChallengeHomeTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsTheCodeAndStartsEachOption() {
		// These indices must come back as the ambiance and fx extras of the EnjoingActivity intent
		// checked below.
		app.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("ambiance_index", 3).putInt("fx_index", 2).commit();
		// Stored under 1-HOME so that the best-wank box has a phrase to show.
		new WanksDAO(app).addWank(new WankBean(0, 1, 240000, 300, 25f, 10, 180d, 2, 1, "1-HOME", null));
		ChallengeHomeActivity a = open("1-HOME");
		assertEquals("1-HOME", ((TextView) a.findViewById(R.id.challengeHomeCode)).getText().toString());
		a.findViewById(R.id.option1).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		// The share text carries the code in lower case, while the code view above shows it as
		// given.
		assertTrue(((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("1-home"));
		a.findViewById(R.id.option2).performClick();
		i = next(a, EnjoingActivity.class);
		assertEquals("1-HOME", i.getStringExtra("challengeCode"));
		assertEquals(3, i.getIntExtra("ambiance", 0));
		assertEquals(2, i.getIntExtra("fx", 0));
		a.findViewById(R.id.option3).performClick();
		assertEquals("1-HOME", next(a, ChallengeStatsViewActivity.class).getStringExtra("challengeCode"));
		ViewGroup best = (ViewGroup) a.findViewById(R.id.detailsYourBestWank);
		assertNotNull(best.findViewById(R.id.wankPhrase));
		best.performClick();
		// The best wank opened from the box must be the one stored under this challenge.
		assertEquals("1-HOME", ((WankBean) next(a, DetailsActivity.class).getParcelableExtra("wank")).getChallengeCode());
	}

	@Test
	public void placeholderWithoutWankAndBackOrUpGoToChallenges() {
		ChallengeHomeActivity a = open("2-HOME");
		ViewGroup best = (ViewGroup) a.findViewById(R.id.detailsYourBestWank);
		// With no wank, the box's first child is the placeholder text and there is no phrase view.
		assertEquals(app.getString(R.string.challenge_without_wank), ((TextView) best.getChildAt(0)).getText().toString());
		assertNull(best.findViewById(R.id.wankPhrase));
		a.onBackPressed();
		assertChallengesHome(a);
		a = open("2-HOME");
		// The action bar's home item must lead to the same place as back.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertChallengesHome(a);
	}

	private ChallengeHomeActivity open(String code) {
		Intent i = new Intent(app, ChallengeHomeActivity.class).putExtra("challengeCode", code);
		return Robolectric.buildActivity(ChallengeHomeActivity.class, i).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so successive calls check the started
	 * intents in order.
	 */
	private Intent next(ChallengeHomeActivity a, Class<?> target) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(target.getName(), i.getComponent().getClassName());
		return i;
	}

	private void assertChallengesHome(ChallengeHomeActivity a) {
		next(a, MainActivity.class);
		assertTrue(a.isFinishing());
		assertEquals("CHALLENGES", app.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("home_screen", null));
		// Removing the key keeps the stored home screen from carrying over into the next open.
		app.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().remove("home_screen").commit();
	}
}
