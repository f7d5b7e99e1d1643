/*
 * Lets the user type a twelve-character license key into three four-character boxes and sends it,
 * with the address of the last connected device, to the license manager. onCreateView sets up each
 * box with a character filter, automatic focus advance and clear-on-touch. The activate button
 * then runs tryLicensing. tryLicensing checks the connection and the key length, shows a wait
 * dialog that the reply or a 6-second timer closes, and hands a successful packet to the
 * communication singleton. init empties the boxes and focuses the first one on creation, on resume
 * and each time the fragment is shown again.
 */
package de.synevia.efix_e35.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.HintDialog;
import de.synevia.efix_e35.mmi.E3XCommunication;
import de.synevia.efix_e35.mmi.E3XLicenseManager;
import de.synevia.efix_e35.service.ServiceFeatures;

public class LicenseMobilityPlusFragment extends Fragment {

	/**
	 * Lazily created on the first getInstance call and then held statically, so every later call
	 * returns this same fragment object.
	 */
	private static LicenseMobilityPlusFragment mInstance = null;

	private View mRootView;
	private EditText etLicenseKey1, etLicenseKey2, etLicenseKey3;
	private Button btnActivate;
	private TextView tvNoPacket, tvHowToGetPacket, tvMPPFeatures, tvActivation;
	private View viewFurther;

	public static LicenseMobilityPlusFragment getInstance() {
		if (mInstance == null) {
			mInstance = new LicenseMobilityPlusFragment();
		}
		return mInstance;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.license_mobility_plus_fragment, container, false);

		// Rejects the whole inserted chunk if any character in it is not a letter or digit.
		// Returning "" drops the insertion and null keeps it as typed, so pasting "AB-1" inserts
		// nothing while "AB1" goes through.
		InputFilter filter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}
		};

		// region Initialise Edittexts
		etLicenseKey1 = (EditText) mRootView.findViewById(R.id.etLicKey1);
		// Filters run in array order: the character check, then uppercasing, then a cut to 4
		// characters. Typing or pasting "ab12c" ends up as "AB12".
		etLicenseKey1.setFilters(new InputFilter[]{filter, new InputFilter.AllCaps(), new InputFilter.LengthFilter(4)});
		etLicenseKey1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int length = editable.length();
				// The length filter caps the box at 4, so reaching 4 means the box is full and
				// focus moves on to the next box.
				if (length == 4) {
					etLicenseKey2.requestFocus();
				}
			}
		});
		etLicenseKey1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Runs on every touch event and empties the box. Returning false leaves the touch
				// unconsumed, so the EditText still places the cursor and opens the keyboard.
				etLicenseKey1.setText("");
				return false;
			}
		});

		etLicenseKey2 = (EditText) mRootView.findViewById(R.id.etLicKey2);
		etLicenseKey2.setFilters(new InputFilter[]{filter, new InputFilter.AllCaps(), new InputFilter.LengthFilter(4)});
		etLicenseKey2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int length = editable.length();
				if (length == 4) {
					etLicenseKey3.requestFocus();
				}
			}
		});
		etLicenseKey2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				etLicenseKey2.setText("");
				return false;
			}
		});

		etLicenseKey3 = (EditText) mRootView.findViewById(R.id.etLicKey3);
		etLicenseKey3.setFilters(new InputFilter[]{filter, new InputFilter.AllCaps(), new InputFilter.LengthFilter(4)});
		etLicenseKey3.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int length = editable.length();
				if (length == 4) {
					// The last box has no box after it, so filling it closes the keyboard instead
					// of moving focus.
					hideKeyboard();
				}
			}
		});
		etLicenseKey3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				etLicenseKey3.setText("");
				return false;
			}
		});
		etLicenseKey3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Identifier of the action. This will be either the identifier you supplied, or EditorInfo.IME_NULL if being called due to the enter key being pressed.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					hideKeyboard();
				}
				return false;
				// Return true if you have consumed the action, else false.
			}
		});
		// endregion

		btnActivate = (Button) mRootView.findViewById(R.id.btnActivate);

		viewFurther = (View) mRootView.findViewById(R.id.furtherInfo);

		tvNoPacket = (TextView) mRootView.findViewById(R.id.tvNoPacket);
		tvHowToGetPacket = (TextView) mRootView.findViewById(R.id.tvHowToGetPacket);
		tvMPPFeatures = (TextView) mRootView.findViewById(R.id.tvMPPFeatures);
		tvActivation = (TextView) mRootView.findViewById(R.id.tvActivation);


		btnActivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				hideKeyboard();

				tryLicensing();
			}
		});

		viewFurther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the address held in the string resource through ServiceFeatures.
				ServiceFeatures.openUrl(getActivity(), getString(R.string.activate_further_info_url));
			}
		});

		// Texts are set first; init then clears the three boxes and gives the first box focus.
		setLocalizedTexts();
		init();
		return mRootView;
	}

	private void tryLicensing() {
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Activity.MODE_PRIVATE);
		// An empty string here means no device address has been stored yet, and the check below
		// then refuses licensing.
		String macAddr = prefs.getString(getString(R.string.pref_key_lastConnectedMAC), "");

		// The three parts are joined without separators, so the key has 12 characters only when
		// every box is full. For example, "ABCD" + "EF12" + "34" gives 10 characters and leads to
		// the invalid-key hint.
		String licenseKey = etLicenseKey1.getText().toString();
		licenseKey += etLicenseKey2.getText().toString();
		licenseKey += etLicenseKey3.getText().toString();

		if (((E3XMainActivity) getActivity()).isMMIConnected() && !macAddr.equals("")) {
			// success -> request license packet.
			// Timeout is 6 seconds
			if (licenseKey.length() == 12) {
				// Show loading screen as device interaction can take some time
				((E3XMainActivity) getActivity()).showPleaseWaitDialog();
				// Fallback that closes the wait dialog after 6000 ms even if the request never
				// answers. When the reply arrives first, dismissPleaseWaitDialog is called twice.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						((E3XMainActivity) getActivity()).dismissPleaseWaitDialog();
					}
				}, 6000);

				// Only a successful reply passes its packet on through setLicensingPending. A
				// failed reply just closes the wait dialog.
				E3XLicenseManager.getInstance(E3XApplication.getApplication()).requestLicenseInformation(macAddr, licenseKey, new E3XLicenseManager.LicenseRequestInterface() {
					@Override
					public void onLicenseRequestCompleted(String licensePacket, boolean success) {
						((E3XMainActivity) getActivity()).dismissPleaseWaitDialog();
						if (success) {
							E3XCommunication.getInstance().setLicensingPending(licensePacket, false);
						}
					}
				});
			} else {
				// Confirming the hint clears all three boxes so the key can be typed again from
				// the start.
				HintDialog.show(getActivity(), getString(R.string.enter_valid_key), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						etLicenseKey1.setText("");
						etLicenseKey2.setText("");
						etLicenseKey3.setText("");
					}
				});
			}
		} else {
			// show dialog that we first need to connect before licensing can happen
			((E3XMainActivity) getActivity()).showConnectFirstDialog();
		}
	}

	private void setLocalizedTexts() {
		try {
			// Any exception, such as getActivity() returning null once the fragment is detached,
			// is printed and the texts stay as they were.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnActivate.setText(R.string.activate);
					tvNoPacket.setText(R.string.no_mob_plus_packet);
					tvHowToGetPacket.setText(R.string.how_to_get_packet);

                    // 0 = km/h, 1 = mph
                    switch (E3XApplication.getApplication().getActiveUnit()) {
                        // A unit value other than 0 or 1 matches no case and leaves the features
                        // text unchanged.
                        case 0:
                            // The string resource is a format template whose placeholder receives
                            // the speed text for the active unit.
                            tvMPPFeatures.setText(String.format(getString(R.string.mpp_features_text), getString(R.string.high_speed_kmh)));
                            break;
                        case 1:
                            tvMPPFeatures.setText(String.format(getString(R.string.mpp_features_text), getString(R.string.high_speed_mph)));
                            break;

                    }

					tvActivation.setText(R.string.mpp_activation);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The fragment is shown and hidden rather than recreated, so showing it again refreshes the
	 * texts and resets the key boxes.
	 */
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			setLocalizedTexts();
			init();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		init();
	}

	/**
	 * Clears the key fields and focuses the first one
	 */
	public void init() {
		// The try also covers calls made before onCreateView, when the fields are still null, and
		// calls made while detached.
		try {
			etLicenseKey1.setText("");
			etLicenseKey2.setText("");
			etLicenseKey3.setText("");
			etLicenseKey1.requestFocus();
			// Panning keeps the focused box visible above the keyboard instead of resizing the
			// layout.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// getCurrentFocus() returns null when no view has focus. The resulting
			// NullPointerException is caught and the keyboard is left as it is.
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (NullPointerException e) {
			// nothing here
		}
	}
}
