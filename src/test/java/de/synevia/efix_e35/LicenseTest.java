package de.synevia.efix_e35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import de.synevia.efix_e35.E3XMainActivity.Module;
import de.synevia.efix_e35.mmi.E3XLicenseManager;
import de.synevia.standin.LicenseServerStandIn;
import de.synevia.standin.MMIStandIn;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest extends MMITestSupport {

	@After
	public void stopServer() {
		LicenseServerStandIn.stop();
	}

	private void enterKey(String first, String second, String third) {
		mActivity.selectModule(Module.MODULE_LICENSE);
		waitFor(() -> true);
		((EditText) view(R.id.etLicKey1)).setText(first);
		((EditText) view(R.id.etLicKey2)).setText(second);
		((EditText) view(R.id.etLicKey3)).setText(third);
		clickView(R.id.btnActivate);
	}

	private String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theServerRefusesAKeyAndNothingReachesTheMmi() throws Exception {
		LicenseServerStandIn.start();
		connect();
		// Counted here so that only commands sent after the handshake are checked.
		int commandsBefore = MMIStandIn.receivedCommands().size();
		enterKey("abcd", "1234", "efgh");
		// The wait message appears as soon as the key is submitted, before the server answers.
		assertEquals(mActivity.getString(R.string.please_wait), latestMessage());
		// Kept to check later that it was dismissed.
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> LicenseServerStandIn.lastRequest != null
				&& mActivity.getString(R.string.enter_valid_key).equals(latestMessage()));
		Map<String, String> request = LicenseServerStandIn.lastRequest;
		assertEquals(MMI_ADDRESS, request.get("btMMI"));
		// The three fields "abcd", "1234" and "efgh" are sent joined and upper-cased as
		// "ABCD1234EFGH".
		assertEquals("ABCD1234EFGH", request.get("lic"));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// Once the refusal has been confirmed, the wait dialog must no longer be showing.
		assertFalse(wait.isShowing());
		// no licence request or key went to the MMI after the handshake
		assertFalse(MMIStandIn.receivedCommands().subList(commandsBefore, MMIStandIn.receivedCommands().size()).contains(0x22));
		assertFalse(MMIStandIn.receivedCommands().subList(commandsBefore, MMIStandIn.receivedCommands().size()).contains(0x23));
		// A refused key leaves the app licence locked.
		assertEquals(E3XLicenseManager.LICENSE_LOCKED, E3XLicenseManager.getInstance(E3XApplication.getApplication()).getAppLicenseState());
	}

	@Test
	public void shortKeyNoConnectionNoServerAndTheFieldRules() throws Exception {
		// Without a connection, connect_first is shown even for a short key, so the connection is
		// checked before the length.
		enterKey("ABCD", "12", "");
		assertEquals(mActivity.getString(R.string.connect_first), latestMessage());

		connect();
		enterKey("ABCD", "12", "");
		// "ABCD", "12" and "" make 6 characters, which gives enter_valid_key.
		assertEquals(mActivity.getString(R.string.enter_valid_key), latestMessage());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// Confirming clears the first two fields; the third was already empty.
		assertEquals("", ((EditText) view(R.id.etLicKey1)).getText().toString());
		assertEquals("", ((EditText) view(R.id.etLicKey2)).getText().toString());

		// no server reachable: the proxy points at a port where nothing listens
		LicenseServerStandIn.start();
		LicenseServerStandIn.stop();
		enterKey("ABCD", "1234", "EFGH");
		// Waits for the network error message, since nothing answers.
		waitFor(() -> mActivity.getString(R.string.err_check_internet).equals(latestMessage()));

		EditText field = view(R.id.etLicKey1);
		// Text containing a dash is rejected whole and leaves the field empty. "ab12cd" is
		// upper-cased and cut to 4 characters, "AB12".
		field.setText("ab-1");
		assertEquals("", field.getText().toString());
		field.setText("ab12cd");
		assertEquals("AB12", field.getText().toString());
	}
}
