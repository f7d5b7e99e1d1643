/*
 * Builds outgoing E3XDatagramPacket objects for the MMI link: each static method creates a fresh
 * packet, sets its command byte, fills data bytes at fixed protocol indices, and optionally calls
 * prepareForSending before returning it. Multi-byte values are split high byte first, then low
 * byte.
 */
package de.synevia.efix_e35.mmi;

import static de.synevia.efix_e35.mmi.E3XCommunicationProtocol.*;

public class E3XDatagramPacketBuilder {

	private static final int BITMASK_FF = 0xFF;
	private static final int BITMASK_FF00 = 0xFF00;
	private static final int BITMASK_F0 = 0xF0;
	private static final int BITMASK_0F = 0x0F;

	/**
	 * Only the command is set, so the packet carries no data bytes.
	 */
	public static E3XDatagramPacket buildEmptyPacketWithCMD(byte cmd, boolean prepareForSending) {
		E3XDatagramPacket p = new E3XDatagramPacket();
		p.setCmd(cmd);

		if(prepareForSending){
			p.prepareForSending();
		}
		return p;
	}

	public static E3XDatagramPacket buildPacketWithCmdAndPayload(byte cmd, byte[] payload, boolean prepareForSending) {
		E3XDatagramPacket p = new E3XDatagramPacket();
		p.setCmd(cmd);

		// Each byte is written at the index that getPayloadSize() reports just before that write,
		// so the order of the payload array is kept.
		for (byte each : payload) {
			p.setByte(each, p.getPayloadSize());
		}

		if(prepareForSending){
			p.prepareForSending();
		}
		return p;
	}

	public static E3XDatagramPacket buildImageMetaPacket(byte cmd, short dataLength, boolean prepareForSending, boolean isWhatsAppInfo) {
		E3XDatagramPacket p = new E3XDatagramPacket();
		p.setCmd(cmd);

		// Only the three image kinds fill DB1 to DB5; any other cmd falls to default and leaves
		// the packet holding just the command. Width uses two bytes and height one, so heights
		// above 255 would lose their high bits.
		switch (cmd) {
		case CMD_SMS_IMG:
		case CMD_CALL_IMG:
			if (isWhatsAppInfo) {
				p.setByte((byte) (ImageData.WHATSAPP_IMG_WIDTH >> 8), IX_DB1);
				p.setByte((byte) ImageData.WHATSAPP_IMG_WIDTH, IX_DB2);
			} else {
				p.setByte((byte) (ImageData.INFO_IMG_WIDTH >> 8), IX_DB1);
				p.setByte((byte) ImageData.INFO_IMG_WIDTH, IX_DB2);
			}
			p.setByte((byte) ImageData.INFO_IMG_HEIGHT, IX_DB3);
			// dataLength is sent big-endian across DB4 and DB5, for example 0x1234 gives 0x12 then
			// 0x34.
			p.setByte((byte) (dataLength >> 8), IX_DB4);
			p.setByte((byte) (dataLength & BITMASK_FF), IX_DB5);
			break;
		case CMD_NAV_ARROW:
			p.setByte((byte) (ImageData.ARROW_WIDTH >> 8), IX_DB1);
			p.setByte((byte) ImageData.ARROW_WIDTH, IX_DB2);
			p.setByte((byte) ImageData.ARROW_HEIGHT, IX_DB3);
			p.setByte((byte) (dataLength >> 8), IX_DB4);
			p.setByte((byte) (dataLength & BITMASK_FF), IX_DB5);
			break;
		case CMD_NAV_NEXT_STREET_NAME:
		case CMD_NAV_CURRENT_STREET_NAME:
			p.setByte((byte) (ImageData.STREETNAME_WIDTH >> 8), IX_DB1);
			p.setByte((byte) ImageData.STREETNAME_WIDTH, IX_DB2);
			p.setByte((byte) ImageData.STREETNAME_HEIGHT, IX_DB3);
			p.setByte((byte) (dataLength >> 8), IX_DB4);
			p.setByte((byte) (dataLength & BITMASK_FF), IX_DB5);
			break;
		default:
			break;
		}

		if(prepareForSending){
			p.prepareForSending();
		}
		return p;
	}

	public static E3XDatagramPacket buildRemoteControlPacket(short xValue, short yValue, boolean prepareForSending) {
		E3XDatagramPacket p = new E3XDatagramPacket();
		p.setCmd(CMD_REMOTE_JOYSTICK_COORDINATES);

		// Both coordinates are sent as signed 16-bit big-endian values; for example xValue -2
		// gives 0xFF in DB1 and 0xFE in DB2.
		p.setByte((byte) ((xValue >> 8) & BITMASK_FF), IX_DB1);
		p.setByte((byte) (xValue & BITMASK_FF), IX_DB2);
		p.setByte((byte) ((yValue >> 8) & BITMASK_FF), IX_DB3);
		p.setByte((byte) (yValue & BITMASK_FF), IX_DB4);
		if(prepareForSending){
			p.prepareForSending();
		}
		return p;
	}

	public static E3XDatagramPacket buildRawDataPacket(byte[] data, boolean prepareForSending) {
		E3XDatagramPacket p = new E3XDatagramPacket();
		// The given array becomes the packet data as is, with no command set here.
		p.setData(data);
		if(prepareForSending){
			p.prepareForSending();
		}
		return p;
	}
}
