// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps): a fragment whose view
// is the map's FrameLayout.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		mMap = new GoogleMap(view);
		return view;
	}

	/**
	 * The map, or null before the view is created.
	 */
	public GoogleMap getMap() {
		return mMap;
	}
}
