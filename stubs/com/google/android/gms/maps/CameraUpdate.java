// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): the camera a move goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

	final CameraPosition mPosition;

	CameraUpdate(CameraPosition position) {
		mPosition = position;
	}
}
