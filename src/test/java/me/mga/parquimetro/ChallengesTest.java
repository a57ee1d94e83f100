/*
 * Robolectric tests of listing, creating and joining challenges, run where possible on both the
 * challenges tab of MainActivity and ChallengesActivity. Tests that reach the server start or stop
 * it through TestBackend. They wait for the result with started or TestBackend.waitForAlert,
 * because the intent or alert only comes after the server answers. Results are checked through the
 * started intent, the stored preferences, the local challenges table and direct RestClient calls.
 * Within a test, both activities share the same database and preferences, so any change a step
 * makes is undone before the loop moves on.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import me.mga.parquimetro.beans.ChallengeBean;
import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.client.RestClient;
import me.mga.parquimetro.sqlite.ChallengeDAO;
import me.mga.parquimetro.sqlite.ParquimetroDataBase;
import me.mga.parquimetro.sqlite.WanksDAO;

@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listsEachChallengeWithItsBestWank() throws Exception {
		// 2-NONE is added after 1-LIST, so it must be listed first.
		new ChallengeDAO(app).addChallenge(new ChallengeBean(0, "1-LIST"));
		new ChallengeDAO(app).addChallenge(new ChallengeBean(0, "2-NONE"));
		WankBean best = new WankBean(0, 1, 240000, 300, 25f, 10, 180d, 2, 1, "1-LIST", null);
		// An empty wank beside the best one under the same code; only the best may feed the row.
		new WanksDAO(app).addWank(new WankBean(0, 1, 0, 0, 0f, 0, 0d, 0, 0, "1-LIST", null));
		new WanksDAO(app).addWank(best);
		MainActivity a = openFragment();
		ListView lv = (ListView) a.findViewById(R.id.challengesList);
		View none = lv.getAdapter().getView(0, null, lv), row = lv.getAdapter().getView(1, null, lv);
		assertEquals("2-NONE", text(none, R.id.challengeTitle));
		assertEquals(app.getString(R.string.no_wanks_in_challenge), text(none, R.id.wankPhrase));
		assertEquals("1-LIST", text(row, R.id.challengeTitle));
		// The phrase is drawn from two variants, so either one is accepted.
		assertTrue(Arrays.asList(app.getString(R.string.overall_max_force_good_0), app.getString(R.string.overall_max_force_good_1))
				.contains(text(row, R.id.wankPhrase)));
		// The row's scale image must be the one DetailsActivity uses for the same overall score.
		assertEquals(DetailsActivity.SCALE_IMAGES[best.getOverallScaleInteger()],
				shadowOf(((ImageView) row.findViewById(R.id.wankOverallScale)).getDrawable()).getCreatedFromResId());
		lv.performItemClick(row, 1, lv.getAdapter().getItemId(1));
		assertEquals("1-LIST", started(a).getStringExtra("challengeCode"));
	}

	@Test
	public void createsAChallengeAskingTheNickFirst() throws Exception {
		TestBackend.up();
		MainActivity a = openFragment();
		// With no stored nick, new challenge first opens the nick dialog, and the challenge is
		// created from that dialog's button.
		click(chooser(a), R.id.dialogStartButtonNewChallenge);
		Dialog nick = ShadowDialog.getLatestDialog();
		((EditText) nick.findViewById(R.id.challengeNickEdit)).setText("chf_new");
		click(nick, R.id.dialogNickNewJoinChallenge);
		Intent i = started(a);
		assertEquals(ChallengeHomeActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("chf_new", PreferenceManager.getDefaultSharedPreferences(app).getString("challenges_nick", null));
		// Creating the challenge must also leave a generated user id in the app's preferences.
		assertNotNull(app.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("APP_USER_ID", null));
		// The same nick sent under another user id comes back without a nick field.
		assertFalse(RestClient.sendNick("chf_new", "chf_other").has("nick"));
		String code = i.getStringExtra("challengeCode");
		// The started code must be known to the server and must also be the newest challenge
		// stored locally.
		assertEquals(code, RestClient.checkChallengeCode(code).getString("challenge"));
		assertEquals(code, lastChallenge());
	}

	@Test
	public void joinsByCodeAndAnswersEmptyUnknownCodeAndServerDown() throws Exception {
		setNick("chf_join");
		// The same steps run on the tab and on the standalone screen.
		for (Activity a : new Activity[] {openFragment(), Robolectric.buildActivity(ChallengesActivity.class).setup().get()}) {
			Dialog d = chooser(a);
			TextView prompt = (TextView) d.findViewById(R.id.challengeCodeTextPrompt);
			int normal = prompt.getCurrentTextColor();
			// With an empty code, join turns the prompt red and opens no other dialog, even on a
			// second click.
			click(d, R.id.dialogStartButtonJoinChallenge);
			click(d, R.id.dialogStartButtonJoinChallenge);
			assertEquals(Color.RED, prompt.getCurrentTextColor());
			assertSame(d, ShadowDialog.getLatestDialog());
			// The server starts only now, so the empty-code check above never reached it.
			TestBackend.up();
			((EditText) d.findViewById(R.id.challengeCodeText)).setText("0-none");
			// An unknown code puts the prompt back to its normal colour, and the server's answer
			// raises the unknown-code alert.
			click(d, R.id.dialogStartButtonJoinChallenge);
			assertEquals(normal, prompt.getCurrentTextColor());
			TestBackend.waitForAlert(R.string.unknown_challenge_code_title);
			// With the server down, the same click ends in the connection-problem alert instead.
			TestBackend.down();
			click(d, R.id.dialogStartButtonJoinChallenge);
			TestBackend.waitForAlert(R.string.challenge_connection_problem_title);
			TestBackend.up();
			// A real code typed in lower case must still be joined and started in the server's
			// form.
			String code = RestClient.newChallenge().getString("challenge");
			((EditText) d.findViewById(R.id.challengeCodeText)).setText(code.toLowerCase());
			click(d, R.id.dialogStartButtonJoinChallenge);
			assertEquals(code, started(a).getStringExtra("challengeCode"));
			assertEquals(code, lastChallenge());
		}
	}

	@Test
	public void aFailedLocalSaveIsAnsweredAsAConnectionProblem() throws Exception {
		TestBackend.up();
		setNick("chf_fail");
		for (Activity a : new Activity[] {openFragment(), Robolectric.buildActivity(ChallengesActivity.class).setup().get()}) {
			SQLiteDatabase db = new ParquimetroDataBase(app).getWritableDatabase();
			// Renaming the table makes the local save fail after the server has answered.
			db.execSQL("ALTER TABLE challenges RENAME TO challenges_off");
			// A failed save after creating, and then one after joining, must both be reported as a
			// connection problem.
			click(chooser(a), R.id.dialogStartButtonNewChallenge);
			TestBackend.waitForAlert(R.string.challenge_connection_problem_title);
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			Dialog d = chooser(a);
			((EditText) d.findViewById(R.id.challengeCodeText)).setText(RestClient.newChallenge().getString("challenge"));
			click(d, R.id.dialogStartButtonJoinChallenge);
			TestBackend.waitForAlert(R.string.challenge_connection_problem_title);
			// Restores the table so the next pass of the loop and later tests find it.
			db.execSQL("ALTER TABLE challenges_off RENAME TO challenges");
			db.close();
		}
	}

	@Test
	public void olderScreenCreatesWithTheStoredNick() throws Exception {
		TestBackend.up();
		setNick("cha_old");
		ChallengesActivity a = Robolectric.buildActivity(ChallengesActivity.class).setup().get();
		// With a nick already stored, this screen creates the challenge at once, with no nick
		// dialog.
		click(chooser(a), R.id.dialogStartButtonNewChallenge);
		String code = started(a).getStringExtra("challengeCode");
		assertEquals(code, RestClient.checkChallengeCode(code).getString("challenge"));
		assertEquals(code, lastChallenge());
	}

	@Test
	public void codeAndNickFiltersKeepOnlyAllowedInput() {
		for (Activity a : new Activity[] {openFragment(), Robolectric.buildActivity(ChallengesActivity.class).setup().get()}) {
			Dialog d = chooser(a);
			// The code field takes letters, digits and '-', up to 30 characters in the tab's
			// dialog and 20 in the older screen's; '_' is refused.
			assertFilter((EditText) d.findViewById(R.id.challengeCodeText), a instanceof MainActivity ? 30 : 20, "-", "_");
			click(d, R.id.dialogStartButtonNewChallenge);
			// The nick field takes '_' and '.' as well, up to 20 characters, and refuses '-'.
			assertFilter((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.challengeNickEdit), 20, "_.", "-");
		}
	}

	private void assertFilter(EditText e, int max, String extra, String bad) {
		// For max 20 and extra "-": ok is "aB9-" and full is "aB9-" followed by sixteen x, exactly
		// 20 characters.
		String ok = "aB9" + extra, full = (ok + "x".repeat(max)).substring(0, max);
		for (String s : new String[] {ok, full, ok + bad, full + "x"}) {
			e.setText(s);
			// Only ok and full must survive; a refused character or a 21st character must leave
			// the field empty.
			assertEquals(s.equals(ok) || s.equals(full) ? s : "", e.getText().toString());
		}
	}

	private MainActivity openFragment() {
		// The stored home screen makes MainActivity open on its challenges tab.
		app.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("home_screen", "CHALLENGES").commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Dialog chooser(Activity a) {
		a.findViewById(R.id.challengesNewChallengeButton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private void click(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	private void setNick(String nick) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("challenges_nick", nick).commit();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private Intent started(Activity a) throws InterruptedException {
		// Polls until an intent has been started, then takes it.
		TestBackend.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private String lastChallenge() {
		ChallengeDAO dao = new ChallengeDAO(app);
		Cursor c = dao.getChallenges();
		// Column 1 holds the code; the list runs newest first, so the first row is the challenge
		// added last, and an empty table gives null.
		String code = c.moveToFirst() ? c.getString(1) : null;
		c.close();
		dao.close();
		return code;
	}
}
