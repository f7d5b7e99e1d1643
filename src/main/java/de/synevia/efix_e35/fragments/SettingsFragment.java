/*
 * Builds the settings screen from a table of form rows and binds every control straight to the app
 * preferences. Each text row loads its stored string and writes it back when focus leaves. The
 * unit radio group and the auto-pause switch save on every change. The PIN button opens a
 * two-field dialog.
 */
package de.synevia.efix_e35.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.FormItemLayout;
import de.synevia.efix_e35.helpers.HintDialog;
import de.synevia.efix_e35.helpers.StorePINDialog;

/**
 * The values the app reads from the preferences: personal data and system number, the unit,
 * auto-pause and the remote control's PIN.
 */
public class SettingsFragment extends Fragment {

	/**
	 * A PIN is stored only when both entries have exactly this many characters and are equal.
	 */
	private static final int PIN_LENGTH = 4;

	/** form row, preference key, title, digits only */
	private static final int[][] FORM_ROWS = {
			{R.id.formFirstname, R.string.pref_key_personal_data_firstname, R.string.firstname, 0},
			{R.id.formName, R.string.pref_key_personal_data_name, R.string.name, 0},
			{R.id.formPlz, R.string.pref_key_personal_data_plz, R.string.plz, 1},
			{R.id.formCity, R.string.pref_key_personal_data_city, R.string.city, 0},
			{R.id.formCountry, R.string.pref_key_personal_data_country, R.string.country, 0},
			{R.id.formPhone, R.string.pref_key_personal_data_phone, R.string.phone, 1},
			{R.id.formMobile, R.string.pref_key_personal_data_mobile, R.string.mobile, 1},
			{R.id.formSystemNo, R.string.pref_key_systemno, R.string.systemno, 0}};

	/**
	 * Read when the fragment is constructed, so E3XApplication.onCreate must already have stored
	 * the application instance.
	 */
	private final E3XApplication.AppPrefs mPrefs = E3XApplication.getApplication().getAppPrefs();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings, container, false);
		for (int[] row : FORM_ROWS) {
			final FormItemLayout item = root.findViewById(row[0]);
			final String key = getString(row[1]);
			item.setTitle(getString(row[2]));
			item.setHint(getString(row[2]));
			// Rows flagged 1 (postcode, phone, mobile) get a phone keypad and accept only digits
			// and spaces; the other rows keep the layout's input type.
			if (row[3] == 1) {
				item.setInputType(InputType.TYPE_CLASS_PHONE);
				item.setTextFilter(DigitsKeyListener.getInstance("0123456789 "));
			}
			// Absent keys come back as the empty string, so on a fresh install the fields are
			// empty and show the title as hint.
			item.setFieldValue(mPrefs.getStringPreference(key));
			// saved when the field loses focus
			item.setOnFocusChangeListener((v, hasFocus) -> {
				if (!hasFocus) {
					mPrefs.saveStringPreference(key, item.getFieldValue());
				}
			});
		}

		RadioGroup unit = root.findViewById(R.id.rgUnit);
		// Any stored unit other than ServiceMainFragment.MI checks the km button.
		unit.check(E3XApplication.getApplication().getActiveUnit() == ServiceMainFragment.MI ? R.id.rbMiles : R.id.rbKm);
		// The radio button ids map back to the ServiceMainFragment constants, the same values
		// getActiveUnit reads.
		unit.setOnCheckedChangeListener((group, checkedId) ->
				mPrefs.saveIntPreference(getString(R.string.pref_key_unit), checkedId == R.id.rbMiles ? ServiceMainFragment.MI : ServiceMainFragment.KM));

		Switch autoPause = root.findViewById(R.id.swAutoPause);
		autoPause.setChecked(mPrefs.getBooleanPreference(getString(R.string.pref_key_autoPause), false));
		autoPause.setOnCheckedChangeListener((button, isChecked) ->
				mPrefs.saveBooleanPreference(getString(R.string.pref_key_autoPause), isChecked));

		root.findViewById(R.id.btnAssignPin).setOnClickListener(v -> showStorePINDialog());
		return root;
	}

	private void showStorePINDialog() {
		// One-element array: the click listener is passed to the constructor, so it reaches the
		// dialog's fields through this effectively final holder.
		final StorePINDialog[] dialog = new StorePINDialog[1];
		dialog[0] = new StorePINDialog(getActivity(), getString(R.string.assign_pin), null, (dialogInterface, which) -> {
			// Cancel leaves the stored PIN unchanged and shows nothing.
			if (which != DialogInterface.BUTTON_POSITIVE) {
				return;
			}
			String pin = dialog[0].getInputPINA().getText().toString();
			// Example: "1234" typed twice is saved; "123", or "1234" with "1243", gives the
			// not-stored hint.
			if (pin.length() == PIN_LENGTH && pin.equals(dialog[0].getInputPINB().getText().toString())) {
				mPrefs.saveStringPreference(getString(R.string.pref_key_pin), pin);
				HintDialog.show(getActivity(), getString(R.string.pin_stored), null);
			} else {
				HintDialog.show(getActivity(), getString(R.string.pin_not_stored), null);
			}
		});
		dialog[0].show();
	}
}
