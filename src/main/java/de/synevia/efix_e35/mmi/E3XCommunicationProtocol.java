/*
 * Collects the byte values shared by both ends of the E3X link: framing bytes, command codes,
 * field positions inside a packet and the expected lengths of reply packets. E3XDatagramPacket
 * reads and writes its array through these indexes, escapes and terminates frames with DLE, CR and
 * LF, and checks replies against the LENGTH_ values. The class is abstract and holds only
 * constants, so it cannot be instantiated directly.
 */
package de.synevia.efix_e35.mmi;

public abstract class E3XCommunicationProtocol {
	// single bytes
	public static final byte ACK = 0x06;
	/**
	 * E3XDatagramPacket.getResponseCode also returns this value when a packet is too short to
	 * carry a response byte.
	 */
	public static final byte NACK = 0x15;
	/**
	 * Escape byte: prepareForSending puts it in front of every payload DLE and LF, and
	 * removeDelimiters strips it again.
	 */
	public static final byte DLE = 0x10;
	/**
	 * CR followed by LF ends every frame; since every payload LF is escaped, that pair cannot
	 * occur unescaped inside the payload.
	 */
	public static final byte CR = 0x0D; //CR Carriage Return
	public static final byte LF = 0x0A; //LF Line Feed
  /**
   * Values from 0x80 up exceed the signed byte range and need the cast, so they are negative when
   * held in a byte.
   */
  public static final byte CMD_NAV_ARROW = (byte) 0x80;
  public static final byte CMD_NAV_NEXT_STREET_NAME = (byte) 0x81;
  public static final byte CMD_NAV_CURRENT_STREET_NAME = (byte) 0x82;
  public static final byte CMD_NAV_DISTANCE_TURN = (byte) 0x83;
  public static final byte CMD_NAV_START = (byte) 0x84;
  public static final byte CMD_NAV_STOP = (byte) 0x85;
  public static final byte CMD_NAV_DISTANCE_DESTINATION = (byte) 0x86;
  public static final byte CMD_NAV_TIME_DESTINATION_MINUTES = (byte) 0x87;
  public static final byte CMD_NAV_METADATA_FULL_IMG = (byte) 0x8F;

  /**
   * The sequence skips 0x15, which is the NACK value.
   */
  public static final byte CB1 = 0x11;
	public static final byte CB2 = 0x12;
	public static final byte CB3 = 0x13;
	public static final byte CB4 = 0x14;
	public static final byte CB5 = 0x16;
	public static final byte CB6 = 0x17;
	public static final byte CB7 = 0x18;
	//commands
  public static final byte CMD_CALL_ICON_ON = 0x24;
  public static final byte CMD_CALL_ICON_OFF = 0x25;
  public static final byte CMD_CALL_FULLSCREEN_ON = 0x26;
  public static final byte CMD_CALL_FULLSCREEN_OFF = 0x27;
  public static final byte CMD_SMS_ICON_ON = 0x28;
  public static final byte CMD_SMS_ICON_OFF = 0x29;
  public static final byte CMD_SMS_FULLSCREEN_ON = 0x2a;
  public static final byte CMD_SMS_FULLSCREEN_OFF = 0x2b;
  public static final byte CMD_SPEED_ON = 0x2c;
  public static final byte CMD_SPEED_OFF = 0x2d;
  public static final byte CMD_SMS_IMG = 0x2e;
  public static final byte CMD_CALL_IMG = 0x2f;

  /**
   * Has the same value as CB1, so the byte alone cannot tell the two apart.
   */
  public static final byte CMD_ERROR = (byte) 0x11;
	public static final byte CMD_DISCONNECT = 0x20;
	public static final byte CMD_HELLO = 0x21;
	public static final byte CMD_MPP_RQ = 0x22;
	public static final byte CMD_MPP_KEY = 0x23;

  public static final byte CMD_GET_MAC = 0x30;
  public static final byte CMD_GET_MMI_VERSION = 0x31;
  public static final byte CMD_GET_COMPONENTS_VERSION = 0x32;
  public static final byte CMD_GET_SYS_INFO = 0x33;
  public static final byte CMD_RESET_TRIP_KM = 0x34;
  public static final byte CMD_RESET_NEW_ERROR_FLAG = 0x35;
  /**
   * The date and settings pairs use an even value for reading and the next odd value for writing.
   */
  public static final byte CMD_SET_SYS_DATE = 0x37;
  public static final byte CMD_GET_SYS_DATE = 0x36;
  public static final byte CMD_SET_SYS_SETTINGS = 0x39;
  public static final byte CMD_GET_SYS_SETTINGS = 0x38;
  public static final byte CMD_SET_AUTO_OFF = 0x3a;

	//Remote control
	public static final byte CMD_REMOTE_START = 0x40;
	public static final byte CMD_REMOTE_STOP = 0x41;
	public static final byte CMD_REMOTE_JOYSTICK_COORDINATES = 0x42;

	/**
	 * Positions within an unescaped packet: byte 0 holds the command and data bytes DB1 onward
	 * follow it. In replies, DB1 also serves as the response code.
	 */
	public static final int IX_CMD = 0;
	public static final int IX_DB1 = 1;
	public static final int IX_RESPONSE_CODE = IX_DB1;
	public static final int IX_DB2 = 2;
	public static final int IX_DB3 = 3;
	public static final int IX_DB4 = 4;
	public static final int IX_DB5 = 5;
	public static final int IX_DB6 = 6;
	public static final int IX_DB7 = 7;
	public static final int IX_DB8 = 8;

  /**
   * A packet holds at least its command byte, and each reply length is that byte plus its data
   * bytes, so LENGTH_GET_SYS_INFO is 11. E3XDatagramPacket.validatePacketLength compares the array
   * length against these values.
   */
  public static final int MIN_PACKET_SIZE = IX_CMD + 1;
	public static final int LENGTH_GET_MMI_VERSION = MIN_PACKET_SIZE + 6;
  public static final int LENGTH_GET_MAC = MIN_PACKET_SIZE + 9;
  public static final int LENGTH_GET_COMPONENTS_VERSION = MIN_PACKET_SIZE + 9;
  public static final int LENGTH_GET_SYS_INFO = MIN_PACKET_SIZE + 10;
  public static final int LENGTH_GET_SYS_DATE = MIN_PACKET_SIZE + 8;
  public static final int LENGTH_GET_SYS_SETTINGS = MIN_PACKET_SIZE + 6;

	public static final byte ERROR_CODE_BD = 0x00;
	public static final byte ERROR_CODE_UNKOWN_CMD = 0x01;

}
