package de.synevia.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the MMI device (stubs/, test side; a device is not rebuilt here): a plain peer that
 * answers the E3X protocol on one Bluetooth socket. Frames end in CR LF, DLE escapes DLE and LF; a
 * reply is the command byte, a response code and the fields. It holds no licence: the licence
 * request and every key are refused. Its state starts from plain defaults that whoever starts it
 * can change.
 */
public class MMIStandIn implements Runnable {

	private static final int ACK = 0x06, NACK = 0x15, DLE = 0x10, CR = 0x0D, LF = 0x0A;
	/** Response code to a raw image whose announced length is complete. */
	private static final int IMAGE_COMPLETE = 23;

	// state, changeable by whoever starts the stand-in
	public static volatile int soc, remainingRange, trip, currentSpeed, capacity, driveMode, language, speedPreselection;
	public static volatile boolean newError, speedEnabled, remoteEnabled, refuseSpeed;
	/** The code the remote enable command is answered with (6 accepts it). */
	public static volatile int remoteEnableCode;
	/** Replies to this command carry one byte too many (-1: none). */
	public static volatile int badLengthCommand;
	public static volatile int[] mmiVersion, componentsVersion;
	/** Every packet received, unescaped and without CR LF, raw image data included. */
	public static final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

	static {
		reset();
	}

	public static void reset() {
		soc = 80;
		remainingRange = 250;
		trip = 12;
		currentSpeed = 0;
		capacity = 6;
		driveMode = 1;
		language = 0;
		speedPreselection = 6;
		newError = false;
		speedEnabled = false;
		remoteEnabled = false;
		refuseSpeed = false;
		remoteEnableCode = ACK;
		badLengthCommand = -1;
		mmiVersion = new int[]{2, 5, 1};
		componentsVersion = new int[]{1, 10, 1, 11, 3, 20};
		received.clear();
	}

	/** The commands received so far, in order. */
	public static List<Integer> receivedCommands() {
		List<Integer> commands = new ArrayList<>();
		synchronized (received) {
			for (byte[] packet : received) {
				if (packet.length > 0) commands.add(packet[0] & 0xFF);
			}
		}
		return commands;
	}

	private final byte[] mMac;
	private final InputStream mFromApp;
	private final OutputStream mToApp;
	private int mPendingImageCmd = -1;
	private int mPendingImageLength;

	public MMIStandIn(String address, InputStream fromApp, OutputStream toApp) {
		String[] parts = address.split(":");
		mMac = new byte[6];
		for (int i = 0; i < 6; i++) mMac[i] = (byte) Integer.parseInt(parts[i], 16);
		mFromApp = fromApp;
		mToApp = toApp;
	}

	@Override
	public void run() {
		try {
			// the Hello that the MMI sends on connect
			reply(0x21);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			boolean escaped = false;
			for (int b; (b = mFromApp.read()) >= 0; ) {
				if (escaped) {
					frame.write(b);
					escaped = false;
				} else if (b == DLE) {
					escaped = true;
				} else if (b == LF) {
					byte[] packet = frame.toByteArray();
					frame.reset();
					if (packet.length > 0 && packet[packet.length - 1] == CR) {
						packet = java.util.Arrays.copyOf(packet, packet.length - 1);
					}
					received.add(packet);
					answer(packet);
				} else {
					frame.write(b);
				}
			}
		} catch (IOException e) {
			// the app closed the link
		}
	}

	private void answer(byte[] p) throws IOException {
		if (mPendingImageCmd >= 0) {
			// the raw data of the announced image
			int cmd = mPendingImageCmd;
			mPendingImageCmd = -1;
			reply(cmd, p.length == mPendingImageLength ? IMAGE_COMPLETE : NACK);
			return;
		}
		int cmd = p.length > 0 ? p[0] & 0xFF : -1;
		switch (cmd) {
			case 0x30:
				reply(cmd, ACK, mMac[0], mMac[1], mMac[2], mMac[3], mMac[4], mMac[5]);
				break;
			case 0x31:
				reply(cmd, ACK, mmiVersion[0], mmiVersion[1], mmiVersion[2]);
				break;
			case 0x32:
				int[] v = componentsVersion;
				reply(cmd, ACK, v[0], v[1], v[2], v[3], v[4], v[5]);
				break;
			case 0x38:
				reply(cmd, ACK, driveMode, language, speedPreselection);
				break;
			case 0x33:
				int flags = (newError ? 0x10 : 0) | (speedEnabled ? 0x01 : 0);
				reply(cmd, ACK, trip >> 8, trip, currentSpeed, remainingRange, soc, flags, capacity);
				break;
			case 0x36:
				Calendar now = Calendar.getInstance();
				reply(cmd, ACK, now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
						now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
				break;
			case 0x22: // licence request
			case 0x23: // licence key
				reply(cmd, NACK);
				break;
			case 0x2c:
				if (refuseSpeed) {
					reply(cmd, NACK);
				} else {
					speedEnabled = true;
					reply(cmd, ACK);
				}
				break;
			case 0x2d:
				speedEnabled = false;
				reply(cmd, ACK);
				break;
			case 0x40:
				remoteEnabled = remoteEnableCode == ACK;
				reply(cmd, remoteEnableCode);
				break;
			case 0x41:
				remoteEnabled = false;
				reply(cmd, ACK);
				break;
			case 0x2e: // sms / WhatsApp image metadata
			case 0x2f: // call image metadata
			case 0x80: // navigation arrow
			case 0x81: // next street
			case 0x82: // current street
				mPendingImageCmd = cmd;
				mPendingImageLength = ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
				reply(cmd, ACK);
				break;
			case 0x20: // disconnect announcement
			case 0x21: // keep-alive Hello
			case 0x24: case 0x25: case 0x26: case 0x27: // call icon and fullscreen
			case 0x28: case 0x29: case 0x2a: case 0x2b: // sms icon and fullscreen
			case 0x34: case 0x35: case 0x37: case 0x39: // resets and sets
			case 0x3a: // auto-off
			case 0x42: // remote drive command
			case 0x83: case 0x84: case 0x85: case 0x86: case 0x87: // navigation values, start, stop
				reply(cmd, ACK);
				break;
			default:
				reply(0x11, 0x01);
				break;
		}
	}

	private void reply(int... bytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bytes[0] == badLengthCommand && bytes.length > 2) {
			bytes = java.util.Arrays.copyOf(bytes, bytes.length + 1);
		}
		for (int b : bytes) {
			if ((b & 0xFF) == DLE || (b & 0xFF) == LF) out.write(DLE);
			out.write(b);
		}
		out.write(CR);
		out.write(LF);
		mToApp.write(out.toByteArray());
		mToApp.flush();
	}
}
