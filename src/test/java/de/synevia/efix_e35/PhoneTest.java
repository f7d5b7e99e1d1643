/*
 * Tests the phone module: how its switches react to missing, denied and granted permissions and to
 * notification-listener access, the limits on the display time, and that call, SMS and
 * notification messages reach the app's receivers yet leave nothing for the MMI while its licence
 * state is 0. Permission results and the return from the settings screen are fed in by hand
 * through onRequestPermissionsResult and receiveResult.
 */
package de.synevia.efix_e35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.synevia.efix_e35.E3XMainActivity.Module;
import de.synevia.efix_e35.helpers.IncomingCall;
import de.synevia.efix_e35.helpers.IncomingSMS;
import de.synevia.efix_e35.helpers.IncomingWhatsappMessageReceiver;
import de.synevia.efix_e35.helpers.WhatsappNotificationListener;
import de.synevia.efix_e35.mmi.E3XCommunication;
import de.synevia.efix_e35.mmi.E3XLicenseManager;
import de.synevia.efix_e35.mmi.ImageData;
import de.synevia.standin.MMIStandIn;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest extends MMITestSupport {

	/**
	 * The order matters: the request is asserted to start with READ_SMS, and the denied result
	 * array has one entry for each permission in this order.
	 */
	private static final String[] PHONE_PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};

	/**
	 * Reads a boolean preference by its string resource key; a missing value counts as false.
	 */
	private boolean pref(int key) {
		return E3XApplication.getApplication().getAppPrefs().getBooleanPreference(mActivity.getString(key), false);
	}

	/**
	 * Shows the phone module and lets the posted work run; switching away and back gives the test
	 * a shown screen on which to press the switch again.
	 */
	private void openPhone() {
		mActivity.selectModule(Module.MODULE_PHONE);
		waitFor(() -> true);
	}

	@Test
	public void switchesStoreOnlyWhatThePermissionsAllow() {
		openPhone();
		clickView(R.id.swPhone);
		// a cancelled request grants nothing
		mActivity.onRequestPermissionsResult(1, new String[0], new int[0]);
		waitFor(() -> true);
		assertEquals(mActivity.getString(R.string.expl_sms_call_contacts_phone),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		mActivity.selectModule(Module.MODULE_COCKPIT);
		openPhone();
		clickView(R.id.swPhone);
		// The switch asked for the permissions, with READ_SMS first.
		assertEquals(Manifest.permission.READ_SMS, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
		int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
		// All four are denied: the preference stays false, the switch is unchecked again and the
		// same explanation dialog as for the cancelled request appears.
		mActivity.onRequestPermissionsResult(1, PHONE_PERMISSIONS, denied);
		waitFor(() -> true);
		assertFalse(pref(R.string.pref_key_smsAndCall));
		assertFalse(((SwitchCompat) view(R.id.swPhone)).isChecked());
		assertEquals(mActivity.getString(R.string.expl_sms_call_contacts_phone),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With the permissions granted before the click, the switch turns on and the preference is
		// stored at once, with no request result fed in.
		shadowOf(mActivity.getApplication()).grantPermissions(PHONE_PERMISSIONS);
		mActivity.selectModule(Module.MODULE_COCKPIT);
		openPhone();
		clickView(R.id.swPhone);
		assertTrue(pref(R.string.pref_key_smsAndCall));

		clickView(R.id.swWhatsapp);
		// swWhatsapp opens the notification listener settings instead of turning on; until access
		// is granted, its preference and switch stay off.
		Intent settings = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.getAction());
		assertFalse(pref(R.string.pref_key_whatsapp_enabled));
		assertFalse(((SwitchCompat) view(R.id.swWhatsapp)).isChecked());
		// the user grants access in the system settings and comes back
		Settings.Secure.putString(mActivity.getContentResolver(), "enabled_notification_listeners",
				mActivity.getPackageName() + "/" + WhatsappNotificationListener.class.getName());
		// receiveResult with code 0 and no data plays the return from the settings; the listener
		// is by then in enabled_notification_listeners, written as package/class name, and the
		// switch and preference turn on.
		shadowOf(mActivity).receiveResult(settings, 0, null);
		waitFor(() -> true);
		assertTrue(pref(R.string.pref_key_whatsapp_enabled));
		assertTrue(((SwitchCompat) view(R.id.swWhatsapp)).isChecked());
	}

	private void enterDuration(String value) {
		// Writes the value into strInput of the latest dialog and confirms it.
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.strInput)).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	@Test
	public void displayTimeTakesThreeToSixtySeconds() {
		openPhone();
		clickView(R.id.tvDuration);
		enterDuration("10");
		assertEquals(10, E3XApplication.getApplication().getAppPrefs()
				.getIntPreference(mActivity.getString(R.string.pref_key_phone_display_duration), 0));
		assertEquals("10", text(R.id.tvDuration));
		// 2 is below the range, 61 is above it and the empty string is no number; each is refused
		// with the invalid-value dialog.
		for (String wrong : new String[]{"2", "61", ""}) {
			clickView(R.id.tvDuration);
			enterDuration(wrong);
			assertEquals(mActivity.getString(R.string.displayDurarionInvalidMessage),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// The negative button closes the reopened input dialog, so the next round starts again
			// from the tvDuration click.
			latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> true);
			// the input dialog opens again
			assertTrue(latestDialog().findViewById(R.id.strInput) != null);
			latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		// None of the refused values replaced the stored 10.
		assertEquals("10", text(R.id.tvDuration));
	}

	@Test
	public void callSmsAndWhatsappReachTheMmiOnlyBehindItsLicence() {
		// Both features are switched on in the preferences before connect, so only the licence can
		// keep their data from the MMI.
		E3XApplication.getApplication().getAppPrefs().saveBooleanPreference(mActivity.getString(R.string.pref_key_smsAndCall), true);
		E3XApplication.getApplication().getAppPrefs().saveBooleanPreference(mActivity.getString(R.string.pref_key_whatsapp_enabled), true);
		connect();
		// This test depends on licence state 0 after the handshake.
		assertEquals(0, E3XLicenseManager.getInstance(E3XApplication.getApplication()).getCurrentMMILicenseState());

		// incoming call: the manifest receiver listens to the call state
		Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// The first receiver registered for the call-state action must be IncomingCall; the
		// broadcast is sent, then the shadow call state changes to ringing with a caller number.
		assertTrue(shadowOf(mActivity.getApplication()).getReceiversForIntent(phoneState).get(0) instanceof IncomingCall);
		mActivity.sendBroadcast(phoneState);
		waitFor(() -> true);
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+49151123456");
		waitFor(() -> true);

		// SMS with one PDU from +49151123456
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		assertTrue(shadowOf(mActivity.getApplication()).getReceiversForIntent(sms).get(0) instanceof IncomingSMS);
		// The pdus extra holds one raw PDU as a byte array built by hex().
		sms.putExtra("pdus", new Object[]{hex("00040B919451113254F600002121712100000002E834")});
		mActivity.sendBroadcast(sms);
		waitFor(() -> true);

		// a WhatsApp notification through the listener, to the receiver the app registered
		WhatsappNotificationListener listener = Robolectric.setupService(WhatsappNotificationListener.class);
		// Two notifications are posted, and the second one has no sort key.
		listener.onNotificationPosted(whatsapp("1", "Anna", "Hello"));
		listener.onNotificationPosted(whatsapp(null, "Anna", "1 new message"));
		waitFor(() -> true);
		// size() - 2 picks the second-to-last broadcast, taken to be the one from the first
		// notification while the second notification sent the last; this holds only if each
		// notification sends exactly one broadcast.
		Intent broadcast = shadowOf(mActivity.getApplication()).getBroadcastIntents().get(
				shadowOf(mActivity.getApplication()).getBroadcastIntents().size() - 2);
		assertEquals("Anna", broadcast.getStringExtra("Title"));
		assertEquals("Hello", broadcast.getStringExtra("Text"));
		assertEquals("com.whatsapp", broadcast.getStringExtra("Package"));
		assertEquals("1", broadcast.getStringExtra("SortKey"));
		// The receiver registered for that intent must be IncomingWhatsappMessageReceiver.
		assertTrue(shadowOf(mActivity.getApplication()).getReceiversForIntent(broadcast).get(0)
				instanceof IncomingWhatsappMessageReceiver);

		// the MMI holds no licence: nothing is queued or sent for it
		ImageData image = E3XCommunication.getInstance().getMmiImage();
		// The image holds no pixel data for call, SMS or message, and commands 0x26 and 0x2a never
		// reached MMIStandIn.
		assertNull(image.getCallInfoPXData());
		assertNull(image.getSmsInfoPXData());
		assertNull(image.getWhatsAppInfoPXData());
		assertFalse(MMIStandIn.receivedCommands().contains(0x26));
		assertFalse(MMIStandIn.receivedCommands().contains(0x2a));
	}

	private static byte[] hex(String s) {
		// Two hex digits make one byte, e.g. "0aff" gives {0x0a, (byte) 0xff}; a trailing odd
		// digit is dropped because the length is halved downward, and a non-hex digit throws
		// NumberFormatException.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private StatusBarNotification whatsapp(String sortKey, String title, String text) {
		// Built on channel "chat" with the given title, text and sort key; a null sort key is
		// passed on as is.
		Notification notification = new Notification.Builder(mActivity, "chat")
				.setContentTitle(title).setContentText(text).setSortKey(sortKey).build();
		// Wrapped as posted by package com.whatsapp with id 1, for the current user and stamped
		// with the current time; the Package extra checked later comes from this.
		return new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, notification,
				Process.myUserHandle(), null, System.currentTimeMillis());
	}
}
