package de.synevia.efix_e35;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.synevia.efix_e35.helpers.HintDialog;

/**
 * Location and system state helpers.
 */
public class SystemHelpers {

	private static long mTimeStampLastLocUpdate = 0;

	/**
	 * No screen of this program starts a navigation.
	 */
	public static boolean isNavigationInProgress() {
		return false;
	}

	/**
	 * The device search needs location switched on: false, with a hint, while it is off.
	 */
	public static boolean checkLocationEnabledForBluetooth(Activity activity) {
		if (getLocationProviderEnabledState(activity) == 0) {
			HintDialog.show(activity, activity.getString(R.string.bluetooth_search_needs_location), null);
			return false;
		}
		return true;
	}

	/**
	 * 0 off, 1 GPS only, 2 battery saving (network only, no GPS), 3 high accuracy.
	 */
	public static int getLocationProviderEnabledState(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps) {
			return network ? 3 : 1;
		}
		return network ? 2 : 0;
	}

	/**
	 * The newest fix of the GPS or network provider, null when there is none or no permission.
	 */
	public static Location getLastKnownLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (gps == null || (network != null && network.getTime() > gps.getTime())) {
				return network;
			}
			return gps;
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean hasGpsModule(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	public static long getTimeStampLastLocUpdate() {
		return mTimeStampLastLocUpdate;
	}

	public static void setTimeStampLastLocUpdate(long timeStamp) {
		mTimeStampLastLocUpdate = timeStamp;
	}
}
