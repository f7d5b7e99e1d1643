package de.synevia.efix_e35.mmi;

public class E3XDatagramPacketBuilder {

	private static final int BITMASK_FF = 0xFF;
	private static final int BITMASK_FF00 = 0xFF00;
	private static final int BITMASK_F0 = 0xF0;
	private static final int BITMASK_0F = 0x0F;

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

		for (byte each : payload) {
			p.setByte(each, p.getPayloadSize());
		}

		if(prepareForSending){
			p.prepareForSending();
		}
		return p;
	}

	public static E3XDatagramPacket buildImageMetaPacket(byte cmd, short dataLength, boolean prepareForSending, boolean licensed) {
		E3XDatagramPacket p = new E3XDatagramPacket();
		p.setCmd(cmd);

		switch (cmd) {
		case 0x2e:
		case 0x2f:
			if (licensed) {
				p.setByte((byte) 0x01, 1);
				p.setByte((byte) 0x2c, 2);
			} else {
				p.setByte((byte) 0x00, 1);
				p.setByte((byte) 0x8c, 2);
			}
			p.setByte((byte) 0x28, 3);
			p.setByte((byte) (dataLength >> 8), 4);
			p.setByte((byte) (dataLength & 0xFF), 5);
			break;
		case (byte) 0x80:
			p.setByte((byte) 0x00, 1);
			p.setByte((byte) 0x89, 2);
			p.setByte((byte) 0x89, 3);
			p.setByte((byte) (dataLength >> 8), 4);
			p.setByte((byte) (dataLength & 0xFF), 5);
			break;
		case (byte) 0x81:
		case (byte) 0x82:
			p.setByte((byte) 0x00, 1);
			p.setByte((byte) 0x8c, 2);
			p.setByte((byte) 0x15, 3);
			p.setByte((byte) (dataLength >> 8), 4);
			p.setByte((byte) (dataLength & 0xFF), 5);
			break;
		default:
			break;
		}

		if(prepareForSending){
			p.prepareForSending();
		}
		return p;
	}

	public static E3XDatagramPacket buildRemoteControlPacket(short distance_mm, short timeBetweenDistInc, boolean prepareForSending) {
		E3XDatagramPacket p = new E3XDatagramPacket();
		p.setCmd((byte) 0x42);

		p.setByte((byte) ((distance_mm >> 8) & 0xFF), 1);
		p.setByte((byte) (distance_mm & 0xFF), 2);
		p.setByte((byte) ((timeBetweenDistInc >> 8) & 0xFF), 3);
		p.setByte((byte) (timeBetweenDistInc & 0xFF), 4);
		if(prepareForSending){
			p.prepareForSending();
		}
		return p;
	}

	public static E3XDatagramPacket buildRawDataPacket(byte[] data, boolean prepareForSending) {
		E3XDatagramPacket p = new E3XDatagramPacket();
		p.setData(data);
		if(prepareForSending){
			p.prepareForSending();
		}
		return p;
	}
}
