/*
 * Only records calls: added polylines and markers land in lists exposed by getPolylines and
 * getMarkers, which the real GoogleMap lacks; adds return nothing rather than a Polyline or
 * Marker, and camera updates and listeners are stored but never acted on.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps API (stubs/): the real library needs Google Play services, which
 * these machines lack. Only the members TourMapFragment calls.
 */
public final class GoogleMap {

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView mView;
	private final List<PolylineOptions> mPolylines = new ArrayList<>();
	private final List<MarkerOptions> mMarkers = new ArrayList<>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraUpdate mCamera;
	private boolean mMyLocationEnabled;
	private OnMyLocationButtonClickListener mMyLocationButtonClickListener;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMapClickListener mMapClickListener;

	GoogleMap(MapView view) {
		mView = view;
	}

	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
		mView.invalidate();
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
		mView.invalidate();
	}

	public void clear() {
		mPolylines.clear();
		mMarkers.clear();
		mView.invalidate();
	}

	public List<PolylineOptions> getPolylines() {
		return mPolylines;
	}

	public List<MarkerOptions> getMarkers() {
		return mMarkers;
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = update;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		mMyLocationButtonClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}
}
