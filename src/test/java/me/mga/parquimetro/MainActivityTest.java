/*
 * Tests MainActivity. They cover the fragment it opens from the saved "home_screen" preference and
 * the slide menu that swaps it. They also check the options menu's share, settings and ad-killer
 * intents, and the ad banner, whose visibility depends on whether the ad-killer package is
 * installed. The helpers are package-private statics. started drains the shadow's queue of started
 * activities, and optionsMenu inflates the menu into a fake Menu so its items can be inspected.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import me.mga.parquimetro.fragments.StartFragment;
import me.mga.parquimetro.fragments.StatsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Each call builds a fresh activity, which re-reads the saved preferences and installed
	 * packages.
	 */
	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Registers the package with the shadow PackageManager, so later lookups in the same test see
	 * it as installed; launches made before the call are not updated.
	 */
	static void installAdKiller() {
		PackageInfo info = new PackageInfo();
		info.packageName = "me.mga.parquimetroadkiller";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void launchesOnTheSavedScreenAndTheMenuSwapsIt() {
		MainActivity activity = launch();
		assertTrue(activity.mContentFragment instanceof StartFragment);
		View menuFrame = activity.findViewById(R.id.menu_frame);
		ListView menu = (ListView) activity.findViewById(android.R.id.list);
		// The slide menu lists four entries, and position 3 is the wankers-around tab.
		assertEquals(4, menu.getAdapter().getCount());
		assertEquals(activity.getString(R.string.tab_wankers_around), menu.getAdapter().getItem(3));

		// Up opens the menu and the menu item closes it
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// Up makes the menu frame visible; the menu item then hides it again.
		assertEquals(View.VISIBLE, menuFrame.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menuShowSlideMenu);
		assertEquals(View.GONE, menuFrame.getVisibility());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		// The view is null and position and id are 1, which selects the second entry, the stats
		// screen.
		menu.performItemClick(null, 1, 1);
		// Idling the main looper runs the fragment transaction the click posted, so the check
		// below sees the new fragment.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.mContentFragment instanceof StatsFragment);
		assertEquals(View.GONE, menuFrame.getVisibility());
		// Choosing a screen also stores it under "home_screen" as "STATS".
		assertEquals("STATS", activity.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE)
				.getString("home_screen", null));

		// A fresh launch reads that value back and opens StatsFragment directly.
		assertTrue(launch().mContentFragment instanceof StatsFragment);
	}

	/** The activities started since the last call, oldest first. */
	static List<Intent> started(ShadowActivity shadow) {
		// Loops until the shadow returns null, which empties the queue for the next call.
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
			// The shadow hands intents back newest first, so inserting each at index 0 yields the
			// oldest-first order the doc promises.
			intents.add(0, i);
		}
		return intents;
	}

	static Menu optionsMenu(MainActivity activity) {
		// RoboMenu is an in-memory Menu, so nothing is shown.
		Menu menu = new RoboMenu(activity);
		// Calling onCreatePanelMenu directly lets the test inspect which items the activity adds
		// at that moment.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void optionsMenuSharesOpensSettingsAndTheAdKiller() {
		MainActivity activity = launch();
		ShadowActivity shadow = shadowOf(activity);
		// Drains the intents started during launch, so the next call sees only what the share item
		// starts.
		started(shadow);
		shadow.clickMenuItem(R.id.menuShare);
		List<Intent> shared = started(shadow);
		assertEquals(1, shared.size());
		Intent chooser = shared.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual share intent in EXTRA_INTENT; its text is the market link.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market://details?id=me.mga.parquimetro", share.getStringExtra(Intent.EXTRA_TEXT));

		shadow.clickMenuItem(R.id.menuSettings);
		assertEquals(PreferencesFromXml.class.getName(), started(shadow).get(0).getComponent().getClassName());

		shadow.clickMenuItem(R.id.menuAdsKiller);
		assertEquals("market://details?id=me.mga.parquimetroadkiller", started(shadow).get(0).getDataString());
		// Before the ad-killer package is installed the menu still offers it.
		assertNotNull(optionsMenu(activity).findItem(R.id.menuAdsKiller));

		installAdKiller();
		// A new launch is needed, because the first activity was created before the install.
		Menu noAds = optionsMenu(launch());
		assertNull(noAds.findItem(R.id.menuAdsKiller));
		assertNotNull(noAds.findItem(R.id.menuSettings));
	}

	@Test
	public void bannerShowsOnlyWhileAdsAreOn() {
		// Ads show by default, and the banner hides once the ad killer is installed.
		assertEquals(View.VISIBLE, launch().findViewById(R.id.ad).getVisibility());
		installAdKiller();
		assertEquals(View.GONE, launch().findViewById(R.id.ad).getVisibility());
		ObtainCodeActivity other = Robolectric.buildActivity(ObtainCodeActivity.class).setup().get();
		// ObtainCodeActivity, launched after the install, leaves its banner INVISIBLE rather than
		// GONE.
		assertEquals(View.INVISIBLE, other.findViewById(R.id.ad).getVisibility());
	}
}
