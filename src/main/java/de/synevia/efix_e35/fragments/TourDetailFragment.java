/*
 * Shows one stored tour's date, name, average and top speed, distance, climbed altitude and
 * duration in metric or imperial units, and from there opens the tour's map or exports it as GPX.
 * getInstance hands the one shared fragment its tour, and setupViews fills the views only once
 * onCreateView has found them and an activity is attached; a tour set earlier is drawn at
 * onCreateView or onResume. showTourValues formats each value, enlarges its leading digits, and
 * uses the tour's track point count to decide whether map and export respond. A GPX export runs as
 * a GPXExportTask that reports back through exportSucceeded or exportFailed, which clear the
 * running flag and then share the file or show a toast.
 */
package de.synevia.efix_e35.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.LargeTourValueItem;
import de.synevia.efix_e35.helpers.ScreenFunctions;
import de.synevia.efix_e35.tour.GPXExportInterface;
import de.synevia.efix_e35.tour.GPXExportTask;
import de.synevia.efix_e35.tour.Tour;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TourDetailFragment extends Fragment implements GPXExportInterface {

    private View mRootView;
    private Tour mTour;
    private TextView tvTourDate;
    private TextView tvTourName;
    private TextView tvShowMap;
    private TextView tvGPSData;
    private ImageView middleTab;
    private ImageView leftTab;

    private LargeTourValueItem avgSpeedItem;
    private LargeTourValueItem maxSpeedItem;
    private LargeTourValueItem mAltItem;
    private LargeTourValueItem distItem;
    private LargeTourValueItem timeItem;
    /**
     * Written by showTourValues from the tour's track point count, and read by setLocalizedTexts
     * and both click handlers; stays false until a tour has been shown.
     */
    private boolean trackPointsAvailable = false;
    /**
     * Keeps a second tap from starting another export while one runs; only the two export
     * callbacks set it back to false.
     */
    private boolean gpxExportRunning = false;
    /**
     * The one fragment getInstance hands out; it is also given to GPXExportTask as the callback.
     */
    private static TourDetailFragment mInstance = null;
    /**
     * Relative size of the enlarged leading digits, chosen in onCreateView from the screen height.
     */
    private float sizeSpan;
    private int screenWidth;
    private int screenHeight;

    public TourDetailFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sizes are in dp; only the height is used, and below 550 dp the digits are enlarged 1.9
        // times instead of 2.1.
        screenWidth = ScreenFunctions.getScreenWidthDPs(getContext());
        screenHeight = ScreenFunctions.getScreenHeightDPs(getContext());
        if(screenHeight < 550) {
            sizeSpan = 1.9f;
        } else {
            sizeSpan = 2.1f;
        }
        mRootView = inflater.inflate(R.layout.fragment_tour_detail, container, false);
        avgSpeedItem = (LargeTourValueItem) mRootView.findViewById(R.id.avgSpeedTourDetail);
        maxSpeedItem = (LargeTourValueItem) mRootView.findViewById(R.id.maxSpeedTourDetail);
        distItem     = (LargeTourValueItem) mRootView.findViewById(R.id.distTourDetail);
        timeItem     = (LargeTourValueItem) mRootView.findViewById(R.id.timeTourDetail);
        mAltItem     = (LargeTourValueItem) mRootView.findViewById(R.id.altTourDetail);
        tvTourDate   = (TextView) mRootView.findViewById(R.id.tvDate);
        tvTourName   = (TextView) mRootView.findViewById(R.id.tvName);
        tvShowMap    = (TextView) mRootView.findViewById(R.id.tvShowMap);
        tvGPSData    = (TextView) mRootView.findViewById(R.id.tvGPSData);
        middleTab    = (ImageView) mRootView.findViewById(R.id.iv_drivebar_middle);
        leftTab      = (ImageView) mRootView.findViewById(R.id.iv_drivebar_left);
        // Must come after the view lookups, because it writes to tvShowMap and tvGPSData directly.
        setLocalizedTexts();
        setupViews();
        return mRootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Sets the texts again each time the fragment becomes visible, so the GPS label matches
        // the current trackPointsAvailable.
        if (hidden == false) {
            setLocalizedTexts();
        }
    }

    /**
     * May run before the view exists; setupViews then stops at its null check and the values are
     * drawn later at onCreateView or onResume.
     */
    public void setTour(Tour tour) {
        mTour = tour;
        setupViews();
    }

    public Tour getTour() {
        return mTour;
    }

    private void setLocalizedTexts() {
        tvShowMap.setText(R.string.showMap);
        if(trackPointsAvailable) {
            tvGPSData.setText(R.string.gpxExport);
        } else {
            tvGPSData.setText(R.string.noPoints);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // setupViews comes first: on the UI thread runOnUiThread runs showTourValues at once, so
        // trackPointsAvailable is already updated when setLocalizedTexts reads it.
        setupViews();
        setLocalizedTexts();
    }

    /**
     * Each call replaces the tab listeners; with no tour only the two navigation tabs work and the
     * value fields stay as they were.
     */
    private void setupViews() {
        if (mRootView == null) {
            return;
        }
        if(getActivity() == null) {
            return;
        }
        middleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                E3XApplication.getApplication().getMainActivity().showFragment(
                        E3XMainActivity.FragmentIndex.COCKPITTOURFRAGMENT, false);
            }
        });
        leftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                E3XApplication.getApplication().getMainActivity().showFragment(
                        E3XMainActivity.FragmentIndex.COCKPITMAINFRAGMENT, false);
            }
        });
        if (mTour == null) {
            return;
        }
        showTourValues();
    }

    private void showTourValues() {
        // Runs at once when called on the UI thread and is posted otherwise, so the views are only
        // touched on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long tourTime, tourTimeSeconds, hours, minutes, seconds, starttime;
                String avgSpeedText = null, maxSpeedText = null, distText = null, altText = null,
                        timeText = null;
                int ascAltMeters;
                double dist;
                double avgSpeed, speedFact;
                // The distance is in metres and is rounded to 100 m, e.g. 12345 becomes 123.45,
                // then 123, then 12300, which shows as 12.3 km.
                dist = Math.round(mTour.getTourDist() / 100.) * 100.; // only 1/10 precision on tour distance
                double maxSpeed = mTour.getMaxSpeed();
                avgSpeed = mTour.getAvgSpeed();
                ascAltMeters = mTour.getAscAltMeters();
                starttime = mTour.getStartTime();
                tourTime = mTour.getTourTime();
                // A duration of at most 1 ms shows an average speed of 0.
                if (tourTime <= 1) {
                    avgSpeed = 0.;
                }
                // Splits milliseconds by subtraction, e.g. 3725000 gives 1 h, leaves 125000 for 2
                // min, then 5000 for 5 s, shown as 01:02:05; hours are not wrapped at 24.
                hours = tourTime / 3600000;
                tourTime = tourTime - 3600000 * hours;
                minutes = tourTime / 60000;
                tourTime = tourTime - minutes * 60000;
                seconds = tourTime / 1000;
                // Formats in the device's default locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                tvTourDate.setText(sdf.format(new Date(starttime)));
                tvTourName.setText(mTour.getTourName());
                // unit 1 shows miles, everything else kilometres
                if (E3XApplication.getApplication().getActiveUnit() != ServiceMainFragment.MI) {
                    avgSpeedItem.setUnitText(getString(R.string.kmh));
                    avgSpeedItem.setSymbol(R.drawable.ic_avg_speed);
                    maxSpeedItem.setUnitText(getString(R.string.kmh));
                    maxSpeedItem.setSymbol(R.drawable.ic_max_speed);
                    distItem.setUnitText(getString(R.string.km));
                    distItem.setSymbol(R.drawable.ic_dist);
                    mAltItem.setUnitText(getString(R.string.m));
                    mAltItem.setSymbol(R.drawable.ic_altitude);
                    timeItem.setUnitText(getString(R.string.h));
                    timeItem.setSymbol(R.drawable.ic_stopwatch);
                    // Speeds are in m/s, so 10 m/s shows as 36.0 km/h.
                    speedFact = 3.6;
                    avgSpeedText = String.format("%.1f", avgSpeed * speedFact);
                    maxSpeedText = String.format("%.1f", maxSpeed * speedFact);
                    distText = String.format("%.1f", dist / 1000.);
                    altText = String.format("%d", ascAltMeters);
                    timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                } else {
                    avgSpeedItem.setUnitText(getString(R.string.mph));
                    avgSpeedItem.setSymbol(R.drawable.ic_avg_speed);
                    maxSpeedItem.setUnitText(getString(R.string.mph));
                    maxSpeedItem.setSymbol(R.drawable.ic_max_speed);
                    distItem.setUnitText(getString(R.string.mi));
                    distItem.setSymbol(R.drawable.ic_dist);
                    mAltItem.setUnitText(getString(R.string.ft));
                    mAltItem.setSymbol(R.drawable.ic_altitude);
                    timeItem.setUnitText(getString(R.string.h));
                    timeItem.setSymbol(R.drawable.ic_stopwatch);
                    // About 2.237, so 10 m/s shows as 22.4 mph.
                    speedFact = 3.6 / 1.609344;
                    avgSpeedText = String.format("%.1f", avgSpeed * speedFact);
                    maxSpeedText = String.format("%.1f", maxSpeed * speedFact);
                    distText = String.format("%.1f", dist / 1.609344 / 1000.);
                    // The cast cuts off the fraction, so 100 m shows as 328 ft.
                    altText = String.format("%d", (int) (ascAltMeters * 3.28084));
                    timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                }
                // String.format uses the default locale and may write a decimal comma, which is
                // turned into a dot, so the span lengths below always count a one-character
                // separator.
                avgSpeedText = avgSpeedText.replace(",", ".");
                SpannableString avgSpeedTextSpan = new SpannableString(avgSpeedText);
                // For 12.3 the span covers only 12.
                avgSpeedTextSpan.setSpan(new RelativeSizeSpan(sizeSpan), 0, avgSpeedText.length() -
                        2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // decimal point and last digit keep normal size
                maxSpeedText = maxSpeedText.replace(",", ".");
                SpannableString maxSpeedTextSpan = new SpannableString(maxSpeedText);
                maxSpeedTextSpan.setSpan(new RelativeSizeSpan(sizeSpan), 0, maxSpeedText.length() -
                        2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // decimal point and last digit keep normal size
                distText = distText.replace(",", ".");
                SpannableString distTextSpan = new SpannableString(distText);
                distTextSpan.setSpan(new RelativeSizeSpan(sizeSpan), 0,
                        distText.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // decimal point and last digit keep normal size
                altText = altText.replace(",", ".");
                SpannableString altTextSpan = new SpannableString(altText);
                altTextSpan.setSpan(new RelativeSizeSpan(sizeSpan), 0, altText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // whole number is enlarged
                timeText = timeText.replace(",", ".");
                SpannableString timeTextSpan = new SpannableString(timeText);
                // For 01:02:05 the span covers 01:02 and leaves :05 at normal size.
                timeTextSpan.setSpan(new RelativeSizeSpan(sizeSpan), 0, timeText.length() - 3,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // seconds keep normal size
                avgSpeedItem.setDigitsText(avgSpeedTextSpan);
                maxSpeedItem.setDigitsText(maxSpeedTextSpan);
                distItem.setDigitsText(distTextSpan);
                mAltItem.setDigitsText(altTextSpan);
                timeItem.setDigitsText(timeTextSpan);
                // The map only opens if trackPointsAvailable is true when the text is tapped, not
                // when the listener was set.
                tvShowMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (trackPointsAvailable) {
                            ((E3XMainActivity)getActivity()).showFragment(E3XMainActivity.FragmentIndex
                                    .TOURMAPFRAGMENT, false);
                        }
                    }
                });
                tvGPSData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (trackPointsAvailable && !gpxExportRunning) {
                            // The flag is set before the task starts, so a quick double tap starts
                            // only one export.
                            gpxExportRunning = true;
                            new GPXExportTask(getActivity(), mInstance).execute(mTour);
                        }
                    }
                });
                // Fewer than two points cannot form a track, so map and export stay disabled. The
                // map text is dark grey when enabled and light grey when disabled.
                if (mTour.getTrackpoints() == null || mTour.getTrackpoints().size() < 2) {
                    trackPointsAvailable = false;
                    tvShowMap.setTextColor(getActivity().getResources().getColor(R.color
                            .disabled_text_grey));
                    tvGPSData.setText(R.string.noPoints);
                } else {
                    trackPointsAvailable = true;
                    tvShowMap.setTextColor(getActivity().getResources().getColor(R.color
                            .dark_text_grey));
                    tvGPSData.setText(R.string.gpxExport);
                }
            }
        });
    }

    /**
     * Every call returns the same fragment and switches it to the given tour.
     */
    public static TourDetailFragment getInstance(Tour tour) {
        if (mInstance == null) {
            mInstance = new TourDetailFragment();
        }
        mInstance.setTour(tour);
        return mInstance;
    }

    @Override
    public void exportSucceeded(File gpx) {
        gpxExportRunning = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the file is null or missing, nothing happens and no toast is shown.
                if (gpx != null && gpx.exists()) {
                    Uri path = null;
                    try {
                        // getUriForFile throws if the authority or the file's folder has no
                        // provider set up for it; the catch shows the failure toast and leaves
                        // path null, so nothing is shared.
                        path = FileProvider.getUriForFile(getActivity(),
                                "de.synevia.fileprovider.efix_e35", gpx);
                    } catch (Exception e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.gpxExportFailed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if (path != null) {
                        // Opens a share chooser for the XML file, and the read grant lets the
                        // chosen app open the content URI.
                        Intent intent = ShareCompat.IntentBuilder.from(getActivity())
                                .setType("text/xml")
                                .setStream(path)
                                .setChooserTitle(R.string.gpxExport)
                                .createChooserIntent()
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public void exportFailed() {
        // Cleared before the toast, so the user can start the export again right away.
        gpxExportRunning = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), getString(R.string.gpxExportFailed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
