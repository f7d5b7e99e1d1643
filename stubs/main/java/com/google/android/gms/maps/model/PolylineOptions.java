package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps API (stubs/): the real library needs Google Play services, which
 * these machines lack. Only the members TourMapFragment calls.
 */
public final class PolylineOptions {
	private final List<LatLng> mPoints = new ArrayList<>();
	private float mWidth = 10f;
	private int mColor = 0xff000000;

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public float getWidth() {
		return mWidth;
	}

	public int getColor() {
		return mColor;
	}
}
