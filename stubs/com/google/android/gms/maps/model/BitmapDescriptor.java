// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): a marker icon, kept
// as its drawable resource id.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	public int getResourceId() {
		return mResourceId;
	}
}
