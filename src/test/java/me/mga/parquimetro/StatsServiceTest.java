/*
 * Tests StatsService's upload of stored wanks. upload adds two blank wanks and creates the
 * service, then waits until it stops itself. unsent counts the rows getWanksForStats still
 * returns. With the backend up, every row must get a server id and a user id must be saved. With
 * it down, both rows stay unsent.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.sqlite.WanksDAO;

@RunWith(RobolectricTestRunner.class)
public class StatsServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void sendsEveryUnsentWankAndStoresTheIds() throws Exception {
		TestBackend.up();
		upload();
		// After a successful run no row is left for stats, and the server's user id is saved under
		// APP_USER_ID.
		assertEquals(0, unsent());
		assertNotNull(app.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("APP_USER_ID", null));
		WanksDAO dao = new WanksDAO(app);
		Cursor c = dao.getWanks();
		while (c.moveToNext()) {
			// Each stored wank must hold a positive server id.
			assertTrue(dao.getWank(c).getIdServidor() > 0);
		}
		c.close();
		dao.close();
	}

	@Test
	public void serverDownLeavesThemUnsent() throws Exception {
		TestBackend.down();
		upload();
		// With the server unreachable both added rows remain unsent.
		assertEquals(2, unsent());
	}

	private void upload() throws Exception {
		WanksDAO dao = new WanksDAO(app);
		dao.addWank(new WankBean());
		dao.addWank(new WankBean());
		// Only create() is called; the wait below relies on the service stopping itself once its
		// upload work ends.
		StatsService service = Robolectric.buildService(StatsService.class).create().get();
		TestBackend.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private int unsent() {
		WanksDAO dao = new WanksDAO(app);
		// The number of rows this cursor returns is the unsent count the tests compare.
		Cursor c = dao.getWanksForStats();
		int n = c.getCount();
		c.close();
		dao.close();
		return n;
	}
}
