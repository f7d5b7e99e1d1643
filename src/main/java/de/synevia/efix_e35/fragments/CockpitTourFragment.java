/*
 * Shows the live tour cockpit: current, average and maximum speed, a distance-or-climb value and a
 * drive time, and a footer button that starts, pauses, resumes or ends a tour through TourManager.
 * The fragment observes TourManager between onResume and onPause, and each notification runs
 * updateTourState for the button and updateTourValues for the numbers. Arrow taps cycle the
 * DistMode and TimeMode fields and then call setLocalizedTexts, which relabels units and captions
 * for the active unit system and reloads the values. All view writes go through runOnUiThread, so
 * observer notifications may arrive on any thread.
 */
package de.synevia.efix_e35.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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
import de.synevia.efix_e35.tour.Tour;
import de.synevia.efix_e35.tour.TourManager;

import java.util.Observable;
import java.util.Observer;

public class CockpitTourFragment extends Fragment implements Observer {

    /**
     * Lazily created by getInstance and kept for the process, so callers always get the same
     * fragment object.
     */
    private static CockpitTourFragment mInstance;

    private View mRootView;

    //TourInformation-DistMode
    private enum DistMode {
        CURRENT_TOUR_DIST, TOTAL_DIST, CURRENT_TOUR_ASC
    }
    /**
     * Selects what the large distance field shows; the arrows cycle it in declaration order and
     * updateTourValues and setLocalizedTexts switch on it.
     */
    private DistMode mActiveDistMode = DistMode.CURRENT_TOUR_DIST;

    //TourInformation-TimeMode
    private enum TimeMode {
        CURRENT_TOUR_TIME, TOTAL_TIME
    }
    /**
     * Selects whether the time field shows the current tour time or the overall time from
     * TourManager.
     */
    private TimeMode mActiveTimeMode = TimeMode.CURRENT_TOUR_TIME;

    private View tourStateFooter;

    private MyTimer screenUpdateTimer;

    SharedPreferences sharedPreferences;

    CockpitTourFragment mFragment;

    ViewGroup mContainer;
    LayoutInflater mInflater;

    private ImageView leftTab;
    private ImageView rightTab;

    /**
     * Set while the end/pause/continue dialog is open so a second footer tap does not stack
     * another dialog; cleared when an item is chosen.
     */
    private boolean mShowingTourDialog = false;

    private ImageView ivDistArrowLeft;
    private ImageView ivDistArrowRight;
    private ImageView ivTimeArrowLeft;
    private ImageView ivTimeArrowRight;

    private TextView tvSpeedDigits;
    private TextView tvSpeedUnit;
    private TextView tvAvgSpeedDigits;
    private TextView tvAvgSpeedUnit;
    private TextView tvMaxSpeedDigits;
    private TextView tvMaxSpeedUnit;
    private TextView tvTimeDigits;
    private TextView tvTimeUnit;
    private TextView tvDistDigits;
    private TextView tvDistUnit;
    private TextView tvSpeed;
    private TextView tvDist;
    private TextView tvDriveTime;

    private ImageView ivTourControl;
    private TourManager mTourManager;
    private TextView tvTourStartStop;


    /**
     * Binds views and click handlers only; the observer, the tour-control icon listener and the
     * labels are set up in onResume, because the listener is removed again in onPause.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;
        mFragment = this;

        mRootView = inflater.inflate(R.layout.cockpit_tour_fragment, container, false);

        leftTab = (ImageView) mRootView.findViewById(R.id.iv_drivebar_left);
        rightTab = (ImageView) mRootView.findViewById(R.id.iv_drivebar_right);

        ivDistArrowLeft = (ImageView) mRootView.findViewById(R.id.ivDistArrowLeft);
        ivDistArrowRight = (ImageView) mRootView.findViewById(R.id.ivDistArrowRight);
        ivTimeArrowLeft = (ImageView) mRootView.findViewById(R.id.ivTimeArrowLeft);
        ivTimeArrowRight = (ImageView) mRootView.findViewById(R.id.ivTimeArrowRight);

        tourStateFooter = mRootView.findViewById(R.id.footerTourControl);
        tourStateFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tourControlClicked();
            }
        });

        leftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Left tab switches to the main cockpit and right tab to the tour list, both
                // through the main activity's showFragment.
                E3XApplication.getApplication().getMainActivity().showFragment(E3XMainActivity.FragmentIndex.COCKPITMAINFRAGMENT, false);

            }
        });
        rightTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                E3XApplication.getApplication().getMainActivity().showFragment(E3XMainActivity.FragmentIndex.COCKPITTOURLISTFRAGMENT, false);
            }
        });

        ivDistArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each arrow first moves the mode and then calls setLocalizedTexts, which both
                // changes the caption and unit and reloads the numbers for the new mode.
                setPreviousDistMode();
                setLocalizedTexts();
            }
        });

        ivDistArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNextDistMode();
                setLocalizedTexts();
            }
        });

        ivTimeArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreviousTimeMode();
                setLocalizedTexts();
            }
        });

        ivTimeArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNextTimeMode();
                setLocalizedTexts();
            }
        });

        tvSpeedDigits = (TextView) mRootView.findViewById(R.id.tvSpeedDigits);
        tvSpeedUnit = (TextView) mRootView.findViewById(R.id.tvSpeedUnit);

        tvAvgSpeedDigits = (TextView) mRootView.findViewById(R.id.tvAvgSpeedDigits);
        tvAvgSpeedUnit = (TextView) mRootView.findViewById(R.id.tvAvgSpeedUnit);

        tvMaxSpeedDigits = (TextView) mRootView.findViewById(R.id.tvMaxSpeedDigits);
        tvMaxSpeedUnit = (TextView) mRootView.findViewById(R.id.tvMaxSpeedUnit);

        tvTimeDigits = (TextView) mRootView.findViewById(R.id.tvTimeDigits);
        tvTimeUnit = (TextView) mRootView.findViewById(R.id.tvTimeUnit);

        tvDistDigits = (TextView) mRootView.findViewById(R.id.tvDistLargeDigits);
        tvDistUnit = (TextView) mRootView.findViewById(R.id.tvDistUnit);

        tvSpeed = (TextView) mRootView.findViewById(R.id.tvSpeed);
        tvDist = (TextView) mRootView.findViewById(R.id.tvDistLabel);
        tvDriveTime = (TextView) mRootView.findViewById(R.id.tvTimeLabel);

        ivTourControl = (ImageView) mRootView.findViewById(R.id.ivTourControl);
        tvTourStartStop = (TextView) mRootView.findViewById(R.id.tvTourStartStop);

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE);

        // Runs before mTourManager is assigned on the next line; updateTourValues fetches the
        // manager itself when the field is still null. With a null tour the per-tour values show
        // zero.
        updateTourValues(null);
        mTourManager = TourManager.getInstance(getActivity());
        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers it again.
        mTourManager.deleteObserver(this);
    }

    public static CockpitTourFragment getInstance(){
        if(mInstance == null) {
            mInstance = new CockpitTourFragment();
        }
        return mInstance;
    }

    private void setLocalizedTexts() {
        // Speed units use km/h for any unit other than MI, while the distance cases below use km
        // only when the unit is exactly KM and miles otherwise.
        if (E3XApplication.getApplication().getActiveUnit() != ServiceMainFragment.MI) {
            tvSpeedUnit.setText(R.string.kmh);
            tvAvgSpeedUnit.setText(R.string.kmh);
            tvMaxSpeedUnit.setText(R.string.kmh);
        } else {
            tvSpeedUnit.setText(R.string.mph);
            tvAvgSpeedUnit.setText(R.string.mph);
            tvMaxSpeedUnit.setText(R.string.mph);
        }
        switch (mActiveDistMode) {
            case CURRENT_TOUR_DIST:
                if (E3XApplication.getApplication().getActiveUnit() == ServiceMainFragment.KM) {
                    tvDistUnit.setText(R.string.km);
                } else {
                    tvDistUnit.setText(R.string.mi);
                }
                tvDist.setText(R.string.tour_dist);
                break;
            case TOTAL_DIST:
                if (E3XApplication.getApplication().getActiveUnit() == ServiceMainFragment.KM) {
                    tvDistUnit.setText(R.string.km);
                } else {
                    tvDistUnit.setText(R.string.mi);
                }
                tvDist.setText(R.string.total_dist);
                break;
            // Climb is shown in metres or feet, matching the 3.28084 factor applied in
            // updateTourValues.
            case CURRENT_TOUR_ASC:
                if (E3XApplication.getApplication().getActiveUnit() == ServiceMainFragment.KM) {
                    tvDistUnit.setText(R.string.m);
                } else {
                    tvDistUnit.setText(R.string.ft);
                }
                tvDist.setText(R.string.tour_hm);
                break;
            default:
                break;
        }
        switch (mActiveTimeMode) {
            case CURRENT_TOUR_TIME:
                tvDriveTime.setText(R.string.tour_time);
                break;
            case TOTAL_TIME:
                tvDriveTime.setText(R.string.total_time);
                break;
            default:
                break;
        }
        tvTimeUnit.setText(R.string.h);
        tvSpeed.setText(R.string.speed);

        // Ends by reloading the values so digits and units always change together.
        updateTourValues(mTourManager.getCurrentTour());
    }

    /**
     * Called on each onResume; it sets the listener again on the same view, which replaces the
     * earlier one.
     */
    private void setupViews(){
        ivTourControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tourControlClicked();
            }
        });
    }
    /**
     * Branches on the integer state from TourManager: 0 starts a tour, 2 resumes one, and 1 or 4
     * open a non-cancelable dialog with end, pause and continue.
     */
    private void tourControlClicked() {
        switch (mTourManager.getCurrentTourState()) {
            case 0:
                mTourManager.tryToStartTour();
                // After a start attempt the labels and values are reloaded for the tour the
                // manager now reports, then updateTourState below refreshes the button.
                setLocalizedTexts();
                break;
            case 2:
                mTourManager.resumeTour();
                updateTourState();
                // Returns here because updateTourState has already been called for this branch.
                return;
            // states 1 and 4 ask how to proceed with the active tour
            case 1:
            case 4: {
                AlertDialog.Builder tourStoppedAlertBuilder = new AlertDialog.Builder(getActivity());
                tourStoppedAlertBuilder.setItems(new CharSequence[]{getString(R.string.endTour), getString(R.string.pauseTour), getString(R.string.continueTour)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared first so every choice, including continue (index 2, which does
                        // nothing else), reopens the way for a later dialog.
                        mShowingTourDialog = false;
                        // The 'which' argument contains the index position of the selected item
                        switch (which) {
                            case 0:
                                mTourManager.stopTour(true);
                                // The refresh of the button and the zeroed values is posted 100 ms
                                // later on this thread's looper instead of running straight after
                                // stopTour.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTourState();
                                        updateTourValues(null);
                                    }
                                }, 100);
                                break;
                            case 1:
                                mTourManager.pauseTour();
                                break;
                            default:
                                break;
                        }
                    }
                });
                if (!mShowingTourDialog) {
                    mShowingTourDialog = true;
                    // Not cancelable, so the dialog only closes through an item click, which is
                    // the only place mShowingTourDialog is reset.
                    tourStoppedAlertBuilder.setCancelable(false);
                    tourStoppedAlertBuilder.show();
                }
                break;
            }
            default:
                break;
        }
        updateTourState();
    }
    /**
     * Maps the manager's state to the footer icon and caption: states 0 and 2 show start, 1 and 4
     * show stop, other values leave the footer unchanged.
     */
    private void updateTourState() {
        switch (mTourManager.getCurrentTourState()) {
            case 0:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivTourControl.setImageResource(R.drawable.ico_start);
                        tvTourStartStop.setText(R.string.startTour);
                    }
                });
                // For state 0 the manager is also asked lastTourAvailable; its return value is not
                // used here.
                mTourManager.lastTourAvailable();
                break;
            case 2:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivTourControl.setImageResource(R.drawable.ico_start);
                        tvTourStartStop.setText(R.string.startTour);
                    }
                });
                break;
            case 1:
            case 4:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivTourControl.setImageResource(R.drawable.ico_stop);
                        tvTourStartStop.setText(R.string.stopTour);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the observer is added before setLocalizedTexts so later changes are seen, and
     * onPause removes it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupViews();
        mTourManager.addObserver(this);
        setLocalizedTexts();
        updateTourState();
    }

    /**
     * Hidden fragments keep their observer state, so showing one again refreshes labels, values
     * and the button by hand.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            setLocalizedTexts();
            updateTourState();

        }
    }

    /**
     * Observer callback from TourManager; refreshes the button, then the numbers for the manager's
     * current tour. A NullPointerException on the way is printed and dropped.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            updateTourState();
            if (mTourManager == null) {
                mTourManager = TourManager.getInstance(getContext());
            }
            updateTourValues(mTourManager.getCurrentTour());
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads distance, climb and time for the active modes, converts them to the active units and
     * writes styled strings to the views. A null tour yields zeros for the per-tour values, while
     * TOTAL modes still read the overall figures from the manager.
     */
    private void updateTourValues(Tour tour) {

        if (mTourManager == null) {
            mTourManager = TourManager.getInstance(getActivity());
        }

        String strDistLarge = null;
        long durationHours = 0;
        long durationMins = 0;
        long durationSecs = 0;
        long timeInMillis = 0;
        double distance = 0.0;
        double currentTourAsc = 0.0;
        switch (mActiveDistMode) {
            case CURRENT_TOUR_DIST:
                if (tour != null) {
                    double currTourDistanceInKilometers = tour.getTourDist();
                    // Rounds to the nearest 100 before the later division by 1000; e.g. 1,234
                    // becomes 1,200 and is shown as "1.2".
                    currTourDistanceInKilometers = Math.round(currTourDistanceInKilometers / 100D) * 100D;
                    distance = currTourDistanceInKilometers;
                }
                break;
            case TOTAL_DIST:
                distance = mTourManager.getOverallDistance();
                break;
            case CURRENT_TOUR_ASC:
                if (tour != null) {
                    currentTourAsc = tour.getAscAltMeters();
                }
                break;
            default:
                break;
        }
        switch (mActiveTimeMode) {
            case CURRENT_TOUR_TIME:
                if (tour != null) {
                    timeInMillis = tour.getTourTime();
                }
                break;
            case TOTAL_TIME:
                timeInMillis = mTourManager.getOverallTime();
                break;
            default:
                break;
        }

        //Time
        durationHours = timeInMillis / (1000*60*60);
        timeInMillis -= durationHours*(1000*60*60);
        durationMins = timeInMillis / (1000*60);
        timeInMillis -= durationMins*(1000*60);
        durationSecs = timeInMillis / (1000);

        double maxSpeed = 0.0;
        double avgSpeed = 0.0;

        double currentSpeed = 0.0; //km/h

        // Speeds stay 0.0 without a tour; all three speeds are multiplied by 3.6, so the raw speed
        // values are treated as per-second figures scaled to per-hour.
        if (tour != null) {
            currentSpeed = mTourManager.getCurrentSpeed();
            currentSpeed *= 3.6;
            maxSpeed = tour.getMaxSpeed();
            avgSpeed = tour.getAvgSpeed();

        }

        // Metric output or MPH conversion
        String strCurrentSpeed;
        String strAvgSpeed;
        String strMaxSpeed;
        String strDistLargeVal;
        String strDistUnitValAlt;
        String strDuration;

        // Non-MI units print km/h, km and metres; the else branch divides by 1.609344 for miles
        // and multiplies climb by 3.28084 for feet.
        if (E3XApplication.getApplication().getActiveUnit() != ServiceMainFragment.MI) {
            strCurrentSpeed = String.format("%.1f", currentSpeed);
            strAvgSpeed = String.format("%.1f", avgSpeed * 3.6);
            strMaxSpeed = String.format("%.1f", maxSpeed * 3.6);
            strDistLargeVal = String.format("%.1f", distance / 1000);
            strDistUnitValAlt = String.format("%d", (int)currentTourAsc);
            strDuration = String.format("%02d:%02d:%02d",  durationHours, durationMins, durationSecs);
        } else {
            // MPH and ASC IMPERIAL CONVERSION
            strCurrentSpeed = String.format("%.1f", currentSpeed / 1.609344);
            strAvgSpeed = String.format("%.1f", avgSpeed * 3.6 / 1.609344);
            strMaxSpeed = String.format("%.1f", maxSpeed * 3.6 / 1.609344);
            strDistLargeVal = String.format("%.1f", distance / 1.609344 / 1000);
            strDistUnitValAlt = String.format("%d", (int)( currentTourAsc * 3.28084));
            strDuration = String.format("%02d:%02d:%02d",  durationHours, durationMins, durationSecs);
        }

        // String.format uses the default locale, so a comma decimal separator is turned into a dot
        // before spans are computed.
        strCurrentSpeed = strCurrentSpeed.replace(",", ".");
        SpannableString spannStrCurrentSpeed = new SpannableString(strCurrentSpeed);
        // Enlarges all but the last two characters, so in "12.3" the "12" is 2.1 times larger and
        // ".3" stays normal; this relies on the one-decimal format.
        spannStrCurrentSpeed.setSpan(new RelativeSizeSpan(2.1f), 0,  strCurrentSpeed.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        strAvgSpeed = strAvgSpeed.replace(",", ".");
        SpannableString spannStrAvgSpeed = new SpannableString(strAvgSpeed);
        spannStrAvgSpeed.setSpan(new RelativeSizeSpan(2.1f), 0,  strAvgSpeed.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        strMaxSpeed = strMaxSpeed.replace(",", ".");
        SpannableString spannStrMaxSpeed = new SpannableString(strMaxSpeed);
        spannStrMaxSpeed.setSpan(new RelativeSizeSpan(2.1f), 0,  strMaxSpeed.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        strDistLarge = strDistLargeVal.replace(",", ".");
        SpannableString spannStrDistLarge = new SpannableString(strDistLarge);
        spannStrDistLarge.setSpan(new RelativeSizeSpan(2.2f), 0, strDistLarge.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String strDistUnitAlt = strDistUnitValAlt.replace(",", ".");
        SpannableString spannStrDistUnitAlt = new SpannableString(strDistUnitAlt);
        // The climb string is an integer with no decimal part, so the whole string is enlarged.
        spannStrDistUnitAlt.setSpan(new RelativeSizeSpan(2.2f), 0, strDistUnitAlt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        strDuration = strDuration.replace(",", ".");
        SpannableString spannStrDuration = new SpannableString(strDuration);
        // Enlarges all but the last three characters, so in "01:02:03" the "01:02" is larger and
        // ":03" stays normal.
        spannStrDuration.setSpan(new RelativeSizeSpan(2.2f), 0, strDuration.length()-3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final SpannableString spannableStringCurrentSpeed = spannStrCurrentSpeed;
        final SpannableString spannableStingAvgSpeed = spannStrAvgSpeed;
        final SpannableString spannableStringMaxSpeed = spannStrMaxSpeed;
        final SpannableString ssDistLargeValtext = spannStrDistLarge;
        final SpannableString ssDistLargeValtextAlt = spannStrDistUnitAlt;
        final SpannableString ssDurationValtext = spannStrDuration;

        // Skipped when the fragment is detached, since there is no activity to post to.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSpeedDigits.setText(spannableStringCurrentSpeed);
                    tvAvgSpeedDigits.setText(spannableStingAvgSpeed);
                    tvMaxSpeedDigits.setText(spannableStringMaxSpeed);
                    if (mActiveDistMode == DistMode.CURRENT_TOUR_ASC) {
                        tvDistDigits.setText(ssDistLargeValtextAlt);
                    } else {
                        tvDistDigits.setText(ssDistLargeValtext);
                    }
                    tvTimeDigits.setText(ssDurationValtext);
                }
            });
        }
    }


    public DistMode getActiveDistMode() {
        return mActiveDistMode;
    }

    public void setActiveDistMode(DistMode activeDistMode) {
        this.mActiveDistMode = activeDistMode;
    }

    public TimeMode getActiveTimeMode() {
        return mActiveTimeMode;
    }

    public void setActiveTimeMode(TimeMode activeTimeMode) {
        this.mActiveTimeMode = activeTimeMode;
    }

    /**
     * Steps back through the modes and wraps from the first to the last, e.g. CURRENT_TOUR_DIST
     * goes to CURRENT_TOUR_ASC.
     */
    private void setPreviousDistMode() {
        if (mActiveDistMode.ordinal() > 0) {
            mActiveDistMode = DistMode.values()[mActiveDistMode.ordinal() - 1];
        } else {
            mActiveDistMode = DistMode.values()[DistMode.values().length - 1];
        }
    }

    /**
     * Steps forward and wraps from the last to the first, e.g. CURRENT_TOUR_ASC goes to
     * CURRENT_TOUR_DIST.
     */
    private void setNextDistMode() {
        if (mActiveDistMode.ordinal() < DistMode.values().length - 1) {
            mActiveDistMode = DistMode.values()[mActiveDistMode.ordinal() + 1];
        } else {
            mActiveDistMode = DistMode.values()[0];
        }
    }

    /**
     * Same wrap-around as the distance mode; with two time modes both directions simply toggle.
     */
    private void setPreviousTimeMode() {
        if (mActiveTimeMode.ordinal() > 0) {
            mActiveTimeMode = TimeMode.values()[mActiveTimeMode.ordinal() - 1];
        } else {
            mActiveTimeMode = TimeMode.values()[TimeMode.values().length - 1];
        }
    }

    private void setNextTimeMode() {
        if (mActiveTimeMode.ordinal() < TimeMode.values().length - 1) {
            mActiveTimeMode = TimeMode.values()[mActiveTimeMode.ordinal() + 1];
        } else {
            mActiveTimeMode = TimeMode.values()[0];
        }
    }
}
