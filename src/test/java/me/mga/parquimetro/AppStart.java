package me.mga.parquimetro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here: the replacement server on 127.0.0.1, then the manifest's
 * launcher activity under Robolectric, and prints what it shows. Not part of the test run; the
 * README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("Replacement server: " + TestBackend.up());
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
				main.setClassName(app, launcher.activityInfo.name)).setup().get();
		System.out.println("Launched " + activity.getClass().getName() + " on the screen \""
				+ ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle() + "\"");
		ListView menu = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < menu.getCount(); i++) {
			System.out.println("Menu: " + menu.getItemAtPosition(i));
		}
	}
}
