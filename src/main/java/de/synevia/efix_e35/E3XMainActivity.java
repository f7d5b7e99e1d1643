package de.synevia.efix_e35;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import de.synevia.bluetoothclassic.BluetoothConnection;
import de.synevia.efix_e35.bluetooth.DeviceSearchActivity;
import de.synevia.efix_e35.helpers.DefaultActivity;
import de.synevia.efix_e35.helpers.HintDialog;
import de.synevia.efix_e35.mmi.E3XCommunication;
import de.synevia.efix_e35.mmi.E3XLicenseManager;

/**
 * The main window and the app's start. It owns the connection to the MMI: the connect action opens
 * the device search and links to the chosen device, the disconnect action announces the end to the
 * MMI.
 */
public class E3XMainActivity extends DefaultActivity implements BluetoothConnection.BluetoothCallback {

	private Toolbar mToolbar;
	private ActivityResultLauncher<Intent> mDeviceSearchLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		E3XApplication.getApplication().setMainActivity(this);
		setContentView(R.layout.activity_main);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		E3XApplication.getBTService().setCallback(this);
		mDeviceSearchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
				BluetoothDevice device = result.getData().getParcelableExtra(DeviceSearchActivity.EXTRA_BT_DEVICE);
				E3XApplication.getApplication().getAppPrefs().saveStringPreference(getString(R.string.pref_key_lastConnectedMAC), device.getAddress());
				E3XApplication.getBTService().connect(device);
			}
		});
		showConnectionState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_connect).setVisible(!isMMIConnected());
		menu.findItem(R.id.action_disconnect).setVisible(isMMIConnected());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_connect) {
			mDeviceSearchLauncher.launch(new Intent(this, DeviceSearchActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_disconnect) {
			E3XCommunication.getInstance().setDisconnectPending(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isMMIConnected() {
		return E3XApplication.getBTService().isConnected();
	}

	/**
	 * The toolbar and its menu show whether the link is up.
	 */
	private void showConnectionState() {
		mToolbar.setSubtitle(isMMIConnected() ? R.string.mmi_connected : R.string.mmi_not_connected);
		invalidateOptionsMenu();
	}

	@Override
	public void onConnected(BluetoothDevice device) {
		runOnUiThread(() -> {
			E3XCommunication.getInstance().startCommunication();
			showConnectionState();
		});
	}

	@Override
	public void onConnectFailed(BluetoothDevice device) {
		runOnUiThread(() -> HintDialog.show(this, getString(R.string.connect_failed), null));
	}

	@Override
	public void onConnectionLost() {
		runOnUiThread(() -> {
			if (!E3XCommunication.getInstance().isIntendedDisconnect()) {
				E3XCommunication.getInstance().stopCommunication();
				HintDialog.show(this, getString(R.string.connection_lost), null);
			}
			showConnectionState();
		});
	}

	@Override
	public void onConnectionClosed() {
		runOnUiThread(this::showConnectionState);
	}

	/**
	 * The MMI acknowledged the disconnect announcement, or it timed out.
	 */
	public void intendedDisconnectCompleted() {
		runOnUiThread(this::showConnectionState);
	}

	/**
	 * The MMI's answer to a licensing request. certificationValid carries whether the check was a
	 * silent one; only the result of a check that was not silent is shown.
	 */
	public void onLicensingResponse(String license, boolean certificationValid, boolean licensed) {
		E3XLicenseManager.getInstance(E3XApplication.getApplication()).setAppLicenseState(
				licensed ? E3XLicenseManager.LICENSE_ALL_FEATURES : E3XLicenseManager.LICENSE_LOCKED, license);
		if (!certificationValid) {
			runOnUiThread(() -> HintDialog.show(this,
					getString(licensed ? R.string.license_activated : R.string.license_refused_by_mmi), null));
		}
	}

	public void onEnableSpeedFailed() {
		runOnUiThread(() -> HintDialog.show(this, getString(R.string.enable_speed_failed), null));
	}
}
