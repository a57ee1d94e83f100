/*
 * Robolectric tests that drive EnjoingActivity with intents carrying "ambiance" and "fx" extras,
 * then check what it saves, starts and shows. start builds the activity through the full setup
 * lifecycle. send pushes one fake sensor event to every listener registered with the shadow
 * SensorManager. The first test then reads the saved row back through WanksDAO and pops the next
 * started activity and service from the shadow. The second reads the background player's private
 * state by reflection after a pause and resume.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.sqlite.WanksDAO;

@RunWith(RobolectricTestRunner.class)
public class EnjoingActivityTest {

	/**
	 * setup() runs create, start and resume, so sensor listeners registered in those callbacks
	 * already receive events sent afterwards.
	 */
	private static EnjoingActivity start(int ambiance, int fx) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EnjoingActivity.class);
		return Robolectric.buildActivity(EnjoingActivity.class, i.putExtra("ambiance", ambiance).putExtra("fx", fx)).setup().get();
	}

	/**
	 * ShadowSensor.newInstance makes a sensor of the given type, and the varargs become the
	 * event's values array, given as x, y, z here.
	 */
	private static void send(EnjoingActivity a, int type, float... values) {
		shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build());
	}

	@Test
	public void shakesAreCountedAndStopSavesTheWankAndOpensDetails() {
		EnjoingActivity activity = start(3, 2);
		assertNotNull(activity.findViewById(R.id.ambianceCheck));
		// A field along z and then a resting reading along z go out first, so the later readings
		// are the only ones with an x component.
		send(activity, Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 40);
		send(activity, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		// alternating directions turn the cross product with the field: 4 half shakes
		for (int i = 0; i < 5; i++) {
			// The readings are x = 20, -25, 20, -25, 20. Their magnitudes give the expected
			// maximum of 25 and a mean of 110 / 5 = 22. The expected count of 2 means two half
			// shakes make one shake.
			send(activity, Sensor.TYPE_ACCELEROMETER, i % 2 == 0 ? 20 : -25, 0, 0);
		}
		// One click saves the wank, starts DetailsActivity and StatsService, and finishes the
		// activity; the assertions below check each effect.
		activity.findViewById(R.id.stopButton).performClick();

		WanksDAO dao = new WanksDAO(activity);
		Cursor c = dao.getWanks();
		// moveToFirst fails on an empty cursor, so this proves a row was written; only the first
		// row is read.
		assertTrue(c.moveToFirst());
		WankBean saved = dao.getWank(c);
		c.close();
		dao.close();
		assertEquals(2, saved.getShakeCount());
		assertEquals(25f, saved.getMaxForce(), 0.001f);
		assertEquals(22f, saved.getAvgForce(), 0.001f);

		// getNextStartedActivity removes the intent it returns, so it can be read only once.
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(2, ((WankBean) details.getParcelableExtra("wank")).getShakeCount());
		assertEquals(StatsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void untickedAmbianceStaysOffAfterReturning() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EnjoingActivity.class).putExtra("ambiance", 3);
		ActivityController<EnjoingActivity> c = Robolectric.buildActivity(EnjoingActivity.class, i).setup();
		((CheckBox) c.get().findViewById(R.id.ambianceCheck)).setChecked(false);
		// The pause and resume cycle checks that the unticked box is still honoured when the
		// activity comes back.
		c.pause().resume();
		// AsyncPlayer's state: 1 playing, 2 stopped
		assertEquals(2, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(c.get(), "backgroundPlayer"), "mState"));
	}

	@Test
	public void noAmbianceRemovesItsCheckboxRow() {
		// With ambiance 0 the checkbox view is absent from the hierarchy, not merely hidden.
		assertNull(start(0, 0).findViewById(R.id.ambianceCheck));
	}
}
