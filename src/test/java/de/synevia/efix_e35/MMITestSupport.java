/*
 * Base for the Robolectric tests: before each test it clears the static mInstance field of every
 * listed class, resets MMIStandIn and E3XMMIData, grants location permission, turns on GPS and
 * Bluetooth with two bonded devices, then builds and resumes E3XMainActivity. Subclasses drive
 * that activity through helpers that act on the active fragment's views, the latest dialog and the
 * device search. Each helper ends in waitFor, so work posted to the main thread has run before the
 * next assertion. connect() relies on mActivity and the bonded devices that startApp sets up, and
 * stopApp ends the communication thread before the activity is destroyed.
 */
package de.synevia.efix_e35;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.synevia.efix_e35.bluetooth.DeviceSearchActivity;
import de.synevia.efix_e35.fragments.CockpitMainFragment;
import de.synevia.efix_e35.fragments.CockpitTourFragment;
import de.synevia.efix_e35.fragments.CockpitTourListFragment;
import de.synevia.efix_e35.fragments.LicenseMobilityPlusFragment;
import de.synevia.efix_e35.fragments.PhoneFragment;
import de.synevia.efix_e35.fragments.RemoteFragment;
import de.synevia.efix_e35.fragments.SpeedFragment;
import de.synevia.efix_e35.fragments.TourDetailFragment;
import de.synevia.efix_e35.fragments.TourMapFragment;
import de.synevia.efix_e35.mmi.E3XCommunication;
import de.synevia.efix_e35.mmi.E3XLicenseManager;
import de.synevia.efix_e35.tour.TourDatabaseHelper;
import de.synevia.efix_e35.tour.TourManager;
import de.synevia.efix_e35.mmi.E3XMMIData;
import de.synevia.standin.MMIStandIn;

/**
 * Starts the app as its start does, with Bluetooth on, location on and the MMI stand-in paired,
 * and connects to the stand-in through the device search.
 */
public abstract class MMITestSupport {

	/**
	 * Bluetooth address of the bonded device that startApp names for the MMI; the second bonded
	 * device gets a different address.
	 */
	public static final String MMI_ADDRESS = "00:11:22:33:44:55";
	protected ActivityController<E3XMainActivity> mController;
	protected E3XMainActivity mActivity;

	/** The singletons that a fresh process would not have yet. */
	private static final Class<?>[] SINGLETONS = {E3XLicenseManager.class, TourManager.class, TourDatabaseHelper.class,
			CockpitMainFragment.class, CockpitTourFragment.class, CockpitTourListFragment.class,
			TourDetailFragment.class, TourMapFragment.class, SpeedFragment.class, RemoteFragment.class, PhoneFragment.class,
			LicenseMobilityPlusFragment.class};

	/**
	 * The order matters: singletons, MMIStandIn and the shadow services are prepared before
	 * buildActivity, so the activity meets this state when setup() takes it through create, start
	 * and resume.
	 */
	@Before
	public void startApp() throws Exception {
		for (Class<?> singleton : SINGLETONS) {
			// Each listed class must declare a field named mInstance, or getDeclaredField throws
			// NoSuchFieldException and every test of the subclass fails in setup; set(null, null)
			// is valid only because the field is static.
			Field instance = singleton.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		MMIStandIn.reset();
		Context context = RuntimeEnvironment.getApplication();
		// Location permissions are granted up front, so the activity already holds them without a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Both devices go into the bonded set, so the device search has paired rows to show;
		// connect() presses the button on row 0.
		BluetoothDevice mmi = adapter.getRemoteDevice(MMI_ADDRESS);
		shadowOf(mmi).setName("e-fix E35 stand-in");
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Headset");
		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(mmi);
		bonded.add(other);
		shadowOf(adapter).setBondedDevices(bonded);
		// a fresh process would start with no values known
		E3XMMIData.getInstance().resetValues();
		mController = Robolectric.buildActivity(E3XMainActivity.class).setup();
		mActivity = mController.get();
	}

	@After
	public void stopApp() {
		// The communication is stopped and its thread awaited before the activity is torn down, so
		// no thread from this test is still running when the next startApp resets MMIStandIn and
		// the singletons.
		E3XCommunication.getInstance().stopCommunication();
		waitFor(() -> !E3XCommunication.isThreadRunning());
		// the screens are singletons: the next test's activity takes them over
		mController.pause().stop().destroy();
	}

	/** Assigns the remote control PIN on the settings screen. */
	protected void assignPin(String first, String second) {
		mActivity.selectModule(E3XMainActivity.Module.MODULE_SETTINGS);
		// A condition that is already true skips the loop in waitFor, which then only idles the
		// main looper once and so runs the work the module switch posted.
		waitFor(() -> true);
		clickView(R.id.btnAssignPin);
		// The PIN dialog is the most recently shown dialog; both fields are filled before the
		// positive button is pressed.
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.assign_pin)).setText(first);
		((EditText) dialog.findViewById(R.id.confirmPIN)).setText(second);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	protected static AlertDialog latestDialog() {
		// Throws ClassCastException if the most recent dialog is not an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected void showScreen(E3XMainActivity.FragmentIndex index) {
		mActivity.showFragment(index, false);
		waitFor(() -> true);
	}

	/** A view of the screen that is shown. */
	protected <T extends View> T view(int id) {
		// The shown screen is the fragment whose tag equals the active FragmentIndex name;
		// requireView throws IllegalStateException if that fragment has no view yet, so call this
		// only after the screen was shown and the looper idled.
		return mActivity.getSupportFragmentManager().findFragmentByTag(mActivity.getActiveFragment().name())
				.requireView().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void clickView(int id) {
		view(id).performClick();
		waitFor(() -> true);
	}

	/** The connect action, the paired stand-in's Connect button, then the handshake. */
	protected void connect() {
		// Presses the toolbar connect action and takes the intent it started for a result, so the
		// device search can run as its own activity.
		shadowOf(mActivity).clickMenuItem(R.id.action_connect);
		ShadowActivity.IntentForResult search = shadowOf(mActivity).getNextStartedActivityForResult();
		DeviceSearchActivity searchActivity = Robolectric.buildActivity(DeviceSearchActivity.class, search.intent)
				.setup().get();
		ListView paired = searchActivity.findViewById(R.id.listViewPairedDevices);
		// Builds the view of paired row 0 and presses its Connect button; the search activity
		// keeps its result code and intent, which receiveResult then hands to the main activity's
		// onActivityResult.
		paired.getAdapter().getView(0, null, paired).findViewById(R.id.btnConnect).performClick();
		Intent result = shadowOf(searchActivity).getResultIntent();
		shadowOf(mActivity).receiveResult(search.intent, shadowOf(searchActivity).getResultCode(), result);
		// init is done once the app sends anything after the licence key
		waitFor(() -> {
			java.util.List<Integer> commands = MMIStandIn.receivedCommands();
			// True only once command 0x23 has arrived and at least one command follows its last
			// occurrence: a list ending in 0x23 keeps waiting, one ending in 0x23 and then any
			// other command is done.
			return commands.contains(0x23) && commands.lastIndexOf(0x23) < commands.size() - 1;
		});
	}

	/** Runs the main looper until the condition holds, at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time, 10000 ms from now; it is checked before each idle, so a
		// condition that never holds fails with "timed out" after about ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the main-thread tasks that are due; the 20 ms sleep gives background
			// threads, such as the communication thread, time to post new work before the next
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle runs whatever the condition's final step posted, so even a condition that
		// is true on entry drains the main looper once.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
