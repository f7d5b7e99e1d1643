/*
 * Keeps process-wide state. onCreate stores the instance in a static field, wraps the private
 * preferences file named by R.string.pref_key_filename and registers the WhatsApp broadcast
 * receiver. One BluetoothConnection is created with the class and shared by every caller of
 * getBTService. The main activity registers itself through setMainActivity so other code can reach
 * it.
 */
package de.synevia.efix_e35;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import de.synevia.bluetoothclassic.BluetoothConnection;
import de.synevia.efix_e35.helpers.IncomingWhatsappMessageReceiver;
import de.synevia.efix_e35.helpers.WhatsappNotificationListener;

/**
 * The application: holds the Bluetooth link to the MMI, the registered main activity and the
 * preferences helper.
 */
public class E3XApplication extends Application {

	/**
	 * Null until onCreate runs, so getApplication, and anything built from its result, must not be
	 * used before then.
	 */
	private static E3XApplication mApplication;
	/**
	 * Static and final, so disconnectMMI closes the same connection the activity uses.
	 */
	private static final BluetoothConnection mBTService = new BluetoothConnection();

	private E3XMainActivity mMainActivity;
	private AppPrefs mAppPrefs;

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		// getAppPrefs returns null until this line has run.
		mAppPrefs = new AppPrefs(getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE));
		// one receiver for the app's lifetime: it keeps the last title and text between broadcasts
		IntentFilter whatsapp = new IntentFilter(WhatsappNotificationListener.ACTION_WHATSAPP_NOTIFICATION);
		// From API 33 a receiver for non-system broadcasts takes an export flag; NOT_EXPORTED
		// accepts only broadcasts from this app, which matches the package-targeted intent the
		// listener sends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(new IncomingWhatsappMessageReceiver(), whatsapp, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(new IncomingWhatsappMessageReceiver(), whatsapp);
		}
	}

	public static E3XApplication getApplication() {
		return mApplication;
	}

	public static BluetoothConnection getBTService() {
		return mBTService;
	}

	public E3XMainActivity getMainActivity() {
		return mMainActivity;
	}

	public void setMainActivity(E3XMainActivity mainActivity) {
		mMainActivity = mainActivity;
	}

	public AppPrefs getAppPrefs() {
		return mAppPrefs;
	}

	/**
	 * 0 = km, 1 = miles.
	 */
	public int getActiveUnit() {
		return mAppPrefs.getIntPreference(getString(R.string.pref_key_unit), 0);
	}

	public void disconnectMMI() {
		mBTService.close();
	}

	/**
	 * Reads and writes single values of the app's preferences file.
	 */
	public static class AppPrefs {
		private final SharedPreferences mPrefs;

		AppPrefs(SharedPreferences prefs) {
			mPrefs = prefs;
		}

		public int getIntPreference(String key, int defValue) {
			return mPrefs.getInt(key, defValue);
		}

		public void saveIntPreference(String key, int value) {
			// apply() writes to disk in the background, but the new value can be read from mPrefs
			// at once.
			mPrefs.edit().putInt(key, value).apply();
		}

		public boolean getBooleanPreference(String key, boolean defValue) {
			return mPrefs.getBoolean(key, defValue);
		}

		public void saveBooleanPreference(String key, boolean value) {
			mPrefs.edit().putBoolean(key, value).apply();
		}

		public String getStringPreference(String key) {
			// An absent key yields the empty default rather than null.
			return mPrefs.getString(key, "");
		}

		public void saveStringPreference(String key, String value) {
			mPrefs.edit().putString(key, value).apply();
		}
	}
}
