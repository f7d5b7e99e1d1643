/*
 * Broadcast receiver that, on each broadcast, registers one shared call-state listener with the
 * TelephonyManager. The manager, listener and last seen state are static, so they outlive the
 * receiver instance and later broadcasts reuse them. The listener drops repeated states and, when
 * a call starts ringing with a known number, asks PhoneInfoHelpers to build the incoming-call
 * image.
 */
package de.synevia.efix_e35.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.synevia.efix_e35.E3XApplication;

public class IncomingCall extends BroadcastReceiver {
    private static TelephonyManager tmgr;
    private static MyPhoneStateListener phoneListener;
    /**
     * Starts at 0, which is CALL_STATE_IDLE, so an initial idle report is skipped.
     */
    private static int currentState;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure, such as a null telephony service, is swallowed and nothing is registered.
        try {
            if(tmgr == null){
                tmgr = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
            if(phoneListener == null) {
                phoneListener = new MyPhoneStateListener();
            }
            tmgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        } catch (Exception ignored) {
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if(state == currentState){
                return;
            }
            currentState = state;

            switch (currentState) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Device call state: Off-hook. At least one call exists
                    //that is dialing, active, or on hold, and no calls are ringing or waiting.
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // run when Incoming call, Ringing
                    if (incomingNumber!= null) {
                        // Uses the application context, since this callback runs after onReceive
                        // has returned.
                        PhoneInfoHelpers.createIncomingCallNameImage(
                                E3XApplication.getApplication().getApplicationContext(), incomingNumber);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
