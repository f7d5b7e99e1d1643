package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps API (stubs/): the real library needs Google Play services, which
 * these machines lack. Only the members TourMapFragment calls.
 */
public final class MapsInitializer {
	public static int initialize(Context context) {
		return 0;
	}
}
