package de.synevia.efix_e35.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web pages, calls and mails in the apps the phone has for them.
 */
public class ServiceFeatures {

	public static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
