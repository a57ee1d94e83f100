/*
 * Tests WankBean's derived figures. The seven scales rise from 0 to 5 at the thresholds in
 * Constants, and the overall scale is their mean. From these it picks a praising, criticising or
 * neutral phrase with an image. A Parcel round trip must keep figures, phrase choice and challenge
 * data. bean builds a wank from a total time, a shake count and forces added one at a time, from
 * which the maximum and mean forces follow.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.config.Constants;

@RunWith(RobolectricTestRunner.class)
public class WankBeanTest {

	/**
	 * The forces go through addForce one by one, so the maximum and mean come from these values,
	 * not from setters.
	 */
	static WankBean bean(long totalTime, int shakes, float... forces) {
		WankBean w = new WankBean();
		w.setTotalTime(totalTime);
		w.setShakeCount(shakes);
		for (float f : forces) {
			w.addForce(f);
		}
		return w;
	}

	@Test
	public void eachScaleRisesAtItsThreshold() {
		for (int i = 1; i <= 5; i++) {
			// A value equal to TOTAL_TIME_SCALE[i] reaches level i and one less stays at i − 1, so
			// each threshold is an inclusive lower bound; the same pattern holds for the scales
			// below.
			assertEquals(i, bean(Constants.TOTAL_TIME_SCALE[i], 0).getTotalTimeScale());
			assertEquals(i - 1, bean(Constants.TOTAL_TIME_SCALE[i] - 1, 0).getTotalTimeScale());
			assertEquals(i, bean(0, Constants.SHAKE_COUNT_SCALE[i]).getShakeCountScale());
			assertEquals(i - 1, bean(0, Constants.SHAKE_COUNT_SCALE[i] - 1).getShakeCountScale());
			float f = Constants.MAX_FORCE_SCALE[i];
			assertEquals(i, bean(0, 0, f).getMaxForceScale());
			assertEquals(i - 1, bean(0, 0, f - 0.01f).getMaxForceScale());
			f = Constants.AVG_FORCE_SCALE[i];
			// The forces f − 1 and f + 1 average exactly to f, which reaches level i; a lone f −
			// 0.01 stays below.
			assertEquals(i, bean(0, 0, f - 1, f + 1).getAvgForceScale());
			assertEquals(i - 1, bean(0, 0, f - 0.01f).getAvgForceScale());
			int perMinute = (int) Constants.AVG_CADENCE_SCALE[i];
			// 60000 ms is one minute, so the cadence equals the shake count per minute.
			assertEquals(i, bean(60000, perMinute).getAvgCadenceScale());
			assertEquals(i - 1, bean(60000, perMinute - 1).getAvgCadenceScale());
			f = Constants.CALORIES_SCALE[i];
			// The calories are derived from one force held for a minute.
			assertEquals(i, bean(60000, 0, f).getCaloriesScale());
			assertEquals(i - 1, bean(60000, 0, f - 0.01f).getCaloriesScale());
		}
		// 0.15 per shake
		assertEquals(1, bean(0, 20).getDistanceScale());
		// At 0.15 per shake, 20 shakes give 3.0 and reach level 1, while 19 give 2.85; 147 and 146
		// give 22.05 and 21.9, and 500 and 499 give 75 and 74.85.
		assertEquals(0, bean(0, 19).getDistanceScale());
		assertEquals(3, bean(0, 147).getDistanceScale());
		assertEquals(2, bean(0, 146).getDistanceScale());
		assertEquals(5, bean(0, 500).getDistanceScale());
		assertEquals(4, bean(0, 499).getDistanceScale());
	}

	@Test
	public void overallIsTheMeanOfTheSevenScalesRoundedToNearest() {
		WankBean w = bean(420000, 500); // 5+5+0+0+2+0+5 = 17
		assertEquals(17f / 7, w.getOverallScale(), 0.0001f);
		// 17 / 7 ≈ 2.43 rounds to 2, while 19 / 7 ≈ 2.71 rounds to 3, so the integer form rounds
		// to nearest rather than truncating.
		assertEquals(2, w.getOverallScaleInteger());
		w = bean(420000, 300, 12f); // 5+4+1+1+1+3+4 = 19
		assertEquals(19f / 7, w.getOverallScale(), 0.0001f);
		assertEquals(3, w.getOverallScaleInteger());
	}

	private static void assertPhrase(WankBean w, List<Integer> dimensions, int good) {
		// The index names the dimension the phrase is about; the test only requires it to be one
		// of the allowed ones.
		int ind = w.getOverallPhraseInd();
		assertTrue(dimensions + " " + ind, dimensions.contains(ind));
		// getGoodPhrase is 1 for praise and 0 for criticism; it selects the second index into the
		// phrase and image tables.
		assertEquals(good, (int) w.getGoodPhrase());
		int phrase = w.getOverallPhrase();
		// The phrase may be any entry of OVERALL_PHRASES[ind][good], so only membership is
		// checked.
		assertTrue(Arrays.stream(Constants.OVERALL_PHRASES[ind][good]).anyMatch(p -> p == phrase));
		assertEquals(Constants.OVERALL_PHRASE_IMAGES[ind][good], w.getOverallPhraseImage());
	}

	@Test
	public void phrasePraisesAStrongDimensionCriticisesAWeakOneOrStaysNeutral() {
		// overall 4.57, every dimension strong but cadence
		assertPhrase(bean(420000, 500, 30f), Arrays.asList(0, 1, 2, 3, 5, 6), 1);
		// overall 2.43: strong time, shakes and distance do not count, weak forces and calories do
		assertPhrase(bean(420000, 500), Arrays.asList(2, 3, 5), 0);
		// every scale 2 or 3
		WankBean w = bean(120000, 120, 16f);
		// When every scale is 2 or 3 the index is −1, and a fixed medium phrase and image are used
		// instead of the tables.
		assertEquals(-1, w.getOverallPhraseInd());
		assertEquals(R.string.medium_wank, w.getOverallPhrase());
		assertEquals(R.drawable.a_perro, w.getOverallPhraseImage());
	}

	@Test
	public void parcelRoundTripKeepsFiguresPhraseAndChallenge() {
		WankBean w = bean(420000, 300, 11f, 13f);
		w.setChallengeCode("7-ABCD");
		w.setIdServidor(9L);
		// parcelled before the phrase was ever chosen
		Parcel p = Parcel.obtain();
		// Writing and then rewinding to position 0 is needed before CREATOR can read the same
		// parcel back.
		w.writeToParcel(p, 0);
		p.setDataPosition(0);
		WankBean r = WankBean.CREATOR.createFromParcel(p);
		assertEquals(420000, r.getTotalTime());
		assertEquals(w.getInitialTime(), r.getInitialTime());
		assertEquals(300, r.getShakeCount());
		assertEquals(13f, r.getMaxForce(), 0f);
		// The forces 11 and 13 give a maximum of 13 and a mean of 12, and both must survive the
		// parcel.
		assertEquals(12f, r.getAvgForce(), 0f);
		// The original chooses its phrase on this call, after parcelling, so the copy must make
		// the same choice from its parcelled figures.
		assertEquals(w.getOverallPhraseInd(), r.getOverallPhraseInd());
		assertEquals(w.getGoodPhrase(), r.getGoodPhrase());
		assertEquals("7-ABCD", r.getChallengeCode());
		assertEquals(9L, (long) r.getIdServidor());
	}
}
