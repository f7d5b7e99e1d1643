package de.synevia.efix_e35;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.EnumMap;

import de.synevia.bluetoothclassic.BluetoothConnection;
import de.synevia.efix_e35.bluetooth.DeviceSearchActivity;
import de.synevia.efix_e35.fragments.CockpitMainFragment;
import de.synevia.efix_e35.fragments.CockpitTourFragment;
import de.synevia.efix_e35.fragments.CockpitTourListFragment;
import de.synevia.efix_e35.fragments.LicenseMobilityPlusFragment;
import de.synevia.efix_e35.fragments.PhoneFragment;
import de.synevia.efix_e35.fragments.RemoteFragment;
import de.synevia.efix_e35.fragments.ServiceMainFragment;
import de.synevia.efix_e35.fragments.SettingsFragment;
import de.synevia.efix_e35.fragments.SpeedFragment;
import de.synevia.efix_e35.fragments.TourDetailFragment;
import de.synevia.efix_e35.fragments.TourMapFragment;
import de.synevia.efix_e35.helpers.DefaultActivity;
import de.synevia.efix_e35.helpers.HintDialog;
import de.synevia.efix_e35.helpers.StringInputDialog;
import de.synevia.efix_e35.helpers.TwoButtonDialog;
import de.synevia.efix_e35.helpers.YesNoDialog;
import de.synevia.efix_e35.mmi.E3XCommunication;
import de.synevia.efix_e35.mmi.E3XLicenseManager;
import de.synevia.efix_e35.menu.SideMenuArrayAdapter;
import de.synevia.efix_e35.menu.SideMenuItem;
import de.synevia.efix_e35.service.FirstAidActivity;
import de.synevia.efix_e35.service.ForeignContactFragment;
import de.synevia.efix_e35.service.ForeignVendorListFragment;
import de.synevia.efix_e35.service.GeneralContactFragment;
import de.synevia.efix_e35.service.ManualActivity;
import de.synevia.efix_e35.service.Vendor;
import de.synevia.efix_e35.tour.Tour;
import de.synevia.efix_e35.tour.TourDatabaseHelper;
import de.synevia.efix_e35.tour.TourManager;

/**
 * The main window and the app's start: a side menu of modules and a content area that shows one
 * screen at a time. It owns the connection to the MMI: the connect action opens the device search
 * and links to the chosen device, the disconnect action announces the end to the MMI.
 */
public class E3XMainActivity extends DefaultActivity implements BluetoothConnection.BluetoothCallback {

	/**
	 * The screens of the content area.
	 */
	public enum FragmentIndex {
		COCKPITMAINFRAGMENT, COCKPITTOURFRAGMENT, COCKPITTOURLISTFRAGMENT, COCKPITTOURDETAILFRAGMENT, TOURMAPFRAGMENT,
		SPEEDFRAGMENT, REMOTEFRAGMENT, PHONEFRAGMENT, LICENSEFRAGMENT, SERVICEMAINFRAGMENT, GENERALCONTACTFRAGMENT,
		VENDORSEARCHFRAGMENT, PRHELPERSFRAGMENT, FOREIGNVENDORLISTFRAGMENT, FOREIGNCONTACTFRAGMENT, SETTINGSFRAGMENT
	}

	/**
	 * The side menu's entries: caption, symbol, first screen and whether the module needs the MMI.
	 */
	public enum Module {
		MODULE_COCKPIT(R.string.module_cockpit, R.drawable.ic_module_cockpit, FragmentIndex.COCKPITMAINFRAGMENT, false),
		MODULE_SPEED(R.string.module_speed, R.drawable.ic_module_speed, FragmentIndex.SPEEDFRAGMENT, true),
		MODULE_REMOTE(R.string.module_remote, R.drawable.ic_module_remote, FragmentIndex.REMOTEFRAGMENT, true),
		MODULE_PHONE(R.string.module_phone, R.drawable.ic_module_phone, FragmentIndex.PHONEFRAGMENT, false),
		MODULE_LICENSE(R.string.module_license, R.drawable.ic_module_license, FragmentIndex.LICENSEFRAGMENT, false),
		MODULE_SERVICE(R.string.module_service, R.drawable.ic_module_service, FragmentIndex.SERVICEMAINFRAGMENT, false),
		MODULE_SETTINGS(R.string.module_settings, R.drawable.ic_module_settings, FragmentIndex.SETTINGSFRAGMENT, false);

		final int caption;
		final int symbol;
		final FragmentIndex firstScreen;
		final boolean needsMMI;

		Module(int caption, int symbol, FragmentIndex firstScreen, boolean needsMMI) {
			this.caption = caption;
			this.symbol = symbol;
			this.firstScreen = firstScreen;
			this.needsMMI = needsMMI;
		}
	}

	private Toolbar mToolbar;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActivityResultLauncher<Intent> mDeviceSearchLauncher;
	private ActivityResultLauncher<Intent> mNotificationAccessLauncher;
	private ActivityResultLauncher<Intent> mFirstAidLauncher;
	private AlertDialog mPleaseWaitDialog;
	private final EnumMap<FragmentIndex, Fragment> mFragments = new EnumMap<>(FragmentIndex.class);
	private FragmentIndex mActiveFragment;
	private Tour mTourForDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screens are singletons that this activity adds itself, so a recreated activity restores
		// none of them: their part of the saved state goes, the rest (pending results) stays.
		if (savedInstanceState != null) {
			savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key").remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		E3XApplication.getApplication().setMainActivity(this);
		setContentView(R.layout.activity_main);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
				R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(toggle);
		toggle.syncState();
		mDrawerList = findViewById(R.id.left_drawer);
		mDrawerList.setOnItemClickListener((parent, view, position, id) -> selectModule(Module.values()[position]));
		E3XApplication.getBTService().setCallback(this);
		mDeviceSearchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
				BluetoothDevice device = result.getData().getParcelableExtra(DeviceSearchActivity.EXTRA_BT_DEVICE);
				E3XApplication.getApplication().getAppPrefs().saveStringPreference(getString(R.string.pref_key_lastConnectedMAC), device.getAddress());
				E3XApplication.getBTService().connect(device);
			}
		});
		mNotificationAccessLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (checkWhatsappNotificationsListenerEnabled(false)) {
				PhoneFragment.getInstance().enableWhatsAppFeature();
			}
		});
		mFirstAidLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == FirstAidActivity.RES_CODE_SYNEVIA_SERVICE) {
				showFragment(FragmentIndex.GENERALCONTACTFRAGMENT, false);
			}
		});
		showConnectionState();
		showFragment(FragmentIndex.COCKPITMAINFRAGMENT, false);
	}

	/**
	 * One entry per module; the modules that need the MMI are grey while it is not connected.
	 */
	private void buildSideMenu() {
		ArrayList<SideMenuItem> items = new ArrayList<>();
		for (Module module : Module.values()) {
			int colour = module.needsMMI && !isMMIConnected() ? R.color.disabled_text_grey : R.color.dark_text;
			// the cockpit's symbol tells that a tour is being recorded
			int symbol = module == Module.MODULE_COCKPIT && TourManager.getInstance(this).getCurrentTourState() != 0
					? R.drawable.ic_module_tour_running : module.symbol;
			items.add(new SideMenuItem(symbol, getString(module.caption), ContextCompat.getColor(this, colour)));
		}
		mDrawerList.setAdapter(new SideMenuArrayAdapter(this, items));
	}

	/**
	 * Shows the module's first screen and closes the side menu.
	 */
	public void selectModule(Module module) {
		showFragment(module.firstScreen, false);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	private Fragment createFragment(FragmentIndex index) {
		switch (index) {
			case COCKPITMAINFRAGMENT:
				return CockpitMainFragment.getInstance();
			case COCKPITTOURFRAGMENT:
				return CockpitTourFragment.getInstance();
			case COCKPITTOURLISTFRAGMENT:
				return CockpitTourListFragment.getInstance();
			case COCKPITTOURDETAILFRAGMENT:
				return TourDetailFragment.getInstance(mTourForDetails);
			case TOURMAPFRAGMENT:
				return TourMapFragment.getInstance(mTourForDetails);
			case SPEEDFRAGMENT:
				return SpeedFragment.getInstance();
			case REMOTEFRAGMENT:
				return RemoteFragment.getInstance();
			case PHONEFRAGMENT:
				return PhoneFragment.getInstance();
			case LICENSEFRAGMENT:
				return LicenseMobilityPlusFragment.getInstance();
			case SERVICEMAINFRAGMENT:
				return new ServiceMainFragment();
			case GENERALCONTACTFRAGMENT:
				return new GeneralContactFragment();
			case VENDORSEARCHFRAGMENT:
			case FOREIGNVENDORLISTFRAGMENT:
				// the program's only vendor search is the list of vendors
				return new ForeignVendorListFragment();
			case SETTINGSFRAGMENT:
				return new SettingsFragment();
			default:
				// no screen of this program for this index
				return null;
		}
	}

	/**
	 * Adds the screen's fragment once and switches to it by hiding the shown one, so that the
	 * fragments see onHiddenChanged.
	 */
	public void showFragment(FragmentIndex index, boolean addToBackStack) {
		Fragment target = mFragments.get(index);
		if (target == null) {
			target = createFragment(index);
			if (target == null) {
				return;
			}
			mFragments.put(index, target);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Fragment shown : mFragments.values()) {
			if (shown != target && shown.isAdded() && !shown.isHidden()) {
				transaction.hide(shown);
			}
		}
		if (target.isAdded()) {
			transaction.show(target);
		} else {
			transaction.add(R.id.content, target, index.name());
		}
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
		mActiveFragment = index;
	}

	public FragmentIndex getActiveFragment() {
		return mActiveFragment;
	}

	/**
	 * The detail and map screens show this tour.
	 */
	public void setTourForDetails(Tour tour) {
		mTourForDetails = tour;
		TourDetailFragment.getInstance(tour);
		TourMapFragment.getInstance(tour);
	}

	/**
	 * What shows the tour outside its page follows the tour's state.
	 */
	public void tourStateChanged() {
		runOnUiThread(this::buildSideMenu);
	}

	/**
	 * The tour list, where its screen has been shown.
	 */
	private CockpitTourListFragment shownTourList() {
		Fragment list = mFragments.get(FragmentIndex.COCKPITTOURLISTFRAGMENT);
		return list != null && list.isAdded() ? (CockpitTourListFragment) list : null;
	}

	/**
	 * Asks for a new name for the track, showing its current one; OK renames it.
	 */
	public void showEditTourNameDialog(final long trackId) {
		final TourDatabaseHelper db = TourDatabaseHelper.getInstance(this);
		Tour tour = db.getCompleteTourFromDB(trackId);
		StringInputDialog dialog = new StringInputDialog(this, getString(R.string.tour_name), null, R.string.tour_name,
				(dialogInterface, which, input) -> {
					if (which == DialogInterface.BUTTON_POSITIVE && !input.trim().isEmpty()) {
						db.renameTrack(trackId, input.trim());
						if (shownTourList() != null) {
							shownTourList().didRenameTrack();
						}
					}
				});
		if (tour != null) {
			dialog.setHint(tour.getTourName());
		}
		dialog.show();
	}

	/**
	 * Asks before the track and its points are deleted.
	 */
	public void showDeleteTourNameDialog(final long trackId) {
		YesNoDialog.show(this, getString(R.string.delete_tour_question), (dialogInterface, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				TourDatabaseHelper.getInstance(this).delAllEntriesByTrackID(trackId);
				TourManager tourManager = TourManager.getInstance(this);
				tourManager.didDeleteTour();
				if (tourManager.getLastTourId() == trackId) {
					tourManager.didDeleteLastTour();
				}
				if (shownTourList() != null) {
					shownTourList().didDeleteTrack();
				}
			}
		});
	}

	/**
	 * Whether this app's notification listener has access; when asked and it has not, opens the
	 * system's notification-listener settings.
	 */
	public boolean checkWhatsappNotificationsListenerEnabled(boolean ask) {
		boolean enabled = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
		if (!enabled && ask) {
			mNotificationAccessLauncher.launch(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
		}
		return enabled;
	}

	public void hideKeyboard() {
		View focus = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	public void startManualActivity() {
		startActivity(new Intent(this, ManualActivity.class));
	}

	/**
	 * Its service button comes back with RES_CODE_SYNEVIA_SERVICE and shows the contact screen.
	 */
	public void startFirstAidActivity() {
		mFirstAidLauncher.launch(new Intent(this, FirstAidActivity.class));
	}

	/**
	 * Shows the contact page of this vendor in place of the one shown before.
	 */
	public void showForeignContactFragment(Vendor vendor) {
		Fragment previous = mFragments.remove(FragmentIndex.FOREIGNCONTACTFRAGMENT);
		if (previous != null && previous.isAdded()) {
			getSupportFragmentManager().beginTransaction().remove(previous).commitAllowingStateLoss();
		}
		mFragments.put(FragmentIndex.FOREIGNCONTACTFRAGMENT, new ForeignContactFragment(vendor));
		showFragment(FragmentIndex.FOREIGNCONTACTFRAGMENT, false);
	}

	public void showPleaseWaitDialog() {
		dismissPleaseWaitDialog();
		mPleaseWaitDialog = new AlertDialog.Builder(this).setMessage(R.string.please_wait).setCancelable(false).show();
	}

	public void dismissPleaseWaitDialog() {
		if (mPleaseWaitDialog != null) {
			mPleaseWaitDialog.dismiss();
			mPleaseWaitDialog = null;
		}
	}

	/**
	 * Says that the MMI must be connected first, with a way to the device search.
	 */
	public void showConnectFirstDialog() {
		TwoButtonDialog.show(this, getString(R.string.connect_first), (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mDeviceSearchLauncher.launch(new Intent(this, DeviceSearchActivity.class));
			}
		}, R.string.connect, R.string.cancel);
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
	 * The toolbar, its menu and the side menu show whether the link is up.
	 */
	private void showConnectionState() {
		mToolbar.setSubtitle(isMMIConnected() ? R.string.mmi_connected : R.string.mmi_not_connected);
		invalidateOptionsMenu();
		buildSideMenu();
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
