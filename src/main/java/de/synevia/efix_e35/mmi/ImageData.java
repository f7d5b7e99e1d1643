/*
 * Holds the pixel byte arrays for the current and next street name, the SMS, WhatsApp and call
 * info images and the navigation arrow, plus the image type, which starts as ARROW. Each setter
 * stores the array reference it is given, so later changes by the caller show through the getter,
 * and every array stays null until its setter runs.
 */
package de.synevia.efix_e35.mmi;

public class ImageData {

	private E3XCommunication.ImageType type = E3XCommunication.ImageType.ARROW;
	/**
	 * Shared byte limit for image data; nothing in this class checks the stored arrays against it.
	 */
	public static final int MAX_IMAGE_BYTES = 2046;

	/**
	 * Street name images use a 140 by 21 area.
	 */
	public static final int STREETNAME_WIDTH = 140;
	public static final int STREETNAME_HEIGHT = 21;

	// Define these, so we can change them in a single location.
	public static final int WHATSAPP_IMG_WIDTH = 300;
	/**
	 * The info images share the street name width of 140.
	 */
	public static final int INFO_IMG_HEIGHT = 40;
	public static final int INFO_IMG_WIDTH = 140;

	/**
	 * The arrow is square, 137 on each side.
	 */
	public static final int ARROW_WIDTH = 137;
	public static final int ARROW_HEIGHT = 137;

	/**
	 * Each array is returned exactly as stored, with no copy and no size check.
	 */
	private byte[] currentStreetNamePXData;
	private byte[] nextStreetNamePXData;
	private byte[] smsInfoPXData;
	private byte[] whatsAppInfoPXData;
	private byte[] callInfoPXData;
	private byte[] navArrowPXData;

	public byte[] getCurrentStreetNamePXData() {
		return currentStreetNamePXData;
	}

	public void setCurrentStreetNamePXData(byte[] currentStreetNamePXData) {
		this.currentStreetNamePXData = currentStreetNamePXData;
	}

	public byte[] getNextStreetNamePXData() {
		return nextStreetNamePXData;
	}

	public void setNextStreetNamePXData(byte[] nextStreetNamePXData) {
		this.nextStreetNamePXData = nextStreetNamePXData;
	}

	public byte[] getSmsInfoPXData() {
		return smsInfoPXData;
	}

	public void setSmsInfoPXData(byte[] smsInfoPXData) {
		this.smsInfoPXData = smsInfoPXData;

	}

	public byte[] getWhatsAppInfoPXData() {
		return whatsAppInfoPXData;
	}

	public void setWhatsAppInfoPXData(byte[] whatsAppInfoPXData) {
		this.whatsAppInfoPXData = whatsAppInfoPXData;
	}

	public byte[] getCallInfoPXData() {
		return callInfoPXData;
	}

	public void setCallInfoPXData(byte[] callInfoPXData) {
		this.callInfoPXData = callInfoPXData;
	}

	public byte[] getNavArrowPXData() {
		return navArrowPXData;
	}

	public void setNavArrowPXData(byte[] navArrowPXData) {
		this.navArrowPXData = navArrowPXData;
	}

	public E3XCommunication.ImageType getType() {
		return type;
	}

	public void setType(E3XCommunication.ImageType type) {
		this.type = type;
	}

}
