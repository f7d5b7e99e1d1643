package de.synevia.bluetoothclassic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;

/**
 * Replacement of the maker's Bluetooth classic library (stubs/), on Android's Bluetooth API:
 * adapter state, bonded devices and the request to switch Bluetooth on.
 */
public class BluetoothClassic {

	public static boolean isEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static Set<BluetoothDevice> getBondedDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || adapter.getBondedDevices() == null) {
			return Collections.emptySet();
		}
		return adapter.getBondedDevices();
	}

	/** Asks the system to switch Bluetooth on; the answer arrives in onActivityResult. */
	public static void requestEnable(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
	}
}
