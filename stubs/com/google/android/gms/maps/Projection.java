// Stand-in for Google Maps' Projection (com.google.android.gms.maps): turns points of the map's view
// into positions around the camera, 360 / (256 * 2^zoom) degrees per pixel.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {

	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
	}

	public LatLng fromScreenLocation(Point point) {
		double degreesPerPixel = 360 / (256 * Math.pow(2, mCamera.zoom));
		return new LatLng(mCamera.target.latitude - (point.y - mHeight / 2.0) * degreesPerPixel,
				mCamera.target.longitude + (point.x - mWidth / 2.0) * degreesPerPixel);
	}
}
