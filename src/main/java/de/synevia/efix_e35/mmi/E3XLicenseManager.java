/*
 * Tracks whether the app and the connected MMI unit are licensed. The app state comes from a
 * license key checked by an HTTP POST; the server reply is mapped either to a hash or to an error
 * dialog, and the caller learns the outcome through LicenseRequestInterface. A granted app state
 * is persisted in SharedPreferences and cached in the static appLicensed flag. The MMI state is
 * held in memory and is raised only by a valid response from the MMI.
 */
package de.synevia.efix_e35.mmi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.HintDialog;
import de.synevia.websync.NameValuePair;
import de.synevia.websync.PostFinishedListener;
import de.synevia.websync.PostValueRequest;

import java.util.ArrayList;
import java.util.List;

public class E3XLicenseManager {

	private static final String LICENCING_URL = "http://licensing.example/efixlic/efixlic_silent.php";

	/**
	 * A key is three parts of four characters, giving 12.
	 */
	public static final int LIC_KEY_PART_LENGTH = 4;
	public static final int LIC_KEY_LENGTH = LIC_KEY_PART_LENGTH * 3;
	/**
	 * A server reply of exactly this length counts as a granted license hash.
	 */
	public static final int LIC_HASH_LENGTH = 16;

	public static final byte LICENSE_ALL_FEATURES = -86;
	public static final byte LICENSE_LOCKED = 0;

	private E3XApplication mApplication;
	private LicenseRequestInterface licenseRequestInterface;

	/**
	 * Static, so it is shared by every instance and cleared by the constructor and by
	 * invalidateAppLicensedFlag.
	 */
	private static boolean appLicensed;
	private int currentMMILicenseState = LICENSE_LOCKED;
	private SharedPreferences sharedPreferences;

	private static E3XLicenseManager mInstance;

	/**
	 * Lazy singleton without locking: the application passed on the first call is kept, and later
	 * arguments are ignored.
	 */
	public static E3XLicenseManager getInstance(E3XApplication application){
		if(mInstance == null){
			mInstance = new E3XLicenseManager(application);
		}
		return mInstance;
	}

	/**
	 * The constructor is public, and each new instance clears the shared appLicensed flag.
	 */
	public E3XLicenseManager(E3XApplication application) {
		mApplication = application;
		appLicensed = false;
		sharedPreferences = mApplication.getSharedPreferences(application.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
	}

	public static void invalidateAppLicensedFlag() {
		appLicensed = false;
	}

	public void resetMMILicenseState() {
		currentMMILicenseState = LICENSE_LOCKED;
		invalidateAppLicensedFlag();
	}

	public void requestLicenseInformation(String btMMIMac, String licenseKey, LicenseRequestInterface licenseRequestInterface) {
		// Callbacks read this field when they fire, so a second request made before the first one
		// answers redirects the first answer to the second listener.
		this.licenseRequestInterface = licenseRequestInterface;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("btMMI", btMMIMac));
		// The MAC pair is given to the request constructor, and the key pair is added through
		// execute.
		new PostValueRequest(nameValuePairs, LICENCING_URL, null, new PostFinishedListener() {

			@Override
			public void onRequestSucceeded(String result) {
				// "NA", a null result and a request error all show the internet-error hint. "X"
				// and any reply of the wrong length show the invalid-key hint, and "O" shows the
				// overflow hint. In every failure case the listener gets ("", false) only once the
				// user dismisses the dialog.
				if (result != null) {
					if (result.equals("NA")) {
						HintDialog.show(mApplication.getMainActivity(), mApplication.getString(R.string.err_check_internet),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										E3XLicenseManager.this.licenseRequestInterface.onLicenseRequestCompleted("", false);
									}
								});
					} else if (result.equals("X")) {
						HintDialog.show(mApplication.getMainActivity(), mApplication.getString(R.string.enter_valid_key),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										E3XLicenseManager.this.licenseRequestInterface.onLicenseRequestCompleted("", false);
									}
								});
					} else if (result.equals("O")) {
						HintDialog.show(mApplication.getMainActivity(), mApplication.getString(R.string.license_overflow),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										E3XLicenseManager.this.licenseRequestInterface.onLicenseRequestCompleted("", false);
									}
								});
					} else if (result.length() == LIC_HASH_LENGTH) {
						E3XLicenseManager.this.licenseRequestInterface.onLicenseRequestCompleted(result, true);
					} else {
						HintDialog.show(mApplication.getMainActivity(), mApplication.getString(R.string.enter_valid_key),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										E3XLicenseManager.this.licenseRequestInterface.onLicenseRequestCompleted("", false);
									}
								});
					}
				} else {
					HintDialog.show(mApplication.getMainActivity(), mApplication.getString(R.string.err_check_internet),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									E3XLicenseManager.this.licenseRequestInterface.onLicenseRequestCompleted("", false);
								}
							});
				}
			}

			@Override
			public void onRequestError(String result) {
				HintDialog.show(mApplication.getMainActivity(), mApplication.getString(R.string.err_check_internet),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								E3XLicenseManager.this.licenseRequestInterface.onLicenseRequestCompleted("", false);
							}
						});
			}
		}).execute(new NameValuePair("lic", licenseKey));
	}

	public void setAppLicenseState(byte licenseState, String hash) {
		// The byte is stored as its sign-extended int, which getAppLicenseState casts back to byte
		// before comparing. Each edit is committed synchronously.
		sharedPreferences.edit().putInt(mApplication.getString(R.string.pref_key_licState_app), licenseState).commit();
		if (licenseState == LICENSE_ALL_FEATURES) {
			appLicensed = true;
			sharedPreferences.edit().putString(mApplication.getString(R.string.pref_key_licHash), hash).commit();
		} else {
			appLicensed = false;
			// Any state other than all features wipes the stored hash to an empty string.
			sharedPreferences.edit().putString(mApplication.getString(R.string.pref_key_licHash), "").commit();
		}
	}

	public int getAppLicenseState() {
		// The cached flag skips the preference read. A stored all-features value sets the flag, so
		// later calls return early.
		if (appLicensed) {
			return LICENSE_ALL_FEATURES;
		}

		int lic = sharedPreferences.getInt(mApplication.getString(R.string.pref_key_licState_app), LICENSE_LOCKED);
		if ((byte) lic == LICENSE_ALL_FEATURES) {
			appLicensed = true;
			return LICENSE_ALL_FEATURES;
		}

		return LICENSE_LOCKED;
	}

	public int getCurrentMMILicenseState() {
		return currentMMILicenseState;
	}

	/**
	 * The main activity is always told about the response. The MMI state is only ever raised here,
	 * never lowered; resetMMILicenseState lowers it.
	 */
	public void onLicensingResponseFromMMI(String currentLicense, boolean certificationValid, int currentMMILicenseState) {
		mApplication.getMainActivity()
				.onLicensingResponse(currentLicense, certificationValid, currentMMILicenseState == LICENSE_ALL_FEATURES);
		if ((certificationValid) && (currentMMILicenseState == LICENSE_ALL_FEATURES)) {
			setCurrentMMILicenseState(LICENSE_ALL_FEATURES);
		}
	}

	public void setCurrentMMILicenseState(int currentMMILicenseState) {
		this.currentMMILicenseState = currentMMILicenseState;
	}

	public interface LicenseRequestInterface {

		public void onLicenseRequestCompleted(String validLicense, boolean isValidLicense);
	}
}
