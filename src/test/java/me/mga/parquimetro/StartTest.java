/*
 * Runs one start-screen check against MainActivity's start screen and against StartActivity.
 * Preferences are seeded with saved spinner indexes before launch. startsASession checks that the
 * spinners show them, changes two of them and presses start. It then checks the EnjoingActivity
 * intent extras and the indexes written back.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The same preferences file that both start screens read their saved indexes from and write
	 * to.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);

	/** Spinners show the saved choices; start saves the new ones and opens the session with them. */
	private void startsASession(Activity activity) {
		Spinner ambiance = (Spinner) activity.findViewById(R.id.ambianceSpinner);
		Spinner fx = (Spinner) activity.findViewById(R.id.fxSpinner);
		// Positions match the seeded values: ambiance 3, fx 2, mode 1.
		assertEquals(3, ambiance.getSelectedItemPosition());
		assertEquals(2, fx.getSelectedItemPosition());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.wankmodeSpinner)).getSelectedItemPosition());

		ambiance.setSelection(5);
		fx.setSelection(0);
		activity.findViewById(R.id.startButton).performClick();
		Intent session = shadowOf(activity).getNextStartedActivity();
		assertEquals(EnjoingActivity.class.getName(), session.getComponent().getClassName());
		// The intent carries the new positions 5 and 0; -1 as the default would expose a missing
		// extra.
		assertEquals(5, session.getIntExtra("ambiance", -1));
		assertEquals(0, session.getIntExtra("fx", -1));
		assertEquals(5, prefs.getInt("ambiance_index", -1));
		assertEquals(0, prefs.getInt("fx_index", -1));
		// The untouched mode spinner is saved too, still as 1.
		assertEquals(1, prefs.getInt("mode_index", -1));
	}

	private void saveChoices() {
		// commit writes synchronously, so the activity built next reads these values.
		prefs.edit().putInt("ambiance_index", 3).putInt("fx_index", 2).putInt("mode_index", 1).commit();
	}

	@Test
	public void startScreenOpensTheSession() {
		saveChoices();
		startsASession(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	@Test
	public void olderStartActivityOpensTheSession() {
		saveChoices();
		startsASession(Robolectric.buildActivity(StartActivity.class).setup().get());
	}
}
