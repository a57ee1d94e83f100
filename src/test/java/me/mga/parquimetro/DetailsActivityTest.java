/*
 * Robolectric tests of the details screen, each opened with the same fixed wank as its "wank"
 * extra. They check the seven scores and the phrase, the figures under each unit setting, the
 * Twitter share text, the Facebook error shown without sign-in, and the rating prompt on done.
 * Preferences and the database carry over between opens within a test. That is why the Facebook
 * help shows only on the first open, and why the rating prompt depends on how many wanks are
 * stored.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.config.Constants;
import me.mga.parquimetro.sqlite.WanksDAO;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

	// one minute, 120 shakes, max force 2 G, average force 10 m/s²
	private static WankBean wank() {
		WankBean w = new WankBean();
		w.setTotalTime(60000);
		w.setShakeCount(120);
		// The two samples average (19.6133 + 0.3867) / 2 = 10, while the maximum stays at 19.6133.
		w.addForce(19.6133f);
		w.addForce(0.3867f);
		return w;
	}

	private static DetailsActivity open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class);
		return Robolectric.buildActivity(DetailsActivity.class, i.putExtra("wank", wank())).setup().get();
	}

	private static String item(DetailsActivity a, int index, int id) {
		View item = ((LinearLayout) a.findViewById(R.id.detailList)).getChildAt(index);
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	private static void assertFigures(DetailsActivity a, String... endings) {
		for (int i = 0; i < endings.length; i++) {
			// Items 0 and 1 are total time and shakes; the figure items start at index 2.
			String text = item(a, i + 2, R.id.detailItemText);
			assertTrue(text, text.endsWith(": " + endings[i]));
		}
	}

	@Test
	public void showsTheSummarySevenScoredItemsAndTheFacebookHelpOnce() {
		DetailsActivity a = open();
		assertEquals(7, ((LinearLayout) a.findViewById(R.id.detailList)).getChildCount());
		// Traced through the Constants scales: 60000 ms reaches 60000, giving 2. 120 shakes reach
		// 60, giving 2. A force of 19.61 reaches 16, giving 2. An average of 10 is below 11,
		// giving 0. 120 per minute reaches 120, giving 4. 1 minute × 10 = 10 calories is below 15,
		// giving 0. 120 × 0.15 = 18 reaches 9, giving 2.
		String[] scores = {"2/5", "2/5", "2/5", "0/5", "4/5", "0/5", "2/5"};
		for (int i = 0; i < 7; i++) {
			assertEquals(scores[i], item(a, i, R.id.detailItemScore));
		}
		// weak average force and calories: one of their criticisms
		String phrase = ((TextView) a.findViewById(R.id.wankPhrase)).getText().toString();
		// Rows 3 and 5 are average force and calories, and column 0 holds their criticisms; these
		// are the two dimensions that scored 0.
		int[][] bad = {Constants.OVERALL_PHRASES[3][0], Constants.OVERALL_PHRASES[5][0]};
		assertTrue(phrase, Arrays.stream(bad).flatMapToInt(Arrays::stream).anyMatch(id -> a.getString(id).equals(phrase)));
		assertTrue(a.mLoadInterstitial);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fbHelp).getVisibility());
		// On a second open the help stays hidden.
		assertEquals(View.GONE, open().findViewById(R.id.fbHelp).getVisibility());
	}

	@Test
	public void figuresFollowTheUnitPreferences() {
		// The average of 10 m/s² shows as 1.02 G because 10 / 9.80665 ≈ 1.0197, and cadence shows
		// as 120 per minute.
		assertFigures(open(), "2 G", "1.02 G", "120 shakes per minute", "10 Cals", "18 m");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("units_force", "newton").putString("units_cadence", "hertz")
				.putString("units_energy", "joule").putString("units_distance", "yard").commit();
		// Hertz gives 120 / 60 = 2, and joules give 10 × 4.186 = 41.86.
		assertFigures(open(), "19.61 N", "10 N", "2 Hz", "41.86 J", "19.68 Yds");
	}

	@Test
	public void twitterShareTextHasTheFiguresAndTheAppLink() {
		DetailsActivity a = open();
		a.findViewById(R.id.twitterShare).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// 1' 0" is 60000 ms in minutes and seconds; the text uses G and Hz even though the
		// screen's default cadence unit is shakes per minute.
		for (String s : new String[] {"1' 0\"", "120 shakes", "2 G", "2 Hz", "10 Cals", "18 m", a.getString(R.string.app_web_link)}) {
			assertTrue(text, text.contains(s));
		}
	}

	@Test
	public void facebookShareWithoutSignInShowsTheNetworkError() throws Exception {
		DetailsActivity a = open();
		a.findViewById(R.id.fbShare).performClick();
		// The error alert appears after the failed request, so this waits for it.
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a.getString(R.string.network_error_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void doneAsksForARatingOnEveryFifthWankUntilRated() {
		WanksDAO dao = new WanksDAO(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 4; i++) {
			// With four wanks stored, done finishes the screen without a prompt.
			dao.addWank(wank());
		}
		DetailsActivity a = open();
		a.findViewById(R.id.detailsDoneButton).performClick();
		assertTrue(a.isFinishing());
		// The fifth stored wank makes done ask for a rating instead of finishing.
		dao.addWank(wank());
		a = open();
		a.findViewById(R.id.detailsDoneButton).performClick();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_rate_title), shadowOf(rate).getTitle().toString());
		assertFalse(a.isFinishing());
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work queued on the main thread, so the finish that follows the answer takes
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		a = open();
		// After the negative answer, done finishes at once even with five wanks stored.
		a.findViewById(R.id.detailsDoneButton).performClick();
		assertTrue(a.isFinishing());
		dao.close();
	}
}
