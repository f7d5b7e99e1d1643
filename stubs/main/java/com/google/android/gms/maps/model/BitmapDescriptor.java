package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps API (stubs/): the real library needs Google Play services, which
 * these machines lack. Only the members TourMapFragment calls.
 */
public final class BitmapDescriptor {
	/** the marker's hue in degrees */
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
