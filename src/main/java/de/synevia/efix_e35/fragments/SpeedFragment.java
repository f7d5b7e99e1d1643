/*
 * Shows whether speed mode is on and lets the user ask the connected MMI to turn it on or off,
 * with labels in km/h or mph by the active unit. A tap on the switch frame never changes the
 * switch directly: it only sets a pending flag in E3XCommunication, and the switch follows
 * E3XMMIData on the next refresh. While resumed and visible, a MyTimer calls updateFragment
 * repeatedly, and onPause or hiding stops it. A reset button clears license state, requests a
 * disconnect and reselects the speed module.
 */
package de.synevia.efix_e35.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.MyTimer;
import de.synevia.efix_e35.helpers.TwoButtonDialog;
import de.synevia.efix_e35.mmi.E3XCommunication;
import de.synevia.efix_e35.mmi.E3XLicenseManager;
import de.synevia.efix_e35.mmi.E3XMMIData;
import de.synevia.log.AL;

public class SpeedFragment extends Fragment {
	/**
	 * Shared instance handed out by getInstance and cleared in onDestroy, so a later call builds a
	 * new fragment.
	 */
	private static SpeedFragment mInstance;
	private View mRootview;
	private View frameSwSpeed;
	private SwitchCompat swSpeedState;
	private TextView tvSpeedValue;
	private TextView tvSpeedHeading;
	private TextView tvSpeedWarn;
	private MyTimer screenUpdateTimer;
	private Button btnReset;
	SpeedFragment mSpeedFragment;
	ViewGroup mContainer;
	LayoutInflater mInflater;
	SharedPreferences sharedPreferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
		mInflater = inflater;
		mContainer = container;
		mSpeedFragment = this;
		mRootview = inflater.inflate(R.layout.fragment_speed, container, false);
		swSpeedState = (SwitchCompat) mRootview.findViewById(R.id.swSpeed);
		frameSwSpeed = mRootview.findViewById(R.id.frameSwSpeed);
		frameSwSpeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current MMI state decides the direction: enabled means a disable request
				// goes out at once, with no confirmation.
				if (E3XMMIData.getInstance().isSpeedEnabled()) {
					E3XCommunication.getInstance().setDisableSpeedPending(true);
					AL.e("E3X", "Want to disable Speed");
				} else {
					String speedWarn = "", trueButton = "", falseButton = "";
					// active unit: 0 = km, 1 = miles
					switch (E3XApplication.getApplication().getActiveUnit()) {
					case ServiceMainFragment.KM:
						// The question is formatted with three values: low speed, high speed, then
						// low speed again.
						speedWarn = String.format(getString(R.string.speedWarnQuestion), getString(R.string.low_speed_kmh), getString(R.string.high_speed_kmh), getString(R.string.low_speed_kmh));
						trueButton = String.format(getString(R.string.go_fast), getString(R.string.high_speed_kmh));
						falseButton = String.format(getString(R.string.keep_slow), getString(R.string.low_speed_kmh));
						break;
					case ServiceMainFragment.MI:
						speedWarn = String.format(getString(R.string.speedWarnQuestion), getString(R.string.low_speed_mph), getString(R.string.high_speed_mph), getString(R.string.low_speed_mph));
						trueButton = String.format(getString(R.string.go_fast), getString(R.string.high_speed_mph));
						falseButton = String.format(getString(R.string.keep_slow), getString(R.string.low_speed_mph));
						break;
					default:
						break;
					}
					TwoButtonDialog.show(getActivity(), speedWarn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button sends the enable request; the negative
							// button or dismissing the dialog leaves the speed unchanged.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								E3XCommunication.getInstance().setEnableSpeedPending(true);
							}
						}
					}, trueButton, falseButton);
					AL.e("E3X", "Want to enable Speed");
				}
			}
		});
		btnReset = (Button) mRootview.findViewById(R.id.btnReset);
		btnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both the MMI and the app license states are reset, the app state to code 0 with
				// an empty string, before the disconnect request is flagged.
				E3XLicenseManager.getInstance(E3XApplication.getApplication()).resetMMILicenseState();
				E3XLicenseManager.getInstance(E3XApplication.getApplication()).setAppLicenseState((byte) 0, "");
				E3XCommunication.getInstance().setDisconnectPending(true);
				((E3XMainActivity) getActivity()).selectModule(E3XMainActivity.Module.MODULE_SPEED);
				((E3XMainActivity) getActivity()).invalidateOptionsMenu();
			}
		});
		tvSpeedHeading = (TextView) mRootview.findViewById(R.id.tvSpeedHeading);
		tvSpeedWarn = (TextView) mRootview.findViewById(R.id.tvWarning);
		tvSpeedValue = (TextView) mRootview.findViewById(R.id.tvSpeedState);
		return mRootview;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stopping and nulling the timer means onResume and onHiddenChanged always start from a
		// fresh one and no refresh runs while paused.
		if (screenUpdateTimer != null) {
			screenUpdateTimer.stopTimer();
			screenUpdateTimer = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The next activity creates its own, so this one and its views are not kept.
		if (mInstance == this) mInstance = null;
	}

	public static SpeedFragment getInstance() {
		if (mInstance == null) {
			mInstance = new SpeedFragment();
		}
		return mInstance;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes once at once so the view is filled before the first timer callback.
		updateFragment();
		screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
			@Override
			public void timerExceeded() {
				updateFragment();
			}
		});
		// With no MMI connection while this fragment is active, the cockpit module is selected
		// instead; the timer is still started below.
		if (!((E3XMainActivity) getActivity()).isMMIConnected()) {
			if (((E3XMainActivity) getActivity()).getActiveFragment() == E3XMainActivity.FragmentIndex.SPEEDFRAGMENT) {
				((E3XMainActivity) getActivity()).selectModule(E3XMainActivity.Module.MODULE_COCKPIT);
			}
		}
		screenUpdateTimer.start();
	}//onResume()

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Becoming visible repeats the onResume steps, replacing a timer that onResume started
		// while hidden; being hidden stops the timer like onPause.
		if (!hidden) {
			updateFragment();
			// The old timer is stopped before being replaced, so two timers never refresh the view
			// at the same time.
			if (screenUpdateTimer != null) {
				screenUpdateTimer.stopTimer();
			}
			screenUpdateTimer = new MyTimer(500, true, new MyTimer.MyTimerListener() {
				@Override
				public void timerExceeded() {
					updateFragment();
				}
			});
			if (!((E3XMainActivity) getActivity()).isMMIConnected()) {
				if (((E3XMainActivity) getActivity()).getActiveFragment() == E3XMainActivity.FragmentIndex.SPEEDFRAGMENT) {
					((E3XMainActivity) getActivity()).selectModule(E3XMainActivity.Module.MODULE_COCKPIT);
				}
			}
			screenUpdateTimer.start();
		} else {
			if (screenUpdateTimer != null) {
				screenUpdateTimer.stopTimer();
				screenUpdateTimer = null;
			}
		}
	}//onHiddenChanged(boolean)

	private void updateFragment() {
		try {
			// Work is done only while the activity reports this fragment as active. If the
			// fragment is detached, getActivity returns null and the resulting
			// NullPointerException is caught and printed below.
			if (((E3XMainActivity) getActivity()).getActiveFragment() == E3XMainActivity.FragmentIndex.SPEEDFRAGMENT) {
				// call only in case this fragment is the active one
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLocalizedTexts();
						// The switch always reflects the MMI data, not the user's last tap; a
						// pending request shows only once the data changes.
						swSpeedState.setChecked(E3XMMIData.getInstance().isSpeedEnabled());
						// Enabled shows the high speed label and disabled the low one, chosen by
						// unit; any other unit code leaves the value text as it was.
						if (E3XMMIData.getInstance().isSpeedEnabled()) {
							switch (E3XApplication.getApplication().getActiveUnit()) {
							case ServiceMainFragment.KM:
								tvSpeedValue.setText(R.string.high_speed_kmh);
								break;
							case ServiceMainFragment.MI:
								tvSpeedValue.setText(R.string.high_speed_mph);
								break;
							default:
								break;
							}
						} else {
							switch (E3XApplication.getApplication().getActiveUnit()) {
							case ServiceMainFragment.KM:
								tvSpeedValue.setText(R.string.low_speed_kmh);
								break;
							case ServiceMainFragment.MI:
								tvSpeedValue.setText(R.string.low_speed_mph);
								break;
							default:
								break;
							}
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}//updateFragment()

	private void setLocalizedTexts() {
		try {
			// updateFragment calls this from inside its own UI-thread Runnable, and runOnUiThread
			// runs a Runnable at once when already on the UI thread, so the texts are set before
			// the switch is updated.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					tvSpeedHeading.setText(R.string.speedInc);
					switch (E3XApplication.getApplication().getActiveUnit()) {
					case ServiceMainFragment.KM:
						// The warning takes the low speed first, then the high speed, in the
						// active unit.
						tvSpeedWarn.setText(String.format(getString(R.string.speedWarn), getString(R.string.low_speed_kmh), getString(R.string.high_speed_kmh)));
						break;
					case ServiceMainFragment.MI:
						tvSpeedWarn.setText(String.format(getString(R.string.speedWarn), getString(R.string.low_speed_mph), getString(R.string.high_speed_mph)));
						break;
					default:
						break;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}//setLocalizedTexts()

}
