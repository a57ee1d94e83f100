// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): keeps the camera and shows the
// markers as image children of the map's view; draws no tiles.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnCameraChangeListener {

		void onCameraChange(CameraPosition position);
	}

	private final FrameLayout mView;
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener mListener;
	private boolean mPending;

	/**
	 * Tells the listener the current camera.
	 */
	private final Runnable mNotify = new Runnable() {

		@Override
		public void run() {
			if (mListener != null) mListener.onCameraChange(mCamera);
		}
	};

	GoogleMap(FrameLayout view) {
		mView = view;
		// A listener set before the first layout hears the camera after it.
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				if (mPending) {
					mPending = false;
					v.post(mNotify);
				}
			}
		});
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.mPosition;
		mNotify.run();
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mListener = listener;
		mPending = false;
		if (listener == null) return;
		if (mView.isLaidOut()) mView.post(mNotify);
		else mPending = true;
	}

	public Projection getProjection() {
		return new Projection(mCamera, mView.getWidth(), mView.getHeight());
	}

	public void clear() {
		mView.removeAllViews();
	}

	/**
	 * Adds the marker as an image child of the map's view, tagged with the returned Marker.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		ImageView image = new ImageView(mView.getContext());
		image.setImageResource(options.getIcon().getResourceId());
		image.setTag(marker);
		mView.addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return marker;
	}
}
