/*
 * Unit tests of the wire rules: packet framing and escaping, reply lengths per command, fields
 * read from a system info reply, bitmap encoding, hex and MAC formatting, and one run against
 * MMIStandIn in which a reply of the wrong length is dropped. Only the last test uses the
 * connection that MMITestSupport sets up; the others build packets and bitmaps directly.
 */
package de.synevia.efix_e35;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.synevia.efix_e35.helpers.DataHelpers;
import de.synevia.efix_e35.mmi.BitmapFunctions;
import de.synevia.efix_e35.mmi.E3XDatagramPacket;
import de.synevia.efix_e35.mmi.E3XMMIData;
import de.synevia.efix_e35.mmi.E3XStateMachine;
import de.synevia.standin.MMIStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest extends MMITestSupport {

	/**
	 * CR LF closes each packet, and DLE is the escape byte.
	 */
	private static final byte CR = 0x0D, LF = 0x0A, DLE = 0x10;

	@Test
	public void framingEscapesDleAndLfAndRoundTrips() {
		// LF and DLE in the payload each get a DLE put in front, and CR LF is appended, so the 4
		// input bytes become 8.
		E3XDatagramPacket p = new E3XDatagramPacket(new byte[]{0x21, LF, DLE, 0x05});
		p.prepareForSending();
		assertArrayEquals(new byte[]{0x21, DLE, LF, DLE, DLE, 0x05, CR, LF}, p.getData());
		assertTrue(p.isComplete());
		E3XDatagramPacket received = new E3XDatagramPacket(p.getData());
		// removeDelimiters drops the escape DLEs but keeps the closing CR LF, so the result is the
		// payload plus two bytes.
		received.removeDelimiters();
		assertArrayEquals(new byte[]{0x21, LF, DLE, 0x05, CR, LF}, received.getData());
	}

	@Test
	public void replyLengthsAreValidatedPerCommand() {
		// For 0x30, six bytes after the command and the 6 make a valid reply and five do not; 0x38
		// is valid with three, and 0x21 with none is refused, so the expected length depends on
		// the command byte.
		assertTrue(new E3XDatagramPacket(new byte[]{0x30, 6, 0, 1, 2, 3, 4, 5, CR, LF}).validatePacketLength());
		assertFalse(new E3XDatagramPacket(new byte[]{0x30, 6, 0, 1, 2, 3, 4, CR, LF}).validatePacketLength());
		assertTrue(new E3XDatagramPacket(new byte[]{0x38, 6, 1, 0, 6, CR, LF}).validatePacketLength());
		assertFalse(new E3XDatagramPacket(new byte[]{0x21, 6, CR, LF}).validatePacketLength());
	}

	@Test
	public void sysInfoFieldsReadSignedTripAndTheTwoDb7Flags() {
		// Trip bytes 0xFF 0xFF read as -1, a signed 16-bit value, and 0x01 0x2C read as 256 + 44 =
		// 300; the byte 0x10 sets the error flag and clears speed, 0x21 does the reverse.
		E3XDatagramPacket info = new E3XDatagramPacket(new byte[]{0x33, 6, (byte) 0xFF, (byte) 0xFF, 4, 20, 80, 0x10, 6, CR, LF});
		assertEquals(-1, info.getTripKM());
		assertTrue(info.getNewErrorFlag());
		assertFalse(info.getSpeedEnabledState());
		info = new E3XDatagramPacket(new byte[]{0x33, 6, 0x01, 0x2C, 4, 20, 80, 0x21, 6, CR, LF});
		assertEquals(300, info.getTripKM());
		assertFalse(info.getNewErrorFlag());
		assertTrue(info.getSpeedEnabledState());
	}

	@Test
	public void bitmapConvertMapsColoursReordersAndRunLengthEncodes() {
		// Each output byte holds a colour code in its low two bits and the run length above them:
		// 2 | 1 << 2 is 6 and 0 | 2 << 2 is 8.
		Bitmap bitmap = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.WHITE);
		bitmap.setPixel(1, 0, Color.rgb(0, 197, 255));
		bitmap.setPixel(2, 0, Color.BLACK);
		// codes white 0, blue 0, black 2; reversed: 2, 0, 0; runs: 2 x1, 0 x2
		assertArrayEquals(new byte[]{2 | (1 << 2), 0 | (2 << 2)}, BitmapFunctions.convert(bitmap));
	}

	@Test
	public void hexAndMacConversions() {
		// byteArrayToHexString ends each byte with a space, and byteArrayToWordHexString joins
		// big-endian byte pairs into words, e.g. 0x12, 0x34 into 0x1234.
		assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, DataHelpers.hexStringToByteArray("0aff"));
		assertEquals("0x0a 0xff ", DataHelpers.byteArrayToHexString(new byte[]{0x0a, (byte) 0xff}));
		assertEquals("0a:ff:10", DataHelpers.byteArrayToMacString(new byte[]{0x0a, (byte) 0xff, 0x10}));
		assertEquals(" 0x1234,  0x5678", DataHelpers.byteArrayToWordHexString(new byte[]{0x12, 0x34, 0x56, 0x78}));
		assertEquals(" 0x1234,  0xabcd", DataHelpers.charArrayToHexString(new char[]{0x1234, 0xabcd}));
	}

	@Test
	public void aReplyOfTheWrongLengthDropsBackToDriveAndIdle() {
		// MMIStandIn answers command 0x30 with a wrong length, yet connect() still has to finish.
		MMIStandIn.badLengthCommand = 0x30;
		connect();
		// the MAC reply was dropped, the rest of the handshake went on from IDLE
		assertEquals("", E3XMMIData.getInstance().getMac());
		// The SOC still arrives and the mode is DRIVE, so the dropped reply did not stop the
		// handshake.
		assertEquals(MMIStandIn.soc, E3XMMIData.getInstance().getSoc());
		assertEquals(E3XStateMachine.E3XOperationMode.DRIVE, E3XStateMachine.getOperationMode());
	}
}
