package de.synevia.bluetoothclassic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Replacement of the maker's SPP link (stubs/), on Android's Bluetooth API: connects a device's
 * RFCOMM socket off the main thread, reads with timeouts, writes, closes, and reports through
 * BluetoothCallback.
 */
public class BluetoothConnection {

	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public interface BluetoothCallback {
		void onConnected(BluetoothDevice device);

		void onConnectFailed(BluetoothDevice device);

		/** The link broke without close() being called. */
		void onConnectionLost();

		void onConnectionClosed();
	}

	private BluetoothCallback mCallback;
	private BluetoothSocket mSocket;
	private InputStream mIn;
	private OutputStream mOut;
	private volatile boolean mConnected = false;

	public void setCallback(BluetoothCallback callback) {
		mCallback = callback;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void connect(final BluetoothDevice device) {
		close();
		new Thread(() -> {
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter != null) {
					adapter.cancelDiscovery();
				}
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
				mIn = socket.getInputStream();
				mOut = socket.getOutputStream();
				mSocket = socket;
				mConnected = true;
			} catch (IOException e) {
				if (mCallback != null) mCallback.onConnectFailed(device);
				return;
			}
			if (mCallback != null) mCallback.onConnected(device);
		}, "BluetoothConnect").start();
	}

	public void writeByteArray(byte[] data) throws IOException {
		if (!mConnected) {
			throw new IOException("not connected");
		}
		try {
			mOut.write(data);
			mOut.flush();
		} catch (IOException e) {
			lost();
			throw e;
		}
	}

	/** Bytes read, 0 when nothing came within timeoutMs, negative once the link is gone. */
	public int readByteArray(byte[] buffer, int timeoutMs) {
		try {
			if (!waitForData(timeoutMs)) {
				return mConnected ? 0 : -1;
			}
			return mIn.read(buffer, 0, Math.min(buffer.length, mIn.available()));
		} catch (IOException e) {
			lost();
			return -1;
		}
	}

	/** The next byte (0..255), negative on timeout or when the link is gone. */
	public int readSingleByte(int timeoutMs) {
		try {
			return waitForData(timeoutMs) ? mIn.read() : -1;
		} catch (IOException e) {
			lost();
			return -1;
		}
	}

	private boolean waitForData(int timeoutMs) throws IOException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (mConnected) {
			if (mIn.available() > 0) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	private void lost() {
		if (shutDown() && mCallback != null) {
			mCallback.onConnectionLost();
		}
	}

	public void close() {
		if (shutDown() && mCallback != null) {
			mCallback.onConnectionClosed();
		}
	}

	/** Closes the socket; true if the link was up until now. */
	private synchronized boolean shutDown() {
		boolean wasConnected = mConnected;
		mConnected = false;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
			mSocket = null;
		}
		return wasConnected;
	}
}
