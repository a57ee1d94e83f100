// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): this map has no gestures, so
// the setting changes nothing.
package com.google.android.gms.maps;

public class UiSettings {

	public void setRotateGesturesEnabled(boolean enabled) {
	}
}
