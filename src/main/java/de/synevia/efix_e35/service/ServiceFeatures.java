package de.synevia.efix_e35.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;

import de.synevia.efix_e35.R;

/**
 * Opens web pages, calls and mails in the apps the phone has for them, and reads the favourite
 * vendor kept in the preferences.
 */
public class ServiceFeatures {

	public static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void dialNumber(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void openMailClient(Activity activity, String recipient, String subject, String body) {
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
		mail.putExtra(Intent.EXTRA_SUBJECT, subject);
		mail.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(mail);
	}

	/**
	 * The favourite vendor kept in the preferences, null when none is kept.
	 */
	public static Vendor getFavoriteVendor(Activity activity) {
		String json = activity.getSharedPreferences(activity.getString(R.string.pref_key_filename), Context.MODE_PRIVATE)
				.getString(activity.getString(R.string.pref_key_favoriteVendor), "");
		return json.isEmpty() ? null : new Gson().fromJson(json, Vendor.class);
	}
}
