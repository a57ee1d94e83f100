package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.mga.parquimetro.fragments.StartFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensOnStartWithTheFourScreensInTheMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.mContentFragment instanceof StartFragment);
		ListView menu = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(4, menu.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.menu_frame).getVisibility());
	}
}
