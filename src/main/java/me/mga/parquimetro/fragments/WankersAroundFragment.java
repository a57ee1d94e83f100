package me.mga.parquimetro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import me.mga.parquimetro.R;
import me.mga.parquimetro.client.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map of nearby wanks. It restores and saves the camera in USER_PREFERENCES and reloads markers
 * for the visible area after each camera change.
 */
public class WankersAroundFragment extends SherlockFragment {

	private View mFragmentView;
	private SupportMapFragment mMapFragment;
	private GoogleMap mGoogleMap;
	private MapWanksLoader mLastTask = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.wankers_around, null);
		mMapFragment = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.map));

		return mFragmentView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		// The map comes from the nested fragment found in onCreateView. The camera defaults apply
		// only when onStop has not yet saved a position.
		super.onStart();

		// Recuperamos el mapa del fragment
		mGoogleMap = mMapFragment.getMap();
		// Deshabilitamos el gesto de la rotación del mapa
		mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);

		// Obtenemos el zoom actual, por defecto (o si el campo no existe) 5
		Float zoom = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getFloat("map_zoom", 5f);
		// Obtenemos la latitud actual, por defecto (o si el campo no existe) 42
		Float lat = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getFloat("map_lat", 42f);
		// Obtenemos la longitud actual, por defecto (o si el campo no existe) 3
		Float lng = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getFloat("map_lng", 3f);

		// Ubicamos la camara según la latitud, longitud y zoom obtenidos
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof SherlockFragmentActivity) {
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.setTitle(R.string.tab_wankers_around);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_wankers_around));
		}

		// Establecemos el listener para los cambios de cámara (zoom, etc)
		mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.google.android.gms.maps.GoogleMap.OnCameraChangeListener#onCameraChange
			 * (com.google.android.gms.maps.model.CameraPosition)
			 */
			public void onCameraChange(CameraPosition cam) {
				Log.d(WankersAroundFragment.class.getSimpleName(), "Camera position: " + cam);
				Projection proyeccion = mGoogleMap.getProjection();
				// The screen origin and the fragment view's width and height give the top-left and
				// bottom-right corners of the visible region.
				LatLng tlCorner = proyeccion.fromScreenLocation(new Point(0, 0));
				LatLng brCorner = proyeccion.fromScreenLocation(new Point(mFragmentView.getWidth(), mFragmentView.getHeight()));
				Log.d(WankersAroundFragment.class.getSimpleName(), "tl: " + tlCorner + ", br: " + brCorner);

				// Si había una tarea previa la cancelamos
				if (mLastTask != null && !mLastTask.isCancelled()) {
					// Only the newest request survives: the previous task is cancelled with
					// interruption before a new one starts.
					mLastTask.cancel(true);
					mLastTask = null;
				}
				// Creamos una nueva tarea y la ejecutamos
				mLastTask = new MapWanksLoader();
				mLastTask.execute(tlCorner, brCorner);

			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// Eliminamos el listener del cambio de posición, así no desencadenamos otra consulta al volver
		mGoogleMap.setOnCameraChangeListener(null);
		// Si tenemos una petición obteniendo pajotes del mapa se cancela para evitar resultados
		// obsoletos al volver, sabiendo que se disparará una nueva
		if (mLastTask != null && !mLastTask.isCancelled()) {
			mLastTask.cancel(true);
			mLastTask = null;
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// Guardamos la posicion de la cámara
		CameraPosition pos = mGoogleMap.getCameraPosition();
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit();
		editor.putFloat("map_zoom", pos.zoom);
		// Coordinates are narrowed to float because they are stored as float preferences; onStart
		// reads them back under the same keys.
		editor.putFloat("map_lat", (float) pos.target.latitude);
		editor.putFloat("map_lng", (float) pos.target.longitude);
		editor.commit();
		super.onStop();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		SupportMapFragment f = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
		if (f != null)
			try {
				// Removes the nested map fragment. A commit after state has been saved throws
				// IllegalStateException, which is ignored here.
				getFragmentManager().beginTransaction().remove(f).commit();
			}
			catch (IllegalStateException ex) {
				// Se ignora
			}
	}

	class MapWanksLoader extends AsyncTask<LatLng, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(LatLng... tlBrLatLng) {

			// Esperamos unos milisegundos, por si cambia la vista otra vez, rápidamente
			// nos vamos.
			try {
				// The delay lets a quick follow-up camera change cancel this task. The interrupt
				// lands here, and the task returns null without calling the server.
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
				return null;
			}
			LatLng tlCorner = tlBrLatLng[0];
			LatLng brCorner = tlBrLatLng[1];
			return RestClient.getMapWanks(tlCorner, brCorner);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(JSONObject data) {
			Log.d(WankersAroundFragment.class.getSimpleName(), "Respuesta: " + data);
			try {
				// A null response, or a clazz other than "WankList", leaves the map untouched.
				if (data != null && "WankList".equals(data.getString("clazz"))) {
					JSONArray wanks = data.getJSONArray("wanks");

					if (wanks != null && wanks.length() > 0) {

						// Markers are cleared only when a non-empty list arrives, so an empty
						// result keeps the previous markers.
						mGoogleMap.clear();
						for (int indice = 0; indice < wanks.length(); indice++) {
							JSONObject wank = wanks.getJSONObject(indice);

							String picName = wank.getString("overallPhraseImage");
							// The image name must contain a dot; for "abc.png" the drawable looked
							// up is "map_abc".
							int resourceId = getResources().getIdentifier(
									"map_" + picName.substring(0, picName.indexOf('.')), "drawable",
									getActivity().getPackageName());
							MarkerOptions marker = new MarkerOptions();
							marker.position(new LatLng(wank.getDouble("latitud"), wank.getDouble("longitud"))).icon(
									BitmapDescriptorFactory.fromResource(resourceId));

							mGoogleMap.addMarker(marker);
						}

					}
				}
			}
			catch (JSONException e) {
				Log.e(WankersAroundFragment.class.getSimpleName(), "JSONException: " + e);
			}
		}
	}

}
