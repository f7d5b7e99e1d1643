/*
 * Shows each device in a caller-owned list as a row with its name, its address and a Connect
 * button. A click on the button passes that row's device to the context, provided the context
 * implements OnBtDeviceButtonClickListener.
 */
package de.synevia.efix_e35.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import de.synevia.efix_e35.R;

import java.util.ArrayList;

public class DeviceSearchArrayAdapter extends ArrayAdapter<BluetoothDevice> {
	private final Context context;
	private final ArrayList<BluetoothDevice> devices;
	private OnBtDeviceButtonClickListener onButtonClickListener;

	public DeviceSearchArrayAdapter(Context context, int resource, ArrayList<BluetoothDevice> devices) {
		super(context, resource, devices);
		this.context = context;
		// If the context does not implement the listener, Connect clicks do nothing.
		if (context instanceof OnBtDeviceButtonClickListener)
			onButtonClickListener = (OnBtDeviceButtonClickListener) context;
		this.devices = devices;
	}

	/**
	 * Matches on address, not object identity; it checks every entry even after a match, and
	 * returns false for an empty list.
	 */
	public boolean containsDevice(BluetoothDevice dev) {
		boolean result = false;
		for (BluetoothDevice bluetoothDevice : devices) {
			if (bluetoothDevice.getAddress().equals(dev.getAddress()))
				result = true;
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// if the view is null, we have to inflate it
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Recycled rows are reused; a row is inflated only when none is passed in.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_list_item, parent, false);
		}
		TextView tvDeviceName = (TextView) convertView.findViewById(R.id.tvDeviceName);
		TextView tvDeviceMAC = (TextView) convertView.findViewById(R.id.tvDeviceMAC);
		Button btnConnect = (Button) convertView.findViewById(R.id.btnConnect);
		// The tag holds this position's device, so on a recycled row the click reports the device
		// now shown there, not the one the row was first built for.
		btnConnect.setTag(devices.get(position));
		btnConnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				if (onButtonClickListener != null)
					onButtonClickListener.onConnectButtonClicked((BluetoothDevice) clickedView.getTag());
			}
		});
		// now we can fill the layout with the right values
		tvDeviceName.setText(devices.get(position).getName());
		tvDeviceMAC.setText(devices.get(position).getAddress());

		return convertView;
	}
}
