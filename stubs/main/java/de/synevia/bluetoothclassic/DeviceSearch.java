package de.synevia.bluetoothclassic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Replacement of the maker's device search (stubs/): runs the adapter's discovery and reports the
 * devices whose name starts with the filter, fed by the discovery broadcasts.
 */
public class DeviceSearch {

	public interface DeviceSearchCallback {
		void onDeviceSearchStarted();

		void onDeviceFound(DeviceSearch search, BluetoothDevice device);

		void onDeviceSearchFinished(ArrayList<BluetoothDevice> results);
	}

	private final Context mContext;
	private final DeviceSearchCallback mCallback;
	private final ArrayList<BluetoothDevice> mResults = new ArrayList<>();
	private String mFilter = "";
	private boolean mRunning = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && device.getName() != null && device.getName().startsWith(mFilter)) {
					mResults.add(device);
					mCallback.onDeviceFound(DeviceSearch.this, device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				stop();
			}
		}
	};

	public DeviceSearch(Context context, DeviceSearchCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	public void setFilter(String namePrefix) {
		mFilter = namePrefix == null ? "" : namePrefix;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void start() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (mRunning || adapter == null) {
			return;
		}
		mResults.clear();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mReceiver, filter);
		mRunning = true;
		adapter.startDiscovery();
		mCallback.onDeviceSearchStarted();
	}

	public void stop() {
		if (!mRunning) {
			return;
		}
		mRunning = false;
		mContext.unregisterReceiver(mReceiver);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
		mCallback.onDeviceSearchFinished(new ArrayList<>(mResults));
	}
}
