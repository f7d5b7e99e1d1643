/*
 * Holds one E3X packet as a byte array whose first byte is the command, and converts it between
 * its payload form and its framed wire form. Outgoing packets are filled with setCmd and setByte;
 * prepareForSending then escapes DLE and LF bytes and appends CR LF, and removeDelimiters reverses
 * the escaping. The typed getters decode reply fields only when the command byte matches the
 * expected request. Otherwise they return E3XMMIData.INVALID, false, EN, NOT_DEF or the current
 * time. The accessors and framing methods are synchronized, and the decoders read through the
 * synchronized getCmd and getByte.
 */
package de.synevia.efix_e35.mmi;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.helpers.DataHelpers;
import de.synevia.log.AL;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class E3XDatagramPacket {

	/**
	 * Replaced rather than edited in place by setData, by growth in setByte and by both framing
	 * methods.
	 */
	private byte[] mData;
	private boolean rawData;
	/**
	 * Set by prepareForSending, and no method resets it; once it is true, getPayloadSize returns
	 * -1.
	 */
	private boolean isPreparedForSending = false;

	private static final int BITMASK_F0 = 0xF0;
	private static final int BITMASK_0F = 0x0F;
	private static final int BITMASK_FF = 0xFF;
	private static final int BITMASK_FF00 = 0xFF00;

	/**
	 * Starts with a single zero byte, which is room for the command only.
	 */
	public E3XDatagramPacket() {
		mData = new byte[1];
		rawData = false;
		isPreparedForSending = false;
	}

	/**
	 * Raw packets get exactly p_Size bytes. Otherwise one extra byte is reserved for the command,
	 * so p_Size counts data bytes only, and both flags keep their false defaults.
	 */
	public E3XDatagramPacket(int p_Size, boolean rawData) {
		if (rawData) {
			mData = new byte[p_Size];
			this.rawData = rawData;
			isPreparedForSending = false;
		} else {
			this.mData = new byte[p_Size + 1];
		}
	}

	/**
	 * Adopts the given array itself, so later changes made through either reference are seen by
	 * both.
	 */
	public E3XDatagramPacket(byte[] p_Data) {
		this.mData = p_Data;
	}

	public synchronized void setCmd(byte cmd) {
		mData[E3XCommunicationProtocol.IX_CMD] = cmd;
	}

	/**
	 * Reads data byte 1; a packet of one byte or less has none, and NACK is reported in its place.
	 */
	public synchronized byte getResponseCode() {
		if (this.mData.length > E3XCommunicationProtocol.IX_RESPONSE_CODE) {
			return this.mData[E3XCommunicationProtocol.IX_RESPONSE_CODE];
		} else {
			return E3XCommunicationProtocol.NACK;
		}
	}

	/**
	 * Grows the array to ix + 1 when needed, padding with zeros: on a 3-byte packet, setByte(b, 5)
	 * leaves 6 bytes with indexes 3 and 4 zero. A negative ix throws.
	 */
	public synchronized void setByte(byte b, int ix) {
		if (ix >= mData.length) {
			// if ix is larger than the size of the mData-byte[], increase the
			// number of elements in mData to ix
			this.mData = Arrays.copyOf(mData, ix + 1);
		}
		mData[ix] = b;
	}

	/**
	 * The result is still a signed byte, so callers mask it with 0xFF to read 0 to 255; an index
	 * past the end throws.
	 */
	public synchronized byte getByte(int ix) {
		return (byte) (mData[ix] & BITMASK_FF);
	}

	public synchronized byte getCmd() {
		return mData[E3XCommunicationProtocol.IX_CMD];
	}

	public synchronized void setData(byte[] p_data) {
		this.mData = p_data;
	}

	public synchronized byte[] getData() {
		return mData;
	}

	public synchronized boolean isRawData() {
		return rawData;
	}

	public synchronized void setRawDataFlag(boolean flag) {
		this.rawData = flag;
	}

	/**
	 * Returns the array length, or -1 once prepareForSending has run, which makes
	 * validatePacketLength fail for framed packets.
	 */
	public synchronized int getPayloadSize() {
		if (isPreparedForSending) {
			return -1;
		}
		return mData.length;
	}

	/**
	 * A complete packet ends with CR LF.
	 */
	public boolean isComplete() {
		// Needs room for the two terminator bytes; unlike the accessors, this method is not
		// synchronized.
		if (mData.length < 2) {
			return false;
		}
		if ((mData[mData.length - 2] != E3XCommunicationProtocol.CR)
				|| (mData[mData.length - 1] != E3XCommunicationProtocol.LF)) {
			return false; // packet not ended with <CR LF>
		}
		return true;
	}

	/**
	 * Must run only once per packet, because a second call would escape the inserted DLE bytes
	 * again and append another CR LF. Example: 0x21 0x10 0x0A becomes 0x21 0x10 0x10 0x10 0x0A
	 * 0x0D 0x0A.
	 */
	public synchronized void prepareForSending() {
		List<Byte> tempList = new ArrayList<Byte>();
		for (int i = 0; i < mData.length; i++) {
			if ((mData[i] == E3XCommunicationProtocol.DLE)
					|| (mData[i] == E3XCommunicationProtocol.LF)) {
				tempList.add(E3XCommunicationProtocol.DLE);// add a DLE if DLE or LF occur
			}
			tempList.add(mData[i]);// add the ordinary byte
		}
		tempList.add(E3XCommunicationProtocol.CR);// add a CR byte at the end of the packet
		tempList.add(E3XCommunicationProtocol.LF);// add a LF byte at the end of the packet
		byte[] tempArray = new byte[tempList.size()];
		int i = 0;
		Iterator<Byte> it = tempList.iterator();// use an Iterator to fill up tempArray
		while (it.hasNext()) {
			tempArray[i] = it.next();
			i++;
		}
		isPreparedForSending = true;
		mData = tempArray;
	}

	/**
	 * A DLE followed by DLE or LF yields that second byte, and a DLE followed by anything else, or
	 * at the end, is dropped. The CR LF terminator stays as ordinary bytes, and
	 * isPreparedForSending is not cleared.
	 */
	public synchronized void removeDelimiters() {
		List<Byte> tempList = new ArrayList<Byte>();
		for (int i = 0; i < mData.length; i++) {
			if (mData[i] == E3XCommunicationProtocol.DLE) { // remove the DLE
				if ((i + 1 < mData.length)
						&& ((mData[i + 1] == E3XCommunicationProtocol.DLE)
						|| (mData[i + 1] == E3XCommunicationProtocol.LF))) {
					tempList.add(mData[i + 1]); // add the DLE or LF
					// Skips the escaped byte so it is not read as the start of another escape.
					i++; // "skip" the next byte
				}
			} else {// ordinary byte -> add to tempList
				tempList.add(mData[i]);
			}
		}
		byte[] tempArray = new byte[tempList.size()];
		int i = 0;
		Iterator<Byte> it = tempList.iterator();
		while (it.hasNext()) {
			tempArray[i] = it.next();
			i++;
		}
		mData = tempArray;
	}

	public String getMacAdress() {
		String str = "";
		try {
			if (getCmd() == E3XCommunicationProtocol.CMD_GET_MAC) {
				// Takes the six bytes at indexes 2 to 7, and Arrays.copyOfRange pads with zeros if
				// the packet is shorter. Any exception leaves the empty string.
				byte[] mac = Arrays.copyOfRange(mData, E3XCommunicationProtocol.IX_DB2, E3XCommunicationProtocol.IX_DB8);
				str = DataHelpers.byteArrayToMacString(mac);
			}
		} catch (Exception e) {
			//do nothing
		}
		return str;
	}

	public int getMmiHWVersion() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_MMI_VERSION) {
			return getByte(E3XCommunicationProtocol.IX_DB2) & BITMASK_FF;
		}
		// INVALID marks a packet whose command does not match this field.
		return E3XMMIData.INVALID;
	}

	public int getMmiSWVersion() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_MMI_VERSION) {
			return getByte(E3XCommunicationProtocol.IX_DB3) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getMmiSWRevision() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_MMI_VERSION) {
			return getByte(E3XCommunicationProtocol.IX_DB4) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getLeftWheelHWVersion() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_COMPONENTS_VERSION) {
			return getByte(E3XCommunicationProtocol.IX_DB2) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getLeftWheelSWVersion() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_COMPONENTS_VERSION) {
			return getByte(E3XCommunicationProtocol.IX_DB3) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getRightWheelHWVersion() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_COMPONENTS_VERSION) {
			return getByte(E3XCommunicationProtocol.IX_DB4) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getRightWheelSWVersion() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_COMPONENTS_VERSION) {
			return getByte(E3XCommunicationProtocol.IX_DB5) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getBattHWVersion() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_COMPONENTS_VERSION) {
			return getByte(E3XCommunicationProtocol.IX_DB6) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getBattSWVersion() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_COMPONENTS_VERSION) {
			return getByte(E3XCommunicationProtocol.IX_DB7) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getTripKM() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_INFO) {
			// Combines DB2 as the high byte and DB3 as the low byte into a signed 16-bit value:
			// 0x01 0x2C gives 300, but 0xFF 0xFF gives -1, so readings above 32767 turn negative.
			short h = (short) (getByte(E3XCommunicationProtocol.IX_DB2) << 8);
			short l = (short) (getByte(E3XCommunicationProtocol.IX_DB3) & BITMASK_FF);
			short ret = (short) (h | l);
			return ret;
		}
		return E3XMMIData.INVALID;
	}

	public int getCurrentSpeed() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_INFO) {
			return getByte(E3XCommunicationProtocol.IX_DB4) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getRemainingRange() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_INFO) {
			return getByte(E3XCommunicationProtocol.IX_DB5) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

	public int getCurrentSOC() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_INFO) {
			return getByte(E3XCommunicationProtocol.IX_DB6) & BITMASK_FF;
		}
		return E3XMMIData.INVALID;
	}

  public int getBatteryCapacity() {
  	if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_INFO) {
  		return getByte(E3XCommunicationProtocol.IX_DB8) & BITMASK_FF;
  	}
  	return E3XMMIData.INVALID;
  }

  public boolean getNewErrorFlag() {
    if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_INFO) {
      // DB7 packs two flags, the new-error flag in the high nibble and the speed flag in the low
      // nibble, and each is true only when it equals exactly 1. For 0x21, this flag is false and
      // getSpeedEnabledState is true.
      int val = (getByte(E3XCommunicationProtocol.IX_DB7) & BITMASK_F0) >> 4;
      return val == 1;
    }
    return false;
  }

  public boolean getSpeedEnabledState() {
    if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_INFO) {
      int val = (getByte(E3XCommunicationProtocol.IX_DB7) & BITMASK_0F);
      return val == 1;
    }
    return false;
  }

  public Date getMmiDate() {
		if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_DATE) {
			// Each field is a decimal number held in one byte and printed with two digits; the
			// year byte gets the prefix 20, so byte values 0 to 99 map to years 2000 to 2099.
			String year = "20" + String.format("%02d", getByte(E3XCommunicationProtocol.IX_DB2));
			String month = "" + String.format("%02d", getByte(E3XCommunicationProtocol.IX_DB3));
			String day = "" + String.format("%02d", getByte(E3XCommunicationProtocol.IX_DB4));
			String hour = "" + String.format("%02d", getByte(E3XCommunicationProtocol.IX_DB5));
			String minute = "" + String.format("%02d", getByte(E3XCommunicationProtocol.IX_DB6));

			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
			// On a parse failure the current time is returned instead, just as it is for a packet
			// with another command.
			Date date = new Date();
			try {
				date = formatter.parse(year + month + day + hour + minute);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return date;
		}
		return new Date();
	}

  public E3XMMIData.DriveMode getCurrentDriveMode() {
  	if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_SETTINGS) {
  		// DB2 is the drive mode ordinal, and a value outside the enum falls back to NOT_DEF.
  		if ((getByte(E3XCommunicationProtocol.IX_DB2) & BITMASK_FF) < E3XMMIData.DriveMode.values().length) {
  			return E3XMMIData.DriveMode.values()[getByte(E3XCommunicationProtocol.IX_DB2) & BITMASK_FF];
  		} else {
  			return E3XMMIData.DriveMode.NOT_DEF;
  		}
  	}
  	return E3XMMIData.DriveMode.NOT_DEF;
  }

  public E3XMMIData.Language getCurrentLanguage() {
  	if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_SETTINGS) {
  		// DB3 is the language ordinal; out-of-range values and other commands give EN.
  		if ((getByte(E3XCommunicationProtocol.IX_DB3) & BITMASK_FF) < E3XMMIData.Language.values().length) {
  			return E3XMMIData.Language.values()[getByte(E3XCommunicationProtocol.IX_DB3) & BITMASK_FF];
  		} else {
  			return E3XMMIData.Language.EN;
  		}
  	}
  	return E3XMMIData.Language.EN;
  }

  public int getSpeedPreselection() {
  	if (getCmd() == E3XCommunicationProtocol.CMD_GET_SYS_SETTINGS) {
  		return getByte(E3XCommunicationProtocol.IX_DB4) & BITMASK_FF;
  	}
  	return E3XMMIData.INVALID;
  }

	/**
	 * Accepts only the six GET replies with fixed lengths. Any other command, and any packet
	 * already prepared for sending, yields false and is logged with its command byte.
	 */
	public boolean validatePacketLength() {
		boolean result = true;
		switch (getCmd()) {
			case E3XCommunicationProtocol.CMD_GET_MMI_VERSION:
				if (getPayloadSize() != E3XCommunicationProtocol.LENGTH_GET_MMI_VERSION) {
					result = false;
				}
				break;
			case E3XCommunicationProtocol.CMD_GET_MAC:
				if (getPayloadSize() != E3XCommunicationProtocol.LENGTH_GET_MAC) {
					result = false;
				}
				break;
			case E3XCommunicationProtocol.CMD_GET_COMPONENTS_VERSION:
				if (getPayloadSize() != E3XCommunicationProtocol.LENGTH_GET_COMPONENTS_VERSION) {
					result = false;
				}
				break;
			case E3XCommunicationProtocol.CMD_GET_SYS_INFO:
				if (getPayloadSize() != E3XCommunicationProtocol.LENGTH_GET_SYS_INFO) {
					result = false;
				}
				break;
			case E3XCommunicationProtocol.CMD_GET_SYS_DATE:
				if (getPayloadSize() != E3XCommunicationProtocol.LENGTH_GET_SYS_DATE) {
					result = false;
				}
				break;
			case E3XCommunicationProtocol.CMD_GET_SYS_SETTINGS:
				if (getPayloadSize() != E3XCommunicationProtocol.LENGTH_GET_SYS_SETTINGS) {
					result = false;
				}
				break;
			default:
				result = false;
				break;
		}
		if (!result) {
			E3XApplication.getApplication().getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
			AL.e("E3X", "Invalid length: " + getCmd());
		}
		return result;
	}
}
