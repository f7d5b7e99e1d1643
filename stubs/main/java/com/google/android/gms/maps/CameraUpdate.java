package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps API (stubs/): the real library needs Google Play services, which
 * these machines lack. Only the members TourMapFragment calls.
 */
public final class CameraUpdate {
	final LatLngBounds bounds;
	final CameraPosition position;

	CameraUpdate(LatLngBounds bounds, CameraPosition position) {
		this.bounds = bounds;
		this.position = position;
	}
}
