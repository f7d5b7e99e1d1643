/*
 * Receiver for broadcasts carrying notification fields, of which only those with Package
 * "com.whatsapp" are used. A broadcast with SortKey "1" stores its title and text in instance
 * fields. A later one without a sort key strips a suffix from the stored title, takes the unread
 * count from its own text and sends title, text and count to PhoneInfoHelpers. The pair combines
 * only when one receiver instance gets both broadcasts in that order.
 */
package de.synevia.efix_e35.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncomingWhatsappMessageReceiver extends BroadcastReceiver {

    private String title = "";
    private String text = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        String mTitle = intent.getStringExtra("Title");
        String mText = intent.getStringExtra("Text");
        String mPackage = intent.getStringExtra("Package");
        String mSortKey = intent.getStringExtra("SortKey");

        try {
            if (mPackage != null) {
                String packageW = "com.whatsapp";
                if (mPackage.equals(packageW)) {

                    String mUnreadCount = "1";

                    // Without sort key the message stored under sort key "1" is sent
                    if (mSortKey == null) {

                        // Strips a trailing "(...): " plus a zero-width space, or failing that
                        // just ": " plus a zero-width space, so "Team (2): " followed by a
                        // zero-width space becomes "Team ", and "Bob: " followed by one becomes
                        // "Bob".
                        Pattern p = Pattern.compile("[(].*[)]: \u200B$");
                        Pattern p2 = Pattern.compile(": \u200B$");
                        Pattern p3 = Pattern.compile("^\\d+");

                        Matcher m = p.matcher(title);
                        Matcher m2 = p2.matcher(title);
                        // Reads the current broadcast's text, not the stored one. Leading digits
                        // become the unread count, so "3 new" gives "3", and without them it stays
                        // "1".
                        Matcher m3 = p3.matcher(mText); // starts with digits

                        String titleNew = title;

                        if (m.find()) {
                            titleNew = m.replaceFirst("");
                        } else if (m2.find()) {
                            titleNew = m2.replaceFirst("");
                        }

                        if (m3.find()) {
                            mUnreadCount = m3.group();
                        }

                        // A stored broadcast without a "Text" extra leaves text null, and nothing
                        // is sent.
                        if (text != null && title != null) {
                            PhoneInfoHelpers.createAndSendIncomingWhatsappMessageImage(context,
                                    titleNew, text, mUnreadCount);
                        }

                    } else if (mSortKey.equals("1")) {

                        // Only sort key "1" updates the stored pair; other sort keys are ignored.
                        title = mTitle;
                        text = mText;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
