/*
 * Robolectric tests drive the speed and remote screens against MMIStandIn, whose static flags and
 * list of received packets the tests both read and set. Switching speed on asks a question first,
 * while switching off acts at once; remote control starts after a PIN, turns joystick touches into
 * drive packets and stops on a second click or on leaving the screen. driveCommands decodes those
 * packets so waits can test their values.
 */
package de.synevia.efix_e35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.synevia.efix_e35.E3XMainActivity.FragmentIndex;
import de.synevia.efix_e35.E3XMainActivity.Module;
import de.synevia.efix_e35.helpers.PINInputDialog;
import de.synevia.efix_e35.mmi.E3XLicenseManager;
import de.synevia.efix_e35.mmi.E3XMMIData;
import de.synevia.efix_e35.mmi.E3XStateMachine;
import de.synevia.efix_e35.remote.Joystick;
import de.synevia.standin.MMIStandIn;

@RunWith(RobolectricTestRunner.class)
public class SpeedRemoteTest extends MMITestSupport {

	@Test
	public void speedIsSwitchedOnAfterTheQuestionAndOffAtOnce() {
		connect();
		mActivity.selectModule(Module.MODULE_SPEED);
		waitFor(() -> true);
		assertEquals(FragmentIndex.SPEEDFRAGMENT, mActivity.getActiveFragment());

		clickView(R.id.frameSwSpeed);
		// Declining the question must leave speed off; only the confirmed second click sends the
		// 0x2c command checked below.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		clickView(R.id.frameSwSpeed);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> MMIStandIn.speedEnabled);
		waitFor(() -> ((SwitchCompat) view(R.id.swSpeed)).isChecked() && text(R.id.tvSpeedState).equals("10 km/h"));
		assertTrue(MMIStandIn.receivedCommands().contains(0x2c));

		// Switching off asks nothing: the latest dialog stays the question from switching on.
		AlertDialog question = latestDialog();
		clickView(R.id.frameSwSpeed);
		assertEquals(question, latestDialog());
		waitFor(() -> !MMIStandIn.speedEnabled && !E3XMMIData.getInstance().isSpeedEnabled());
		waitFor(() -> !((SwitchCompat) view(R.id.swSpeed)).isChecked() && text(R.id.tvSpeedState).equals("6 km/h"));

		// From here MMIStandIn refuses, so the confirmed switch-on must end in the
		// enable_speed_failed message.
		MMIStandIn.refuseSpeed = true;
		clickView(R.id.frameSwSpeed);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> latestDialog() != null && mActivity.getString(R.string.enable_speed_failed)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		clickView(R.id.btnReset);
		waitFor(() -> !mActivity.isMMIConnected());
		assertEquals(E3XLicenseManager.LICENSE_LOCKED, E3XLicenseManager.getInstance(E3XApplication.getApplication()).getAppLicenseState());
	}

	/**
	 * Types the PIN into the latest dialog, which must be the PIN dialog at this point, and
	 * confirms it.
	 */
	private void enterPin(String pin) {
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.strInput)).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	/**
	 * Collects the packets whose first byte is 0x42 as pairs of signed big-endian 16-bit values
	 * taken from bytes 1-2 and 3-4. The loop holds the list's monitor, so additions made under the
	 * same lock cannot interleave with it.
	 */
	private List<int[]> driveCommands() {
		List<int[]> commands = new ArrayList<>();
		synchronized (MMIStandIn.received) {
			for (byte[] p : MMIStandIn.received) {
				if ((p[0] & 0xFF) == 0x42) {
					// The short cast keeps the sign: bytes 0x01 0xF4 give 500, bytes 0xFE 0x0C
					// give -500. A straight-up drag drives index 1 while index 0 stays 0.
					commands.add(new int[]{(short) (((p[1] & 0xFF) << 8) | (p[2] & 0xFF)), (short) (((p[3] & 0xFF) << 8) | (p[4] & 0xFF))});
				}
			}
		}
		return commands;
	}

	/**
	 * Null until a drive packet has arrived, which is why the first wait below checks for null
	 * before indexing.
	 */
	private int[] lastDriveCommand() {
		List<int[]> commands = driveCommands();
		return commands.isEmpty() ? null : commands.get(commands.size() - 1);
	}

	/**
	 * dx and dy are offsets from the joystick centre in view pixels; y grows downward, so a
	 * negative dy means up.
	 */
	private void touchJoystick(int action, float dx, float dy) {
		Joystick joystick = view(R.id.joystick);
		long now = SystemClock.uptimeMillis();
		joystick.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
				joystick.getWidth() / 2f + dx, joystick.getHeight() / 2f + dy, 0));
	}

	@Test
	public void remoteControlWithPinJoystickStopAndLeaving() {
		assignPin("1234", "1234");
		connect();
		mActivity.selectModule(Module.MODULE_REMOTE);
		waitFor(() -> true);
		enterPin("1234");
		clickView(R.id.ivOnOff);
		waitFor(() -> MMIStandIn.remoteEnabled && MMIStandIn.receivedCommands().contains(0x3a));
		assertEquals(E3XStateMachine.E3XOperationMode.REMOTE, E3XStateMachine.getOperationMode());
		waitFor(() -> text(R.id.tvStartStopRemote).equals(mActivity.getString(R.string.stopRemote)));

		// a drag straight up past the rim: full forward, scaled by the speed bar's factor 0.5
		Joystick joystick = view(R.id.joystick);
		touchJoystick(MotionEvent.ACTION_DOWN, 0, 0);
		// Three radii out lies past the rim, so the deflection counts as full; 500 at factor 0.5
		// means full forward alone stands for 1000, and releasing must bring both values back to
		// 0.
		touchJoystick(MotionEvent.ACTION_MOVE, 0, -3 * joystick.getMaxRadius());
		waitFor(() -> lastDriveCommand() != null && lastDriveCommand()[1] == 500);
		assertEquals(0, lastDriveCommand()[0]);
		touchJoystick(MotionEvent.ACTION_UP, 0, 0);
		waitFor(() -> lastDriveCommand()[0] == 0 && lastDriveCommand()[1] == 0);

		// A second click on the same control stops remote mode.
		clickView(R.id.ivOnOff);
		waitFor(() -> !MMIStandIn.remoteEnabled);
		waitFor(() -> text(R.id.tvStartStopRemote).equals(mActivity.getString(R.string.startRemote)));

		// Remote is switched on again so that leaving for the cockpit can be seen to end it and
		// return the mode to DRIVE.
		clickView(R.id.ivOnOff);
		waitFor(() -> MMIStandIn.remoteEnabled);
		mActivity.selectModule(Module.MODULE_COCKPIT);
		waitFor(() -> !MMIStandIn.remoteEnabled
				&& E3XStateMachine.getOperationMode() == E3XStateMachine.E3XOperationMode.DRIVE);
	}

	@Test
	public void wrongPinAsksAgainCancelLeavesAndARefusalIsShown() {
		assignPin("1234", "1234");
		connect();
		mActivity.selectModule(Module.MODULE_REMOTE);
		waitFor(() -> true);
		// A wrong PIN replaces the dialog with a new one that is showing; cancelling that one
		// leaves the remote screen for the cockpit.
		AlertDialog first = latestDialog();
		enterPin("9999");
		assertNotSame(first, latestDialog());
		assertTrue(latestDialog().isShowing());
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertEquals(FragmentIndex.COCKPITMAINFRAGMENT, mActivity.getActiveFragment());

		// With remoteEnableCode 18 the enable request is refused: the
		// joystick_release_start_remote message appears, remote stays off and the mode stays
		// DRIVE.
		MMIStandIn.remoteEnableCode = 18;
		mActivity.selectModule(Module.MODULE_REMOTE);
		waitFor(() -> true);
		enterPin("1234");
		clickView(R.id.ivOnOff);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && mActivity.getString(R.string.joystick_release_start_remote)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(MMIStandIn.remoteEnabled);
		assertEquals(E3XStateMachine.E3XOperationMode.DRIVE, E3XStateMachine.getOperationMode());

		// the same PIN dialog can be shown again
		PINInputDialog pinDialog = new PINInputDialog(mActivity, "PIN", null, (dialog, which, input) -> dialog.dismiss());
		// Showing, dismissing and showing again must reuse mAlert and leave it showing.
		pinDialog.show();
		pinDialog.dismiss();
		pinDialog.show();
		assertTrue(pinDialog.mAlert.isShowing());
		pinDialog.dismiss();
	}
}
