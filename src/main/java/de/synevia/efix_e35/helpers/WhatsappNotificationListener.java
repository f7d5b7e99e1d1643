/*
 * Runs as the system's notification listener once access is granted. It filters posts by exact
 * package name and re-sends their text fields as an app-internal broadcast, the one E3XApplication
 * registers its receiver for.
 */
package de.synevia.efix_e35.helpers;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Passes each notification that WhatsApp posts on to IncomingWhatsappMessageReceiver, as a
 * broadcast with its title, text, package and sort key.
 */
public class WhatsappNotificationListener extends NotificationListenerService {

	public static final String ACTION_WHATSAPP_NOTIFICATION = "de.synevia.efix_e35.WHATSAPP_NOTIFICATION";
	private static final String WHATSAPP_PACKAGE = "com.whatsapp";

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Exact match only, so notifications from other apps are ignored.
		if (!WHATSAPP_PACKAGE.equals(sbn.getPackageName())) {
			return;
		}
		Bundle extras = sbn.getNotification().extras;
		CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
		Intent intent = new Intent(ACTION_WHATSAPP_NOTIFICATION);
		// Restricting the broadcast to this package keeps it inside the app, matching the
		// non-exported receiver.
		intent.setPackage(getPackageName());
		// A missing title or text travels as a null extra.
		intent.putExtra("Title", title == null ? null : title.toString());
		intent.putExtra("Text", text == null ? null : text.toString());
		intent.putExtra("Package", sbn.getPackageName());
		intent.putExtra("SortKey", sbn.getNotification().getSortKey());
		sendBroadcast(intent);
	}
}
