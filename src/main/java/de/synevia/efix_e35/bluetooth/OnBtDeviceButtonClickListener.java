/*
 * Callback through which a list row reports a Connect button press.
 */
package de.synevia.efix_e35.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnBtDeviceButtonClickListener {
	public void onConnectButtonClicked(BluetoothDevice device);
}
