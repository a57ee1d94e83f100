/*
 * Tests the settings screen PreferencesFromXml against the test backend. Setting the nick sends it
 * to the server behind a progress dialog and keeps it only if the server accepts it. A taken name
 * or an unreachable server rolls the stored value back and shows an alert. Leaving the screen
 * mid-upload must also leave the old value and unregister the activity's preference listener. The
 * last test checks that the ad-killer entries follow whether the ad-killer package is installed.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import me.mga.parquimetro.client.RestClient;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preference screen stores its values in the default SharedPreferences, so the test reads
	 * the nick from there.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void sendsTheNewNick() throws Exception {
		TestBackend.up();
		// setText stores the value and fires the upload; the test waits for its progress dialog to
		// close.
		nickPreference().setText("set_new");
		TestBackend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("set_new", prefs.getString("challenges_nick", null));
		// A direct request for "set_new" under another second argument gets a reply without a
		// "nick" key, which the test takes as the server already holding the name.
		assertFalse(RestClient.sendNick("set_new", "set_other").has("nick"));
	}

	@Test
	public void takenOrUnsentNickIsRolledBack() throws Exception {
		TestBackend.up();
		// Reserves "set_taken" for another owner on the server, so the screen's attempt is
		// refused.
		RestClient.sendNick("set_taken", "set_owner");
		prefs.edit().putString("challenges_nick", "set_old").commit();
		EditTextPreference nick = nickPreference();
		nick.setText("set_taken");
		TestBackend.waitForAlert(R.string.nick_not_changed_title);
		assertEquals("set_old", prefs.getString("challenges_nick", null));
		// After down(), requests hit a closed port; "set_free" then fails with the connection
		// alert instead of the taken-name alert.
		TestBackend.down();
		nick.setText("set_free");
		TestBackend.waitForAlert(R.string.nick_connection_problem_title);
		assertEquals("set_old", prefs.getString("challenges_nick", null));

		// the screen is left while the upload runs: it stays unsubscribed
		ActivityController<PreferencesFromXml> c = Robolectric.buildActivity(PreferencesFromXml.class).setup();
		((EditTextPreference) c.get().findPreference("challenges_nick")).setText("set_left");
		// The latest dialog is the progress dialog of the upload just started.
		Dialog progress = ShadowDialog.getLatestDialog();
		// The pause happens before the upload finishes; the waitFor below lets it complete with
		// the screen paused.
		c.pause();
		TestBackend.waitFor(() -> !progress.isShowing());
		assertEquals("set_old", prefs.getString("challenges_nick", null));
		// mListeners is SharedPreferences' private listener map; the activity missing from it
		// means it unregistered on pause.
		assertFalse(((Map<?, ?>) ReflectionHelpers.getField(prefs, "mListeners")).containsKey(c.get()));
	}

	@Test
	public void adKillerEntriesEnabledOnlyWhileAdsShow() {
		ActivityController<PreferencesFromXml> c = Robolectric.buildActivity(PreferencesFromXml.class).setup();
		// a category answers isEnabled() false always; shouldDisableDependents() tells its state
		assertFalse(c.get().findPreference("help_us").shouldDisableDependents());
		// With no ad killer installed, the "help_us" category does not disable its dependents and
		// the ad-killer entry is enabled.
		assertTrue(c.get().findPreference("ad_killer").isEnabled());
		PackageInfo killer = new PackageInfo();
		killer.packageName = "me.mga.parquimetroadkiller";
		shadowOf(app.getPackageManager()).installPackage(killer);
		// The pause and resume cycle makes the screen look up installed packages again after the
		// install.
		c.pause().resume();
		assertTrue(c.get().findPreference("help_us").shouldDisableDependents());
		assertFalse(c.get().findPreference("ad_killer").isEnabled());
	}

	private EditTextPreference nickPreference() {
		// Each call builds a new settings activity, so every nick change starts from a fresh
		// screen.
		return (EditTextPreference) Robolectric.buildActivity(PreferencesFromXml.class).setup().get().findPreference("challenges_nick");
	}
}
