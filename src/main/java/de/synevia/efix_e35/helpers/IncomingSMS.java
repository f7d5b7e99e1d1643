/*
 * Broadcast receiver that reads the raw PDUs from the "pdus" extra and turns each into an
 * SmsMessage. For each message it logs the sender and asks PhoneInfoHelpers to build the
 * incoming-SMS image.
 */
package de.synevia.efix_e35.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.log.AL;

public class IncomingSMS extends BroadcastReceiver {

    // Get the object of SmsManager
    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();

        try {
            if (bundle != null) {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                // A long SMS arrives as several PDUs from one sender, so the image is built once
                // per part; a missing "pdus" extra throws here and is swallowed below.
                for (Object o : pdusObj) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) o);
                    String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                    AL.i("MyPhoneStateListener", "Received SMS from: " + phoneNumber);
                    PhoneInfoHelpers.createIncomingSMSNameImage(E3XApplication.getApplication().getApplicationContext(), phoneNumber);
                }
            }

        } catch (Exception ignored) { }
    }
}
