// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a marker added to the map.
package com.google.android.gms.maps.model;

public class Marker {

	private final LatLng mPosition;

	public Marker(LatLng position) {
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
