/*
 * Tests the GCM path: a broadcast reaches the app's receiver, which starts GCMIntentService, and
 * the test then runs that service by hand. Challenge messages must raise one notification per
 * challenge number, any other type raises none, and a registration message stores its id in
 * preferences. push chains these steps and returns only after the service stops itself.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the application's NotificationManager, which collects the notifications posted
	 * during each test by id.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * Delivers the intent as GCM does: a broadcast to the app's receiver, which starts the service;
	 * returns once the service has handled it.
	 */
	private void push(Intent intent) throws Exception {
		// The category is set to the package name, as GCM broadcasts carry it, and idling the
		// looper lets the receiver run.
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1. The work finishes off the main thread,
		// so the test waits until the service stops itself.
		final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		TestBackend.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private static Intent message(String type, String code) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
				.putExtra("challengeCode", code).putExtra("nick", "pepe").putExtra("wankAnimal", "a_toro.png");
	}

	@Test
	public void challengeWankMessageRaisesItsNotification() throws Exception {
		push(message("CHALLENGE_WANK", "42-ABCD"));
		// The id is 1829 plus the number before the dash in the challenge code, so "42-ABCD" maps
		// to 1871.
		Notification n = notifications.getNotification(1829 + 42);
		assertNotNull(n);
		assertEquals(app.getString(R.string.challenge_alert_title, "pepe"), shadowOf(n).getContentTitle().toString());
		assertEquals(app.getString(R.string.challenge_alert_desc, "pepe", "42-ABCD"), shadowOf(n).getContentText().toString());
	}

	@Test
	public void eachChallengeNumberKeepsItsOwnNotificationAndOtherTypesRaiseNone() throws Exception {
		push(message("CHALLENGE_WANK", "7-XY"));
		push(message("CHALLENGE_WANK", "12-XY"));
		push(message("CHALLENGE_WANK", "7-ZZ"));
		push(message("OTHER", "9-XY"));
		// "7-XY" and "7-ZZ" share id 1836, so the second replaces the first. "12-XY" adds 1841,
		// and type "OTHER" adds nothing, leaving two.
		assertEquals(2, notifications.size());
		assertEquals(app.getString(R.string.challenge_alert_desc, "pepe", "7-ZZ"),
				shadowOf(notifications.getNotification(1829 + 7)).getContentText().toString());
		assertNotNull(notifications.getNotification(1829 + 12));
	}

	@Test
	public void registrationStoresTheGcmId() throws Exception {
		// A registration intent carries "registration_id"; the service must store it under
		// "gcm_userid".
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", app.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("gcm_userid", null));
	}
}
