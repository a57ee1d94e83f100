/*
 * Robolectric tests of the two DAOs on the app's database. They cover the order in which wanks and
 * challenges are listed, which wanks feed the stats, and how a challenge's best wank is picked.
 * The wank helper builds its bean with WankBeanTest.bean and then tags it with a challenge code.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.mga.parquimetro.beans.ChallengeBean;
import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.sqlite.ChallengeDAO;
import me.mga.parquimetro.sqlite.WanksDAO;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	private static WankBean wank(String code, long totalTime, int shakes, float... forces) {
		WankBean w = WankBeanTest.bean(totalTime, shakes, forces);
		w.setChallengeCode(code);
		return w;
	}

	@Test
	public void wanksComeNewestFirstAndOnlyUnsentOnesGoToStats() {
		WanksDAO dao = new WanksDAO(RuntimeEnvironment.getApplication());
		// An empty code marks a wank outside any challenge.
		dao.addWank(wank("", 60000, 10));
		dao.addWank(wank("", 60000, 20));
		Cursor c = dao.getWanks();
		c.moveToFirst();
		// The 20-shake wank was added second, so the newest-first listing must put it first.
		assertEquals(20, dao.getWank(c).getShakeCount());
		long newer = c.getLong(0);
		c.moveToNext();
		long older = c.getLong(0);
		c.close();
		// Once the newer wank is marked sent, only the older one is left for stats, while
		// getWanksCount still counts both.
		dao.setWankSent(newer);
		c = dao.getWanksForStats();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(older, c.getLong(0));
		c.close();
		assertEquals(2, dao.getWanksCount());
		dao.close();
	}

	@Test
	public void challengeBestWankHasTheHighestOverallOfItsChallenge() {
		WanksDAO dao = new WanksDAO(RuntimeEnvironment.getApplication());
		dao.addWank(wank("1-AAAA", 60000, 20));
		// At 500 shakes in one minute this wank must score the highest overall of the three under
		// 1-AAAA.
		dao.addWank(wank("1-AAAA", 60000, 500));
		dao.addWank(wank("1-AAAA", 60000, 60));
		// Stored under another code, this stronger wank must not be taken as 1-AAAA's best.
		dao.addWank(wank("2-BBBB", 420000, 500, 30f));
		assertEquals(500, dao.getChallengeBestWank("1-AAAA").getShakeCount());
		assertEquals("1-AAAA", dao.getChallengeBestWank("1-AAAA").getChallengeCode());
		new ChallengeDAO(RuntimeEnvironment.getApplication()).addChallenge(new ChallengeBean(0, "1-AAAA"));
		new ChallengeDAO(RuntimeEnvironment.getApplication()).addChallenge(new ChallengeBean(0, "2-BBBB"));
		Cursor c = dao.getChallengesUserBestWank();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// Rows follow the challenges newest first, so 2-BBBB, added last, comes first; the 1-AAAA
		// row carries the figures of its best wank.
		assertEquals("2-BBBB", c.getString(c.getColumnIndex("code")));
		c.moveToNext();
		assertEquals("1-AAAA", c.getString(c.getColumnIndex("code")));
		assertEquals(500, c.getInt(c.getColumnIndex("shakeCount")));
		c.close();
		dao.close();
	}

	@Test
	public void challengesAreStoredNewestFirstAndReadById() {
		ChallengeDAO dao = new ChallengeDAO(RuntimeEnvironment.getApplication());
		dao.addChallenge(new ChallengeBean(0, "3-CCCC"));
		dao.addChallenge(new ChallengeBean(0, "4-DDDD"));
		Cursor c = dao.getChallenges();
		c.moveToFirst();
		assertEquals("4-DDDD", dao.getChallenge(c).getCode());
		c.moveToNext();
		// Column 0 is the row id, used here to read the challenge back by id.
		long id = c.getLong(0);
		c.close();
		assertEquals("3-CCCC", dao.getChallenge(id).getCode());
		dao.close();
	}
}
