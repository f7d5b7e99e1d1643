/*
 * Shows the cockpit main screen with data read from E3XMMIData: battery state of charge with a
 * matching battery image, one switchable remaining value, and the active drive mode highlighted
 * among four labels. The remaining value is the range, the remaining charge time or a rounded
 * end-of-run clock time. onCreateView inflates the layout and wires two tabs to other fragments
 * and two arrows that cycle mActiveRemainingMode. onResume, or showing a hidden fragment, starts a
 * timer whose ticks call updateFragment, which repaints through updateDriveMode and updateSOC;
 * onPause and hiding stop it. setLocalizedTexts sets the label and unit for the current mode and
 * updateSOC fills in the matching value, so both run again whenever the mode changes.
 */
package de.synevia.efix_e35.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.MyTimer;
import de.synevia.efix_e35.mmi.E3XMMIData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CockpitMainFragment extends Fragment {
	SharedPreferences sharedPreferences;

	private ImageView ivBattery;
	private TextView tvSOCLabel;
	private TextView tvSOCValue;
	private TextView tvRemainingValue;
	private TextView tvRemainingUnit;
	private TextView tvRemainingLabel;
	private TextView tvDriveModeLabel;
	private TextView tvDriveModeTour;
	private TextView tvDriveModeEco;
	private TextView tvDriveModeSport;
	private TextView tvDriveModeSpeed;
	private ImageView ivArrowLeft;
	private ImageView ivArrowRight;
	private View mRootView;

	/**
	 * Single shared instance, created lazily by getInstance and never cleared in this class.
	 */
	private static CockpitMainFragment mInstance;
	LayoutInflater mInflater;
	ViewGroup mContainer;
	CockpitMainFragment mFragment;

	private ImageView middleTab;
	private ImageView rightTab;

	/**
	 * Selected remaining value. The arrow handlers step it through the enum order, and
	 * setLocalizedTexts and updateSOC both branch on it. Each new instance starts at range.
	 */
	private RemainingMode mActiveRemainingMode = RemainingMode.REMAINING_RANGE; // or: REMAINING_CHARGE_TIME, REMAINING_RUN_TIME

	/**
	 * Refresh timer. It is non-null only between a start in onResume or onHiddenChanged and a stop
	 * in onPause or on hiding.
	 */
	private MyTimer screenUpdateTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {

		mInflater = inflater;
		mContainer = container;
		mFragment = this;

		// With attachToRoot false, the returned view is added to container by the fragment
		// machinery rather than here.
		mRootView = inflater.inflate(R.layout.cockpit_main_fragment, container, false);

		tvSOCLabel = mRootView.findViewById(R.id.tvSOC);
		ivBattery = mRootView.findViewById(R.id.ivSOCVisual);
		tvSOCValue = mRootView.findViewById(R.id.lblSOC);

		tvRemainingLabel = mRootView.findViewById(R.id.tvRemaining);
		tvRemainingValue = mRootView.findViewById(R.id.tvRemainingValue);
		tvRemainingUnit = mRootView.findViewById(R.id.tvRemainingUnit);

		tvDriveModeLabel = mRootView.findViewById(R.id.tvDriveMode);
		tvDriveModeTour = mRootView.findViewById(R.id.tvDriveModeTour);
		tvDriveModeEco = mRootView.findViewById(R.id.tvDriveModeEco);
		tvDriveModeSport = mRootView.findViewById(R.id.tvDriveModeSport);
		tvDriveModeSpeed = mRootView.findViewById(R.id.tvDriveModeSpeed);

		middleTab = mRootView.findViewById(R.id.iv_drivebar_middle);
		rightTab = mRootView.findViewById(R.id.iv_drivebar_right);

		ivArrowLeft = mRootView.findViewById(R.id.ivRemainingArrowLeft);
		ivArrowRight = mRootView.findViewById(R.id.ivRemainingArrowRight);

		// The middle tab opens the tour fragment and the right tab the tour list, both through the
		// main activity held by the application object.
		middleTab.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View view){
	            E3XApplication.getApplication().getMainActivity().showFragment(E3XMainActivity.FragmentIndex.COCKPITTOURFRAGMENT, false);
	        }
	    });

		rightTab.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View view){
	            E3XApplication.getApplication().getMainActivity().showFragment(E3XMainActivity.FragmentIndex.COCKPITTOURLISTFRAGMENT, false);
	        }
	    });

		sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

		ivArrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Set previous remaining value mode (wrap around)
				setPreviousRemainingMode();
			}
		});

		ivArrowRight.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Set next remaining value mode (wrap around)
				setNextRemainingMode();
			}
		});

		return mRootView;
	}

	/**
	 * Steps back one mode: CHARGE_TIME goes to RANGE, RUN_TIME to CHARGE_TIME, and RANGE wraps to
	 * the last value, RUN_TIME. It then relabels and repaints at once instead of waiting for the
	 * next timer tick.
	 */
	private void setPreviousRemainingMode() {
		// Switching on ordinal ties these cases to the declaration order of RemainingMode, so
		// reordering or adding values changes the cycle.
		switch (mActiveRemainingMode.ordinal()) {
			case 1: // Remaining charge time
				mActiveRemainingMode = 
						RemainingMode.values()[mActiveRemainingMode.ordinal() - 1];
				break;
			case 2: // Remaining run time
				mActiveRemainingMode = 
						RemainingMode.values()[mActiveRemainingMode.ordinal() - 1];
				break;
			default: // Wrap around from remaining range
				mActiveRemainingMode = 
						RemainingMode.values()[RemainingMode.values().length - 1];
		}
		setLocalizedTexts();
		updateFragment();
	}

	/**
	 * Steps forward: RANGE goes to CHARGE_TIME, CHARGE_TIME to RUN_TIME, and any other ordinal
	 * back to index 0, RANGE.
	 */
	private void setNextRemainingMode() {
		switch (mActiveRemainingMode.ordinal())	{
			case 0: // Remaining range
				mActiveRemainingMode = 
						RemainingMode.values()[mActiveRemainingMode.ordinal() + 1];
				break;
			case 1: // Remaining charge time
				mActiveRemainingMode = 
						RemainingMode.values()[mActiveRemainingMode.ordinal() + 1];
				break;
			default: // Wrap around from remaining run time 
				mActiveRemainingMode = RemainingMode.values()[0];
				break;
		}
		setLocalizedTexts();
		updateFragment();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The null check makes a pause harmless after hiding has already stopped and cleared the
		// timer.
		if (this.screenUpdateTimer != null) {
			screenUpdateTimer.stopTimer();
			screenUpdateTimer = null;
		}
	}

	public static CockpitMainFragment getInstance() {
		if (mInstance == null) {
			mInstance = new CockpitMainFragment();
		}
		return mInstance;
	}


	/**
	 * The declaration order defines the arrow cycle and the ordinal cases in both mode-stepping
	 * methods.
	 */
	private enum RemainingMode {
		REMAINING_RANGE,		// Remaining range
		REMAINING_CHARGE_TIME,	// Remaining charge time
		REMAINING_RUN_TIME,		// Remaining run time
	}

	/**
	 * tvSOCLabel is set on the calling thread while the other labels are posted to the UI thread.
	 * Every caller in this class is a lifecycle callback or a click handler.
	 */
	private void setLocalizedTexts() {
		tvSOCLabel.setText(R.string.battery_status);

		try
		{
			// getActivity returns null once the fragment is detached. The exception this causes is
			// caught and printed, and the SOC and drive mode check below still runs.
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					switch (mActiveRemainingMode) {
						case REMAINING_RANGE:
							// An active unit other than KM or MI leaves tvRemainingUnit as it was.
							switch (E3XApplication.getApplication().getActiveUnit()) {
								case ServiceMainFragment.KM: // Metric
									tvRemainingUnit.setText(R.string.km);
									break;
								case ServiceMainFragment.MI: // Imperial
									tvRemainingUnit.setText(R.string.mi);
									break;
							}
							tvRemainingLabel.setText(R.string.range);
							break;
						case REMAINING_CHARGE_TIME:
							tvRemainingLabel.setText(R.string.remChargeTime);
							tvRemainingUnit.setText(R.string.h);
							break;
						case REMAINING_RUN_TIME:
							tvRemainingLabel.setText(R.string.remRunTime);
							tvRemainingUnit.setText(R.string.oclock);
							break;
					}
					tvDriveModeLabel.setText(R.string.driveMode);
					tvDriveModeTour.setText(R.string.drivemode_tour);
					tvDriveModeEco.setText(R.string.drivemode_eco);
					tvDriveModeSport.setText(R.string.drivemode_sport);
					tvDriveModeSpeed.setText(R.string.drivemode_speed);
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Values are filled here only while connected. Otherwise they keep what they last showed
		// until the next updateFragment.
		if (E3XApplication.getApplication().getMainActivity().isMMIConnected()) {
			updateSOC();
			updateDriveMode();
		}
	}

	@Override
	public void onResume() {
		// An existing timer is not stopped here, because onPause has normally stopped and cleared
		// it. onHiddenChanged replaces any timer started while the fragment was hidden.
		super.onResume();

		// Start update timer (every 1000 ms)
	    screenUpdateTimer = new MyTimer(1000, true, new MyTimer.MyTimerListener() {
			@Override
			public void timerExceeded() {
				updateFragment();
			}
		});
	    screenUpdateTimer.start();

	    // Set all localized texts
		setLocalizedTexts();

		// Paints values immediately, so the screen does not wait a full second for the first tick.
		updateFragment();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Showing the fragment again replaces the refresh timer, one that onResume started while
		// hidden included. Hiding it stops the timer and drops the reference.
		if (!hidden) {
			setLocalizedTexts();	
			if (this.screenUpdateTimer != null) {
				screenUpdateTimer.stopTimer();
			}
			screenUpdateTimer = new MyTimer(1000, true, new MyTimer.MyTimerListener() {
				@Override
				public void timerExceeded() {
					updateFragment();
				}
			});
			screenUpdateTimer.start();
		} else {
			if (this.screenUpdateTimer != null) {
				screenUpdateTimer.stopTimer();
				screenUpdateTimer = null;
			}
		}
	}
	
	/**
	 * Runs on every timer tick and after each mode change. The check against COCKPITMAINFRAGMENT
	 * skips the repaint while another fragment is active. A null activity after detaching throws
	 * inside the try, and the exception is only printed.
	 */
	private void updateFragment() {
		try {
			if (((E3XMainActivity)getActivity()).getActiveFragment() == E3XMainActivity.FragmentIndex.COCKPITMAINFRAGMENT) {
				// Both helpers post their own work to the UI thread, so this outer post only
				// queues them.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						updateDriveMode();
						updateSOC();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Highlights at most one of the four labels in efix_blue. STANDARD marks the Tour label, while
	 * ECO, SPORT and SPEED mark their own. NOT_DEF, EXTERN, INDIVIDUAL and a lost connection leave
	 * all four grey.
	 */
	private void updateDriveMode() {
		try
		{
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The connection is checked inside the posted runnable, so the colors match
					// the state at paint time.
					if (E3XApplication.getApplication().getMainActivity().isMMIConnected()) {
						switch (E3XMMIData.getInstance().getDriveMode()) {
							case NOT_DEF:
								tvDriveModeTour.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeEco.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSport.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSpeed.setTextColor(getResources().getColor(R.color.dark_text_grey));
								break;
							case EXTERN:
								tvDriveModeTour.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeEco.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSport.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSpeed.setTextColor(getResources().getColor(R.color.dark_text_grey));
								break;
							case STANDARD:
								tvDriveModeTour.setTextColor(getResources().getColor(R.color.efix_blue));
								tvDriveModeEco.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSport.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSpeed.setTextColor(getResources().getColor(R.color.dark_text_grey));
								break;
							case ECO:
								tvDriveModeTour.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeEco.setTextColor(getResources().getColor(R.color.efix_blue));
								tvDriveModeSport.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSpeed.setTextColor(getResources().getColor(R.color.dark_text_grey));
								break;
							case SPORT:
								tvDriveModeTour.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeEco.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSport.setTextColor(getResources().getColor(R.color.efix_blue));
								tvDriveModeSpeed.setTextColor(getResources().getColor(R.color.dark_text_grey));
								break;
							case SPEED:
								tvDriveModeTour.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeEco.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSport.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSpeed.setTextColor(getResources().getColor(R.color.efix_blue));
								break;
							case INDIVIDUAL:
								tvDriveModeTour.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeEco.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSport.setTextColor(getResources().getColor(R.color.dark_text_grey));
								tvDriveModeSpeed.setTextColor(getResources().getColor(R.color.dark_text_grey));
								break;
						}
					} else {
						tvDriveModeTour.setTextColor(getResources().getColor(R.color.dark_text_grey));
						tvDriveModeEco.setTextColor(getResources().getColor(R.color.dark_text_grey));
						tvDriveModeSport.setTextColor(getResources().getColor(R.color.dark_text_grey));
						tvDriveModeSpeed.setTextColor(getResources().getColor(R.color.dark_text_grey));
					}
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the SOC once and captures it in a final local, so the image, the percent text and the
	 * charge or run time estimates all use the same value. Every branch below sets both
	 * tvRemainingValue and tvRemainingUnit, so switching modes does not leave a stale unit.
	 */
	private void updateSOC() {
		// Get actual soc
		final int soc = E3XMMIData.getInstance().getSoc();

		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run() {

					// INVALID marks an unknown value
					if (soc != E3XMMIData.INVALID) {
						// Connected and disconnected states pick different image sets through
						// getAkkuImgResID.
						ivBattery.setImageResource(getAkkuImgResID(soc, ((E3XMainActivity)getActivity()).isMMIConnected()));
						final String socText = soc + "%";
						SpannableString ss1 = new SpannableString(socText);
						// The span stops one character before the end so only the digits are
						// doubled. For 85 the text "85%" enlarges "85" and leaves "%" at normal
						// size.
						ss1.setSpan(new RelativeSizeSpan(2f), 0, socText.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvSOCValue.setText(ss1);
					} else {
						// An unknown SOC shows the level-0 image from the disconnected set. The
						// span over the first three characters doubles " - " but not "%".
						ivBattery.setImageResource(getAkkuImgResID(0, false));
						final String socText = " - %";
						SpannableString ss1 = new SpannableString(socText);
						ss1.setSpan(new RelativeSizeSpan(2f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvSOCValue.setText(ss1);
					}

					switch (mActiveRemainingMode) {
						case REMAINING_RANGE:
							// INVALID marks an unknown range. The unit is still set so that a
							// placeholder sits next to the correct unit.
							if (E3XMMIData.getInstance().getRemainingRange() == E3XMMIData.INVALID) {
								tvRemainingValue.setText(" - ");
								switch (E3XApplication.getApplication().getActiveUnit()) {
									case ServiceMainFragment.KM: // Metric
										tvRemainingUnit.setText(getString(R.string.km));
										break;
									case ServiceMainFragment.MI: // Imperial
										tvRemainingUnit.setText(getString(R.string.mi));
										break;
								}
							} else {
								String remainingRangeText;
								switch (E3XApplication.getApplication().getActiveUnit()) {
									case ServiceMainFragment.KM: // Metric
										// The raw range is in tenths of a km, and INVALID means
										// unknown. For example, 1234 gives "123.4" km, or 1234 *
										// 0.1 / 1.609344 = 76.7 mi. The comma is replaced so that
										// locales with a decimal comma still show a point.
										remainingRangeText = String.format("%.1f", ((double) E3XMMIData.getInstance().getRemainingRange() * 0.1d)).replace(",", ".");
										SpannableString ss = new SpannableString(remainingRangeText);
										// Ending the span two characters early enlarges the
										// whole-number part and leaves the decimal at normal size:
										// "123.4" enlarges "123" but not ".4".
										ss.setSpan(new RelativeSizeSpan(2.1f), 0, remainingRangeText.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										tvRemainingValue.setText(ss);
										tvRemainingUnit.setText(getString(R.string.km));
										break;
									case ServiceMainFragment.MI: // Imperial
										remainingRangeText = String.format("%.1f", ((double) E3XMMIData.getInstance().getRemainingRange() * 0.1d / 1.609344d)).replace(",", ".");
										SpannableString ssMiles = new SpannableString(remainingRangeText);
										ssMiles.setSpan(new RelativeSizeSpan(2.1f), 0, remainingRangeText.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										tvRemainingValue.setText(ssMiles);
										tvRemainingUnit.setText(getString(R.string.mi));
										break;
								}
							}
							break;
						case REMAINING_CHARGE_TIME:
							// Calculate remaining charge time
							if (soc == E3XMMIData.INVALID) {
								tvRemainingValue.setText(" - ");
								tvRemainingUnit.setText(getString(R.string.h));
							} else {
								// calcRemainingChargeTime returns minutes, which are split into
								// hours and leftover minutes. For example, 125 gives 2 hours and 5
								// minutes, shown as "02:05" with the unit h.
								int remainingMinutes = E3XMMIData.calcRemainingChargeTime(soc);
								long hours = TimeUnit.MINUTES.toHours(remainingMinutes);
								remainingMinutes -= TimeUnit.HOURS.toMinutes(hours);
								String time = String.format("%02d:%02d", hours, remainingMinutes);
								SpannableString ss = new SpannableString(time);
								ss.setSpan(new RelativeSizeSpan(2.1f), 0, time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								tvRemainingValue.setText(ss);
								tvRemainingUnit.setText(getString(R.string.h));
							}
							break;
						case REMAINING_RUN_TIME:
							// Calculate remaining run time
							if (soc == E3XMMIData.INVALID) {
								tvRemainingValue.setText(" - ");
								tvRemainingUnit.setText(getString(R.string.oclock));
							} else {
								// calcRemainingRunTime gives minutes from now. The long cast keeps
								// the millisecond product in long arithmetic. The result is an
								// absolute clock time, not a duration.
								Date drivingEndTime = new Date(System.currentTimeMillis() + (long) E3XMMIData.calcRemainingRunTime(soc) * 1000 * 60);
								Calendar cal = Calendar.getInstance();
								cal.setTime(drivingEndTime);
								int min = cal.get(Calendar.MINUTE);
								// Round the end time to the nearest half hour
								Date roundedEndTime;
								// Minutes 0 to 15 round down to the full hour, so 14:10 becomes
								// 14:00. Minutes 16 to 45 become :30, so 14:20 becomes 14:30.
								// Anything above 45 goes to the next full hour, so 14:50 becomes
								// 15:00.
								if (min <= 15) {
									roundedEndTime = new Date(drivingEndTime.getTime() - (long) min * 60 * 1000);
								} else if (min <= 45) {
									cal.set(Calendar.MINUTE, 30);
									roundedEndTime = new Date(cal.getTimeInMillis());
								} else {
									// Setting minute 0 and then adding an hour moves into the next
									// day when needed. For example, 23:50 becomes 00:00 on the
									// following date, which the unit view then shows.
									cal.set(Calendar.MINUTE, 0);
									roundedEndTime = new Date(cal.getTimeInMillis() + 60 * 60 * 1000);
								}
								// Both formatters use the default time zone. The date goes into
								// the unit view in place of a unit, while the time is the enlarged
								// value.
								SimpleDateFormat timeSdf = new SimpleDateFormat(" HH:mm ");
								SimpleDateFormat dateSdf = new SimpleDateFormat("dd.MM.yyyy");
								final String timeStamp = timeSdf.format(roundedEndTime);
								SpannableString ss = new SpannableString(timeStamp);
								ss.setSpan(new RelativeSizeSpan(2.1f), 0, timeStamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								tvRemainingValue.setText(ss);
								tvRemainingUnit.setText(dateSdf.format(roundedEndTime));
							}
							break;
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a drawable name from the rounded SOC and looks it up by name in the app package.
	 * getIdentifier returns 0 when no drawable has that name. For example, SOC 42 while connected
	 * gives batterylevel45, and SOC 0 while disconnected gives batterylevel0_nc.
	 */
	private int getAkkuImgResID(int soc, boolean connected){
		// Round soc up to the next multiple of 5
		int socModulo5 = ((soc + 4) / 5) * 5;
		return connected ?
				getActivity().getResources().getIdentifier("batterylevel" + socModulo5, "drawable", getActivity().getPackageName()) :
				getActivity().getResources().getIdentifier("batterylevel" + socModulo5 + "_nc", "drawable", getActivity().getPackageName());
	}
	 
}
