/*
 * Robolectric checks that values entered on the settings screen reach the code that reads them:
 * the miles choice shows on the cockpit, auto-pause changes how TourManager starts a tour, and
 * personal data lands in preferences. It also checks that a PIN is stored only when confirmed and
 * long enough, and that a form row keeps an input type set before it was attached.
 */
package de.synevia.efix_e35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.synevia.efix_e35.E3XMainActivity.FragmentIndex;
import de.synevia.efix_e35.E3XMainActivity.Module;
import de.synevia.efix_e35.helpers.FormItemLayout;
import de.synevia.efix_e35.tour.TourManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MMITestSupport {

	/**
	 * Resolves the key from its resource id, so a test compares against exactly what the settings
	 * code wrote under that key.
	 */
	private String pref(int key) {
		return E3XApplication.getApplication().getAppPrefs().getStringPreference(mActivity.getString(key));
	}

	@Test
	public void unitAutoPauseAndPersonalDataReachTheirReaders() {
		assertEquals("km", text(R.id.tvRemainingUnit));
		mActivity.selectModule(Module.MODULE_SETTINGS);
		waitFor(() -> true);
		assertEquals(FragmentIndex.SETTINGSFRAGMENT, mActivity.getActiveFragment());
		clickView(R.id.rbMiles);
		clickView(R.id.swAutoPause);

		EditText firstname = view(R.id.formFirstname).findViewById(R.id.input);
		EditText phone = view(R.id.formPhone).findViewById(R.id.input);
		// an empty field hints at what it takes
		assertEquals(mActivity.getString(R.string.city), ((EditText) view(R.id.formCity).findViewById(R.id.input)).getHint().toString());
		firstname.requestFocus();
		firstname.setText("Anna");
		phone.requestFocus();
		// From 0711 12ab34 the letters a and b are dropped and the space stays, giving 0711 1234.
		phone.setText("0711 12ab34");
		// The assertions come only after focus has left the phone field, so they hold whether the
		// form stores on each change or when a field loses focus.
		firstname.requestFocus();
		assertEquals("Anna", pref(R.string.pref_key_personal_data_firstname));
		// the phone numbers take digits only
		assertEquals("0711 1234", pref(R.string.pref_key_personal_data_phone));

		mActivity.selectModule(Module.MODULE_COCKPIT);
		waitFor(() -> text(R.id.tvRemainingUnit).equals("mi"));

		// With auto-pause switched on above, starting a tour with no fix fed reaches state 4, the
		// state TourTest's auto-pause test waits for on a slow fix.
		TourManager.getInstance(mActivity).tryToStartTour();
		waitFor(() -> TourManager.getInstance(mActivity).getCurrentTourState() == 4);
		TourManager.getInstance(mActivity).stopTour(false);
	}

	@Test
	public void pinIsStoredOnlyWhenBothEntriesMatch() {
		// A mismatch stores nothing and shows pin_not_stored; three matching digits are also
		// refused, while four matching digits are stored.
		assignPin("1234", "1235");
		assertEquals("", pref(R.string.pref_key_pin));
		assertEquals(mActivity.getString(R.string.pin_not_stored),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assignPin("123", "123");
		assertEquals("", pref(R.string.pref_key_pin));
		assignPin("4321", "4321");
		assertEquals("4321", pref(R.string.pref_key_pin));
	}

	@Test
	public void aFormRowAppliesWhatWasSetBeforeItWasShown() {
		FormItemLayout row = (FormItemLayout) LayoutInflater.from(mActivity).inflate(R.layout.form_item_row, null);
		// The input type is set while the row has no parent and is read only after the row is
		// added to the content view, so the row must keep the setting and apply it to its input.
		row.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		((ViewGroup) mActivity.findViewById(R.id.content)).addView(row);
		EditText input = row.findViewById(R.id.input);
		assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
		// no hint was set
		assertNull(input.getHint());
	}
}
