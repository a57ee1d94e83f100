/*
 * End-to-end test of the wankers-around map against the local test backend. Two uploads place
 * positions on the server, and the saved camera preferences make MainActivity open on the map
 * centred near the first. The test waits for the markers the map fetches for its visible box, then
 * moves the camera to find the second. Stopping the activity must write the new camera back to
 * preferences.
 */
package me.mga.parquimetro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/** Another client's upload, which carries a position. */
	private static void upload(String server, double lat, double lng, String image) throws Exception {
		// setDoOutput makes HttpURLConnection send the body as a POST to the server's /api/wank
		// path.
		HttpURLConnection con = (HttpURLConnection) new URL(server + "/api/wank").openConnection();
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(("lat=" + lat + "&lng=" + lng + "&overallPhraseImage=" + image).getBytes("UTF-8"));
		out.close();
		// getResponseCode completes the request, and 200 confirms the server stored the upload
		// before the map loads.
		assertEquals(200, con.getResponseCode());
	}

	private static LatLng onlyMarker(ViewGroup map) {
		// Each marker's view carries its Marker as the tag; this reads the first child, which the
		// callers first wait to be the only one.
		return ((Marker) map.getChildAt(0).getTag()).getPosition();
	}

	@Test
	public void showsTheServersWanksOfTheVisibleBoxAndSavesTheCamera() throws Exception {
		String server = TestBackend.up();
		upload(server, 40.5, -3.5, "a_toro.png");
		upload(server, 10.5, 20.5, "a_perro.png");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
		// The camera at 40, -3 with zoom 6 puts the upload at 40.5, -3.5 in view and the one at
		// 10.5, 20.5 outside it.
		prefs.edit().putString("home_screen", "WANKERS_AROUND").putFloat("map_lat", 40f).putFloat("map_lng", -3f)
				.putFloat("map_zoom", 6f).commit();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		SupportMapFragment fragment = (SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map);
		// The markers are the children of the map's view, inside the fragment's wrapper
		final ViewGroup map = (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
		// The fetch runs off the main thread, so waitFor keeps idling the main looper until the
		// marker arrives.
		TestBackend.waitFor(() -> map.getChildCount() == 1);
		assertEquals(40.5, onlyMarker(map).latitude, 0);

		fragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 20), 7f));
		// After the camera moves to 10, 20 at zoom 7, the map refetches, and only the second
		// upload, at latitude 10.5, remains.
		TestBackend.waitFor(() -> map.getChildCount() == 1 && onlyMarker(map).latitude == 10.5);

		// Stopping the activity writes the current camera target and zoom back to the same
		// preference keys.
		controller.pause().stop();
		assertEquals(10f, prefs.getFloat("map_lat", 0), 0);
		assertEquals(20f, prefs.getFloat("map_lng", 0), 0);
		assertEquals(7f, prefs.getFloat("map_zoom", 0), 0);
	}
}
