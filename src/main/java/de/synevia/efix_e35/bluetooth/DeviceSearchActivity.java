/*
 * Lets the user pick a Bluetooth device whose name starts with "e-fix " from two lists, one of
 * bonded devices and one of devices found by a live search, and returns the chosen device to the
 * caller. onCreate binds both lists to adapters, disconnects the MMI and builds the search.
 * onStart and the scan button go through checkBluetoothOn, which must pass before refreshDevices
 * clears both lists and starts a new search. Search callbacks update the scan button text and the
 * found list. A row's Connect button reaches onConnectButtonClicked, which stops the search and
 * sets the result.
 */
package de.synevia.efix_e35.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import de.synevia.bluetoothclassic.BluetoothClassic;
import de.synevia.bluetoothclassic.BluetoothConnection;
import de.synevia.bluetoothclassic.DeviceSearch;
import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.SystemHelpers;
import de.synevia.efix_e35.helpers.DefaultActivity;
import de.synevia.efix_e35.helpers.HintDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class DeviceSearchActivity extends DefaultActivity implements OnBtDeviceButtonClickListener {
	public static final String EXTRA_BT_DEVICE = "btDev";
	/**
	 * Prefix a bonded device's name must start with to be listed; the same string is given to the
	 * search as its filter.
	 */
	private static final String NAME_FILTER = "e-fix ";

	private ListView lvVisibleDevs;
	private ListView lvPairedDevs;
	private Button btnScan;
	private ArrayList<BluetoothDevice> foundDevs;
	private ArrayList<BluetoothDevice> pairedDevs;
	private DeviceSearchArrayAdapter visibleDevsArrayAdapter;
	private DeviceSearchArrayAdapter pairedDevsArrayAdapter;
	private DeviceSearch deviceSearch;
	private BluetoothConnection.BluetoothCallback mBluetoothCallback;
	/**
	 * Names already added to foundDevs, so a device reported again is skipped; two devices with
	 * the same name show only once.
	 */
	private ArrayList<String> deviceNames = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devsearch_layout);
		// find layout views
		lvPairedDevs = findViewById(R.id.listViewPairedDevices);
		lvVisibleDevs = findViewById(R.id.listViewNewDevices);
		btnScan = findViewById(R.id.btnScan);
		foundDevs = new ArrayList<BluetoothDevice>();
		pairedDevs = new ArrayList<BluetoothDevice>();

		// Each adapter wraps its list directly, so the code changes foundDevs or pairedDevs in
		// place and then calls notifyDataSetChanged to redraw.
		if (visibleDevsArrayAdapter == null) {
			visibleDevsArrayAdapter = new DeviceSearchArrayAdapter(this, R.layout.device_list_item, foundDevs);
			lvVisibleDevs.setAdapter(visibleDevsArrayAdapter);
		}
		if (pairedDevsArrayAdapter == null) {
			pairedDevsArrayAdapter = new DeviceSearchArrayAdapter(this, R.layout.device_list_item, pairedDevs);
			lvPairedDevs.setAdapter(pairedDevsArrayAdapter);
		}

		// disconnect MMI
		E3XApplication.getApplication().disconnectMMI();

		// Must run before the click listener or onStart can fire, since both use deviceSearch.
		initDeviceSearch();

		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button toggles: it stops a running search, or otherwise runs the checks and
				// starts a fresh search.
				if (deviceSearch.isRunning())
					deviceSearch.stop();
				else {
					if (!checkBluetoothOn(true))
						return;
					refreshDevices();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request code of the enable-bluetooth request
		if (requestCode == 2) {
			if (!BluetoothClassic.isEnabled())
				finish();
			else{
				refreshDevices();
			}
		}
	}

	private void refreshDevices() {
		// deviceNames is cleared along with foundDevs so that devices seen in an earlier scan can
		// be listed again.
		deviceNames.clear();
		foundDevs.clear();
		refreshBondedDevices();
		pairedDevsArrayAdapter.notifyDataSetChanged();
		visibleDevsArrayAdapter.notifyDataSetChanged();
		deviceSearch.start();
	}

	private void refreshBondedDevices() {
		this.pairedDevs.clear();
		Set<BluetoothDevice> pairedDevices = BluetoothClassic.getBondedDevices();
		Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
		while (iterator.hasNext()) {
			BluetoothDevice dev = iterator.next();
			// getName can return null, so it is checked before startsWith.
			if (dev.getName() != null && dev.getName().startsWith(NAME_FILTER))
				pairedDevs.add(dev);
		}
		pairedDevsArrayAdapter.notifyDataSetChanged();
	}

	private void initDeviceSearch() {
		deviceSearch = new DeviceSearch(this, new DeviceSearch.DeviceSearchCallback() {

			@Override
			public void onDeviceSearchStarted() {
				btnScan.setText("Stop");
			}

			@Override
			public void onDeviceSearchFinished(ArrayList<BluetoothDevice> results) {
				btnScan.setText(R.string.do_scan);
			}

			@Override
			public void onDeviceFound(DeviceSearch search, BluetoothDevice device) {
				// Unnamed devices are dropped and repeated names are ignored; the adapter is still
				// notified on every callback.
				if (device.getName() != null) {
					if (!deviceNames.contains(device.getName())) {
						foundDevs.add(device);
						deviceNames.add(device.getName());
					}
				}
				visibleDevsArrayAdapter.notifyDataSetChanged();
			}
		});
		deviceSearch.setFilter(NAME_FILTER);
	}

	/**
	 * Returns true only when location permission is held, the location check passes and Bluetooth
	 * is on. If the permission is still pending, it returns false and the callback carries on
	 * later: after a grant it checks again with checkPermission false, so it does not ask twice,
	 * then refreshes; after a denial it shows a hint and closes the screen.
	 */
	private boolean checkBluetoothOn(boolean checkPermission) {
		if (checkPermission && !checkPermission(
				Manifest.permission.ACCESS_FINE_LOCATION,
				getString(R.string.explanation_location_perm_bluetooth),
				new DefaultActivity.RequestPermissionCallback() {

					@Override
					public void onRequestPermissionFinished(String permission, boolean permGranted) {
						if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
							if (!permGranted) {
								HintDialog.show(
										DeviceSearchActivity.this,
										getString(R.string.bluetooth_search_needs_location),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												DeviceSearchActivity.this.finish();
											}
										});
							} else {
								if (checkBluetoothOn(false)) {
									refreshDevices();
								}
							}
						}
					}
				}))
			return false;

		if (!SystemHelpers.checkLocationEnabledForBluetooth(this)) {
			return false;
		}
		if (!BluetoothClassic.isEnabled()) {
			// The answer arrives in onActivityResult under request code 2, which refreshes or
			// finishes.
			BluetoothClassic.requestEnable(DeviceSearchActivity.this, 2);
			return false;
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible, so the lists are rebuilt after
		// returning from another screen.
		if (checkBluetoothOn(true)) {
			refreshDevices();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceSearch.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The search is stopped whenever the screen is paused; onStart restarts it.
		deviceSearch.stop();
	}

	@Override
	public void onConnectButtonClicked(BluetoothDevice device) {
		// Stops discovery before returning the device under EXTRA_BT_DEVICE with RESULT_OK.
		deviceSearch.stop();
		Intent data = new Intent();
		data.putExtra(EXTRA_BT_DEVICE, device);
		setResult(RESULT_OK, data);
		finish();
	}
}
