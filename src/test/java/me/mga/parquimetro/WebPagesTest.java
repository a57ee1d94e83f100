package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static String loadedUrl(Class<? extends Activity> type) {
		Activity activity = Robolectric.buildActivity(type).setup().get();
		return shadowOf((WebView) activity.findViewById(R.id.appView)).getLastLoadedUrl();
	}

	@Test
	public void pagesComeInTheDevicesLanguageOrEnglish() throws Exception {
		Locale.setDefault(new Locale("es", "ES"));
		assertEquals("file:///android_asset/www/about-es.html", loadedUrl(AboutActivity.class));
		assertEquals("file:///android_asset/www/getstarted-es.html", loadedUrl(FirstStepsActivity.class));
		assertEquals("file:///android_asset/www/share-es.html", loadedUrl(ShareActivity.class));
		Locale.setDefault(Locale.GERMANY);
		assertEquals("file:///android_asset/www/about-en.html", loadedUrl(AboutActivity.class));
		for (String language : new String[] {"en", "es", "fr", "hu", "it", "pt", "ru", "zh"}) {
			for (String page : new String[] {"about", "getstarted", "share"}) {
				assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("www/" + page + "-" + language + ".html"));
			}
		}
	}

	@Test
	public void webStatsStartsTheUploadAndLoadsTheUsersPage() {
		Locale.setDefault(Locale.FRANCE);
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("APP_USER_ID", "77").commit();
		WwwStatsActivity activity = Robolectric.buildActivity(WwwStatsActivity.class).setup().get();
		assertEquals(StatsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(activity.wv).getLastLoadedUrl().endsWith("?u=77&lang=fr"));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void webStatsWithoutUserShowsTheDialog() {
		WwwStatsActivity activity = Robolectric.buildActivity(WwwStatsActivity.class).setup().get();
		assertEquals(activity.getString(R.string.no_user_msg_www),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void yourCodeShowsTheStoredUserIdOrTheDialog() {
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("APP_USER_ID", "42").commit();
		ObtainCodeActivity activity = Robolectric.buildActivity(ObtainCodeActivity.class).setup().get();
		assertEquals("42", ((android.widget.TextView) activity.findViewById(R.id.userIdView)).getText().toString());
		activity.findViewById(R.id.stopButton).performClick();
		assertTrue(activity.isFinishing());

		RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().clear().commit();
		activity = Robolectric.buildActivity(ObtainCodeActivity.class).setup().get();
		assertEquals(activity.getString(R.string.no_user_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sharesByEmailAndFacebookPageThenFinish() {
		Activity email = Robolectric.buildActivity(ShareEmailActivity.class).setup().get();
		Intent chooser = shadowOf(email).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(email.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(email.getString(R.string.app_web_link)));
		assertTrue(email.isFinishing());

		Activity fb = Robolectric.buildActivity(ShareFbActivity.class).setup().get();
		Intent page = shadowOf(fb).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(fb.getString(R.string.share_fb_url), page.getDataString());
		assertTrue(fb.isFinishing());
	}
}
