/*
 * Renders short notification text into bitmaps and queues each one with the communication
 * singleton as a pending image of a given type. Each render method first checks the license state
 * and a stored preference. It then draws white text on an ARGB bitmap with one text size and two
 * fixed baselines. The call and SMS images centre a header line over a contact name, while the
 * message image draws a logo, the sender, the message and an unread-count badge. Names are
 * resolved from phone numbers through the contacts provider, and each text line is cut to a width
 * by trimPhoneInfoText.
 */
package de.synevia.efix_e35.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.mmi.E3XCommunication;
import de.synevia.efix_e35.mmi.E3XLicenseManager;
import de.synevia.efix_e35.mmi.ImageData;
import de.synevia.log.AL;

public class PhoneInfoHelpers {
	
	/**
	 * Baselines, in pixels from the top, of the first and second text line in every image.
	 */
	private static final int CALL_SMS_NAME_OFFSET_LINE_1 = 16;
	private static final int CALL_SMS_NAME_OFFSET_LINE_2 = 32;
	private static final int PHONE_INFO_TEXT_SIZE = 14;
	
    public static String getContactDisplayNameByNumber(String number, Context con) {

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        // Defaults to the number itself, so a missing contact, an empty or null cursor, or a
        // thrown exception all return the input unchanged.
        String name = number;
        Cursor contactLookup = null;
        try {
        	contactLookup = con.getContentResolver().query(uri, null, null, null, null);

        	if (contactLookup != null && contactLookup.getCount() > 0) {
        		contactLookup.moveToNext();
            	name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        	}
        } catch (Exception e) {
        	// lookup failed: fall back to the number itself
        } finally {
        	if ((contactLookup != null)) {
        		contactLookup.close();
        	}
        }

        return name;
    }
    
	public static void createIncomingCallNameImage(Context context, String name) {
		// The image is built only when the license state equals -86, and then only if the
		// preference below is set.
		if (E3XLicenseManager.getInstance(E3XApplication.getApplication()).getCurrentMMILicenseState()
				== -86) {
			// Call and SMS images are drawn only when this preference is on; it defaults to off.
			if(E3XApplication.getApplication().getAppPrefs().getBooleanPreference(
					context.getString(R.string.pref_key_smsAndCall), false)) {
				Bitmap nameBitmap = Bitmap.createBitmap(ImageData.INFO_IMG_WIDTH, ImageData.INFO_IMG_HEIGHT, Bitmap.Config.ARGB_8888);
				Paint paint = new Paint();
				Canvas canvas = new Canvas(nameBitmap);
				paint.setTextSize(PHONE_INFO_TEXT_SIZE);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);

				String addressDisplayName = getContactDisplayNameByNumber(name, context);
				AL.e("MyPhoneStateListener", "Incoming call from:" + name + " Name:" +
						getContactDisplayNameByNumber(addressDisplayName,
								E3XApplication.getApplication().getApplicationContext()));
				String line1 = trimPhoneInfoText(ImageData.INFO_IMG_WIDTH, paint,
						addressDisplayName);
				// Horizontal start that centres the text, (image width - text width) / 2; for a
				// 200 px wide image and a 100 px line, x is 50.
				float line0Offset = (ImageData.INFO_IMG_WIDTH - paint.measureText(context.getString(R.string.callFrom)))/2;
				float line1Offset = (ImageData.INFO_IMG_WIDTH - paint.measureText(line1))/2;

				canvas.drawText(context.getString(R.string.callFrom), line0Offset, CALL_SMS_NAME_OFFSET_LINE_1, paint);
				canvas.drawText(line1, line1Offset, CALL_SMS_NAME_OFFSET_LINE_2, paint);
				
				E3XCommunication.getInstance().setNewImagePending(nameBitmap, E3XCommunication.ImageType.CALL_INFO);
			}
		}
	}
    
	public static void createAndSendIncomingWhatsappMessageImage(Context context, String senderName, String message,
			String unreadMessagesString) {
		if (E3XLicenseManager.getInstance(E3XApplication.getApplication()).getCurrentMMILicenseState()
				== -86) {
			// Unlike the call and SMS preference, this one defaults to on, so the image is drawn
			// unless it has been switched off.
			if(E3XApplication.getApplication().getAppPrefs().getBooleanPreference(
					context.getString(R.string.pref_key_whatsapp_enabled), true)) {
				Bitmap nameBitmap = Bitmap.createBitmap(ImageData.WHATSAPP_IMG_WIDTH, ImageData.INFO_IMG_HEIGHT, Bitmap.Config.ARGB_8888);
				Paint paint = new Paint();
				Canvas canvas = new Canvas(nameBitmap);
				paint.setTextSize(PHONE_INFO_TEXT_SIZE);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);

				// Sender and message lines are trimmed to 250 px and drawn from x = 40, with the
				// logo drawn at the top-left corner.
				String line0trimmed = trimPhoneInfoText(250, paint, "" + senderName);
				String line1 = "";
				// An empty message leaves the second line blank instead of trimming it.
				if(message.length() > 0)
					line1 = trimPhoneInfoText(250, paint,
						message);

				Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.whats25_bu);
				
				canvas.drawBitmap(logoBitmap, 0, 0, paint);
				canvas.drawText(line0trimmed, 40, CALL_SMS_NAME_OFFSET_LINE_1, paint);
				canvas.drawText(line1, 40, CALL_SMS_NAME_OFFSET_LINE_2, paint);
				
				Rect bounds = new Rect();
				paint.getTextBounds(unreadMessagesString, 0, unreadMessagesString.length(), bounds);
				
				float height = bounds.height();
				float width = bounds.width();
				paint.setColor(Color.GREEN);
				
				// Badge geometry: a green circle with radius half the count's text height plus 4,
				// centred at x = 15 + (width + 2) / 2 and halfway up the second line's text. Text
				// 10 px high and 8 px wide gives a 9 px radius at (20, 27); the count is then
				// drawn in white over it from x = 15.
				float circleRadius = (height/2);
				float circleX = 15 + (width + 2)/2;
				float circleY = CALL_SMS_NAME_OFFSET_LINE_2 - (height/2);
				
				canvas.drawCircle(circleX, circleY, circleRadius + 4, paint);
				
				paint.setColor(Color.WHITE);
				canvas.drawText(unreadMessagesString, 15, CALL_SMS_NAME_OFFSET_LINE_2, paint);
				
				E3XCommunication.getInstance().setNewImagePending(nameBitmap, E3XCommunication.ImageType.WHATSAPP_INFO);
			}
		}
	}
	
	public static void createIncomingSMSNameImage(Context context, String name) {
		if (E3XLicenseManager.getInstance(E3XApplication.getApplication()).getCurrentMMILicenseState()
				== -86) {
			if(E3XApplication.getApplication().getAppPrefs().getBooleanPreference(
					context.getString(R.string.pref_key_smsAndCall), false)) {
				Bitmap nameBitmap = Bitmap.createBitmap(ImageData.INFO_IMG_WIDTH, ImageData.INFO_IMG_HEIGHT, Bitmap.Config.ARGB_8888);
				Paint paint = new Paint();
				Canvas canvas = new Canvas(nameBitmap);
				paint.setTextSize(PHONE_INFO_TEXT_SIZE);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);

				String line1 = trimPhoneInfoText(ImageData.INFO_IMG_WIDTH, paint,
						getContactDisplayNameByNumber(name, context));
				float line0Offset = (ImageData.INFO_IMG_WIDTH - paint.measureText(context.getString(R.string.smsFrom)))/2;
				float line1Offset = (ImageData.INFO_IMG_WIDTH - paint.measureText(line1))/2;

				canvas.drawText(context.getString(R.string.smsFrom), line0Offset, CALL_SMS_NAME_OFFSET_LINE_1, paint);
				canvas.drawText(line1, line1Offset, CALL_SMS_NAME_OFFSET_LINE_2, paint);
				
				E3XCommunication.getInstance().setNewImagePending(nameBitmap, E3XCommunication.ImageType.SMS_INFO);
			}
		}
	}
	
	/**
	 * Drops one character at a time from the end, remeasuring the whole string each step, until
	 * the text fits maxLength minus the width of "...". It appends the ellipsis only if something
	 * was removed, so text no wider than that limit comes back unchanged.
	 */
	private static String trimPhoneInfoText(int maxLength, Paint paint, String line) {
		boolean trimmed = false;
		float lineWidth = paint.measureText(line);
		while(lineWidth > (maxLength - paint.measureText("..."))) {
			line = line.substring(0, line.length() - 1);
			lineWidth = paint.measureText(line);
			trimmed = true;
		}
		
		if(trimmed)
			line += "...";
		
		return line;
	}
    
}
