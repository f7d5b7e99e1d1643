package de.synevia.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the MMI device (stubs/, test side): a Robolectric shadow of BluetoothDevice whose
 * RFCOMM sockets are answered by an MMIStandIn on a thread of its own for the whole connection.
 */
@Implements(BluetoothDevice.class)
public class MMIDeviceShadow extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice mRealDevice;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		ShadowBluetoothSocket peer = Shadow.extract(socket);
		Thread device = new Thread(new MMIStandIn(mRealDevice.getAddress(),
				peer.getOutputStreamSink(), peer.getInputStreamFeeder()), "MMIStandIn");
		device.setDaemon(true);
		device.start();
		return socket;
	}
}
