package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps API (stubs/): the real library needs Google Play services, which
 * these machines lack. Only the members TourMapFragment calls.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
