/*
 * Tests the stats list, reached through MainActivity with "home_screen" set to "STATS" or through
 * StatsActivity. The list must put the newest wank first, open DetailsActivity on a click, and
 * delete on a long press plus confirmation. A wank with a server id is deleted on the server
 * before it leaves the list. A refusal or an unreachable server keeps it and shows the failure
 * alert. save and saveUploaded write rows through WanksDAO; saveUploaded also registers the wank
 * with the shared test backend.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.client.RestClient;
import me.mga.parquimetro.sqlite.WanksDAO;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Adds the wank, then answers column 0 of the first row getWanks returns, which the callers
	 * use as the new row's id.
	 */
	private static long save(WankBean w) {
		WanksDAO dao = new WanksDAO(app());
		dao.addWank(w);
		Cursor c = dao.getWanks();
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		dao.close();
		return id;
	}

	/**
	 * Times are epoch milliseconds; 1000000000000 and 1100000000000 are 100000000000 ms apart, so
	 * their order is unambiguous.
	 */
	private static long save(long initialTime) {
		WankBean w = new WankBean();
		w.setInitialTime(initialTime);
		return save(w);
	}

	// a challenge wank uploaded to the server; answers the server's reply
	private static JSONObject saveUploaded() throws Exception {
		TestBackend.up();
		WankBean w = new WankBean();
		// nanoTime makes each challenge code unique, so uploads to the server, which is started
		// once per JVM, do not clash.
		w.setChallengeCode("ST-" + System.nanoTime());
		// The reply's "id" is the server's wank id and its "user" is the owner, used later as
		// APP_USER_ID.
		JSONObject reply = RestClient.newWank(null, w, null);
		WanksDAO dao = new WanksDAO(app());
		// Storing the server id on the local row is what makes the list treat it as a challenge
		// wank.
		dao.setWankIdServer(save(w), reply.getLong("id"));
		dao.close();
		return reply;
	}

	private static ListView openStats() {
		// With "STATS" saved, MainActivity opens the stats fragment, whose list has the id
		// wankList.
		app().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("home_screen", "STATS").commit();
		return (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.wankList);
	}

	private static void delete(ListView list, int position) {
		// The long-click listener is called directly with a null view, then the confirmation's
		// positive button is pressed, and idling runs the posted work.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsNewestFirstOpensDetailsAndDeletesAPlainWank() {
		long older = save(1000000000000L);
		long newer = save(1100000000000L);
		ListView list = openStats();
		assertEquals(newer, list.getItemIdAtPosition(0));
		assertEquals(older, list.getItemIdAtPosition(1));
		String title = ((TextView) list.getChildAt(0).findViewById(R.id.wankTitle)).getText().toString();
		// The title is the start time formatted with a medium date and a short time in the default
		// locale.
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(1100000000000L)), title);

		// The click passes the row id, and the started intent's parcelled wank must carry the same
		// id.
		list.performItemClick(list.getChildAt(0), 0, newer);
		Intent details = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(newer, ((WankBean) details.getParcelableExtra("wank")).getId());

		// Position 1 is the older plain wank; it goes at once, with no server involved.
		delete(list, 1);
		assertEquals(1, list.getCount());
		assertEquals(newer, list.getItemIdAtPosition(0));
	}

	@Test
	public void aChallengeWankIsDeletedOnTheServerThenLocally() throws Exception {
		JSONObject reply = saveUploaded();
		app().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("APP_USER_ID", reply.getString("user")).commit();
		ListView list = openStats();
		delete(list, 0);
		// The server call runs in the background, so the test waits for the row to leave the list.
		TestBackend.waitFor(() -> list.getCount() == 0);
		// A second delete for the same id and user returns null, which the test expects once the
		// server no longer has the wank.
		assertNull(RestClient.deleteWank(reply.getLong("id"), reply.getString("user")));
	}

	@Test
	public void aRefusedOrUnreachableServerKeepsTheChallengeWank() throws Exception {
		saveUploaded();
		// A user id that does not own the wank makes the server refuse the delete.
		app().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("APP_USER_ID", "not-the-owner").commit();
		ListView list = openStats();
		delete(list, 0);
		TestBackend.waitForAlert(R.string.stats_deleting_wank_failure_title);
		// The same delete against a closed port must fail with the same alert.
		TestBackend.down();
		delete(list, 0);
		TestBackend.waitForAlert(R.string.stats_deleting_wank_failure_title);
		// After both failures the row is still listed.
		assertEquals(1, list.getCount());
	}

	@Test
	public void olderStatsActivityListsAndDeletes() {
		long older = save(1000000000000L);
		long newer = save(1100000000000L);
		// StatsActivity shows the same list without MainActivity.
		ListView list = (ListView) Robolectric.buildActivity(StatsActivity.class).setup().get().findViewById(R.id.wankList);
		assertEquals(newer, list.getItemIdAtPosition(0));
		assertEquals(older, list.getItemIdAtPosition(1));
		// Deleting position 0 removes the newer wank, leaving the older one first.
		delete(list, 0);
		assertEquals(1, list.getCount());
		assertEquals(older, list.getItemIdAtPosition(0));
	}
}
