/*
 * Records a tour from GPS fixes and keeps summary statistics over all saved tours. A single
 * instance is created through getInstance. On construction it restores the last tour id from
 * shared preferences and computes the overall figures from the database. tryToStartTour leads to
 * startTour, which creates a database track, starts a 200 ms timer and sets up a Tour in state 1.
 * On each tick the timer saves the tour every 5 s, counts slow and fast time to auto-pause (state
 * 4) or resume it, and notifies observers. Location callbacks feed processNewLocation while the
 * tour is running, pauseTour sets state 2, and stopTour saves or deletes the track, cancels the
 * timer and reloads the last tour and overall figures.
 */
package de.synevia.efix_e35.tour;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.SystemHelpers;
import de.synevia.efix_e35.helpers.HintDialog;
import de.synevia.efix_e35.helpers.YesNoDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class TourManager extends Observable implements LocationListener {

    // location service parameters
    private static final int MIN_TIME = 1000;

    /**
     * 0.278 m/s is about 1 km/h and 0.556 m/s about 2 km/h. A speed between the two thresholds
     * adds to neither counter, which keeps the state from flipping back and forth.
     */
    public static final float THRES_AUTOPAUSE_LO_M_S = 0.278f;
    public static final float THRES_AUTOPAUSE_HI_M_S = 0.556f;

    /**
     * Both values are in milliseconds. At one tick per 200 ms this means 15 slow ticks before an
     * auto-pause and 10 fast ticks before a resume.
     */
    private static final int TIME_TO_AUTOPAUSE = 3000;
    private static final int TIME_TO_RESUME_FROM_AUTOPAUSE = 2000;

    private static final int MIN_DIST_FOR_STORE_LOC = 3;        // minimum distance between two locations m
    /**
     * A fix this far or farther from the reference point is not stored, but it becomes the new
     * reference point.
     */
    private static final int MAX_DIST_BETWEEN_LOCS = 100;       // maximum distance between two locations m

    /**
     * 1000 / 200 = 5 ticks per second, so 25 ticks make the 5-second save interval.
     */
    private static final int TOUR_UPDATE_INTERVAL = 200;          // tour update interval in ms

    /**
     * Marks a missing tour id or pause time. It is also written to preferences to mean that there
     * is no last tour.
     */
    public static long INVALID = -9999L;

    // instant data
    private double mCurrentSpeed = 0.0;

    /**
     * Mirrored in shared preferences so the last saved tour survives restarts.
     */
    private long lastTourId = INVALID;
    private Tour lastTour = null;

    /**
     * Milliseconds added by the timer. They are cleared only by autoPauseTour and
     * resumeFromAutoPause, not when the speed leaves the band, so separate slow or fast spells add
     * up.
     */
    private int timeWithSpeedBelowLoThres = 0;
    private int timeWithSpeedAboveHiThres = 0;

    // overall store all possible values
    private double overallMaxSpeed = 0.0;
    /**
     * Filled by loadAllSavedToursFromDB and read through the synchronized getters.
     */
    private double overallAvgSpeed = 0.0;
    private double overallDistance = 0.0;
    private long overallTime = 0;

    // member
    private Context mContext;
    private LocationManager mLocationManager;

    private Tour mCurrentTour;

    /**
     * Row id returned by insertNewTrack. Stored locations, periodic saves and deletion on discard
     * all refer to this track.
     */
    private long mCurrentTrackDBId = 0;

    /**
     * Counts timer ticks from 0 up to 25 and then wraps back to 0.
     */
    private int mFiveSecondCnt = 0;

    /**
     * Reference point for the distance filter in processNewLocation. It is seeded with the last
     * known location when a tour starts or resumes from auto-pause.
     */
    private Location mPreviousLocation;

    private Timer mTimer;

    private TourDatabaseHelper mTourDBHelper;

    private static TourManager mInstance;

    //-----------------------------------------------------------------------------
    public static TourManager getInstance(Context context) {

        // Only the context of the first call is used, and later contexts are ignored.
        if (mInstance == null) {
            mInstance = new TourManager(context);
        }
        return mInstance;
    }

    //-----------------------------------------------------------------------------
    public TourManager(Context context) {

        mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // The database helper must exist before restoreLastTour and loadAllSavedToursFromDB run,
        // because both query it.
        mTourDBHelper = TourDatabaseHelper.getInstance(context);

        mContext = context;

        restoreLastTour();

        loadAllSavedToursFromDB();
    }

    //-----------------------------------------------------------------------------
    private void restoreLastTour() {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        lastTourId = preferences.getLong(mContext.getString(R.string.pref_key_lastTourID), INVALID);

        // If the stored id no longer finds a tour in the database, the id is reset so that
        // lastTourAvailable reports false.
        if (lastTourId != INVALID)
            lastTour = mTourDBHelper.getCompleteTourFromDB(lastTourId);

        if (lastTour == null)
            lastTourId = INVALID;

    }

    //-----------------------------------------------------------------------------
    public boolean lastTourAvailable() {

        return (lastTourId != INVALID && lastTour != null);
    }

    //-----------------------------------------------------------------------------
    public Tour getLastTour() {
        return lastTour;
    }

    //-----------------------------------------------------------------------------
    public long getLastTourId() {
        return lastTourId;
    }

    //-----------------------------------------------------------------------------
    public void didDeleteTour() {
        // Recomputes the overall figures so they no longer include the deleted tour.
        loadAllSavedToursFromDB();
    }

    //-----------------------------------------------------------------------------
    public void didDeleteLastTour() {

        lastTourId = INVALID;
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so the cleared id is on disk before this method returns.
        editor.putLong(mContext.getString(R.string.pref_key_lastTourID), INVALID).commit();
        lastTour = null;

    }

    //-----------------------------------------------------------------------------
    public void setLastTourId(long lastTourId) {
        // lastTour is not reloaded here. stopTour calls restoreLastTour afterwards to load it.
        this.lastTourId = lastTourId;
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(mContext.getString(R.string.pref_key_lastTourID), lastTourId).commit();
    }

    //-----------------------------------------------------------------------------
    public void tryToStartTour() {

        mCurrentSpeed = 0.0;

        // provider state 0: off, 2: battery saving mode
        if ((SystemHelpers.getLocationProviderEnabledState(mContext) == 0) ||
                (SystemHelpers.getLocationProviderEnabledState(mContext) == 2)) {
            // Provider states 0 and 2 ask the user first. Only the positive button starts the
            // tour, and any other choice leaves it unstarted.
            YesNoDialog.show(mContext, mContext.getString(R.string.gps_off_tour_anyway),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startTour();
                            }
                        }
                    });
        } else {
            startTour();
        }
    }

    //-----------------------------------------------------------------------------
    private boolean checkLocationPermission() {

        // Returns whether the permission is already granted. If it is granted later, the callback
        // resumes a paused tour (state 2) or otherwise starts a new one.
        return E3XApplication.getApplication().getMainActivity().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                E3XApplication.getApplication().getMainActivity().getString(R.string.expl_location_perm_tour),
                (permission, granted) -> {
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (granted) {
                            if (getCurrentTourState() == 2) {
                                resumeTour();
                            } else {
                                startTour();
                            }
                        }
                    }
                });
    }

    //-----------------------------------------------------------------------------
    private void doLocationModeCheck() {

        // With the provider off or in battery-saving mode, the hint is shown at once. Otherwise it
        // is shown only if no fix was processed during the 10 s before the delayed check, based on
        // the time stamp that processNewLocation sets.
        if ((SystemHelpers.getLocationProviderEnabledState(mContext) == 0) ||
                (SystemHelpers.getLocationProviderEnabledState(mContext) == 2)) {
            HintDialog.show(mContext, mContext.getString(R.string.turnOnGPS), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else {
            //delay check as updates may arrive
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    long currentTime = System.currentTimeMillis();
                    long timeSinceLastLocUpdate = currentTime - SystemHelpers.getTimeStampLastLocUpdate();

                    // For example, a fix processed 7 s after scheduling leaves 3 s since the last
                    // update, so no hint appears.
                    if (timeSinceLastLocUpdate >= 10 * 1000)
                        HintDialog.show(mContext, mContext.getString(R.string.turnOnGPS), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                }
            }, 10 * 1000);
        }
    }

    //-----------------------------------------------------------------------------
    private void startLocationUpdates() {

        try {
            // Only the GPS provider is used, with a minimum interval of 1000 ms and a minimum
            // distance of 0, so every fix is delivered. Exceptions are printed, and the tour
            // continues without updates.
            if (SystemHelpers.hasGpsModule(mContext)) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {

                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 0, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------
    private void startTour() {

        // get first location
        mPreviousLocation = SystemHelpers.getLastKnownLocation(mContext);

        // The mode check runs before the permission check, so the GPS hint can appear even when
        // the start is then deferred for permission.
        doLocationModeCheck();

        // check permission
        boolean havePermission = checkLocationPermission();

        // Without permission, no track or timer is created. The permission callback calls
        // startTour again once access is granted.
        if (!havePermission)
            return;

        startLocationUpdates();

        long currentTimeMillis = System.currentTimeMillis();

        Date date = new Date(currentTimeMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-DD-HH-mm-ss");

        // The track row is created before the timer starts, so every periodic save already has a
        // valid track id.
        mCurrentTrackDBId = mTourDBHelper.insertNewTrack(mContext.getString(R.string.tour), currentTimeMillis);

        // clear 5 second counter
        mFiveSecondCnt = 0;

        // Start Timer
        mTimer = new Timer();
        // Runs on the Timer's own thread rather than the UI thread, so observers are notified from
        // that thread.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mFiveSecondCnt++;

                // 25 ticks × 200 ms = 5 s between average-speed updates and saves.
                if (mFiveSecondCnt == 25)  // 5 sec span counter
                {
                    calcTourAvgSpeed();
                    saveCurrentTourToDB();
                    mFiveSecondCnt = 0;
                }

                // check once every second if we are still connected to MMI
                if (mFiveSecondCnt % (1000 / TOUR_UPDATE_INTERVAL) == 0) {
                    if (getCurrentTourState() == 1) {
                        boolean isConnected = E3XApplication.getApplication().getMainActivity().isMMIConnected();
                    }
                }

                // Read once, as stopTour may clear the field while this tick runs.
                Tour tour = mCurrentTour;
                if (tour != null) {
                    // Slow time counts only while running (state 1), and fast time only while
                    // auto-paused (state 4).
                    if (mCurrentSpeed < THRES_AUTOPAUSE_LO_M_S) {
                        if (tour.getTourState() == 1) {
                            timeWithSpeedBelowLoThres = timeWithSpeedBelowLoThres + TOUR_UPDATE_INTERVAL;  // timertask runs every TOUR_UPDATE_INTERVAL ms
                        }
                    } else if (mCurrentSpeed >= THRES_AUTOPAUSE_HI_M_S) {
                        if (tour.getTourState() == 4) {
                            timeWithSpeedAboveHiThres = timeWithSpeedAboveHiThres + TOUR_UPDATE_INTERVAL; // timertask runs every TOUR_UPDATE_INTERVAL ms
                        }
                    }

                    // An auto-pause is checked before a resume. autoPauseTour clears the slow
                    // counter even when the preference is off, so slow riding tries again every 3
                    // s.
                    if (timeWithSpeedBelowLoThres >= TIME_TO_AUTOPAUSE) {
                        autoPauseTour();
                    } else if (timeWithSpeedAboveHiThres >= TIME_TO_RESUME_FROM_AUTOPAUSE) {
                        resumeFromAutoPause();
                    }

                }
                // trigger observer
                setChanged();
                notifyObservers();
            }
        };

        // With a delay of 0, the first tick can run before mCurrentTour is assigned below. The
        // null check in the tick covers that case.
        mTimer.scheduleAtFixedRate(timerTask, 0, TOUR_UPDATE_INTERVAL);  // timertask runs every TOUR_UPDATE_INTERVAL ms

        // create new tour
        mCurrentTour = new Tour();

        // The state, start time and pause total are set under the tour's lock so that a concurrent
        // tick reads them consistently.
        synchronized (mCurrentTour) {
            mCurrentTour.setTourState(1);

            E3XApplication.getApplication().getMainActivity().tourStateChanged();

            mCurrentTour.setTourStartTime(currentTimeMillis);

            mCurrentTour.setCumPauseTime(0);
        }
    }

    //-----------------------------------------------------------------------------
    private void calcTourAvgSpeed() {
        try {
            if (mCurrentTour == null)
                return;

            // For example, a distance of 1500 over 300000 ms (300 s) gives an average of 5.0. Any
            // exception is swallowed, and the previous average is kept.
            synchronized (mCurrentTour) {
                // calculate average speed
                if (mCurrentTour.getTourTime() > 0) {
                    // Distance is divided by tour time in seconds. A time of zero gives 0
                    // instead.
                    mCurrentTour.setAvgSpeed(mCurrentTour.getTourDist() / (mCurrentTour.getTourTime() / 1000.0));
                } else {
                    mCurrentTour.setAvgSpeed(0.0);
                }
            }
        } catch (Exception e) {
        }
    }

    //-----------------------------------------------------------------------------
    public void resumeTour() {

        // check permission

        boolean havePermission = checkLocationPermission();

        if (!havePermission)
            return;

        try {
            if (mCurrentTour != null) {
                synchronized (mCurrentTour) {
                    mCurrentTour.setTourState(1);

                    startLocationUpdates();

                    // The length of the pause is added to the total. For example, a pause started
                    // at 10000 and resumed at 25000 adds 15000 ms.
                    if ((mCurrentTour.getPauseStartTime() != INVALID) && (mCurrentTour.getCumPauseTime() != INVALID)) {
                        mCurrentTour.setCumPauseTime(mCurrentTour.getCumPauseTime() + (System.currentTimeMillis() - mCurrentTour.getPauseStartTime()));
                    }
                }

                // trigger observer
                setChanged();
                notifyObservers();

                E3XApplication.getApplication().getMainActivity().tourStateChanged();
            }
        } catch (Exception e) {
        }
    }

    //-----------------------------------------------------------------------------
    public void pauseTour() {
        try {
            if (mCurrentTour != null) {
                synchronized (mCurrentTour) {
                    // An auto-pause is first ended so that its pause time is added to the total
                    // before the manual pause starts its own.
                    if (mCurrentTour.getTourState() == 4) {
                        resumeFromAutoPause();
                    }

                    mCurrentSpeed = 0.0;

                    mCurrentTour.setTourState(2);
                    // Location updates stop only on a manual pause. An auto-pause keeps them
                    // running so that speed can trigger the resume.
                    mLocationManager.removeUpdates(this);
                    mCurrentTour.setPauseStartTime(System.currentTimeMillis());

                    setChanged();
                    notifyObservers();

                    E3XApplication.getApplication().getMainActivity().tourStateChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    //-----------------------------------------------------------------------------
    public void resumeFromAutoPause() {

        // get first location
        mPreviousLocation = SystemHelpers.getLastKnownLocation(mContext);

        startLocationUpdates();

        // reset this for the case that an autopause was triggered
        timeWithSpeedAboveHiThres = 0;

        // The caller must make sure a tour exists. The timer and pauseTour only call this while
        // mCurrentTour is set.
        synchronized (mCurrentTour) {
            mCurrentTour.setTourState(1);

            if ((mCurrentTour.getPauseStartTime() != INVALID) && (mCurrentTour.getCumPauseTime() != INVALID)) {
                mCurrentTour.setCumPauseTime(mCurrentTour.getCumPauseTime() + (System.currentTimeMillis() - mCurrentTour.getPauseStartTime()));
            }
        }

        // trigger observer
        setChanged();
        notifyObservers();

        E3XApplication.getApplication().getMainActivity().tourStateChanged();
    }

    public void autoPauseTour() {
        // Cleared even when auto-pause is disabled, so the slow time starts counting again from
        // zero.
        timeWithSpeedBelowLoThres = 0;

        SharedPreferences sp = mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        // Auto-pause is off unless the preference has been set.
        boolean isAutoPauseOn = sp.getBoolean(mContext.getString(R.string.pref_key_autoPause), false);

        if (isAutoPauseOn) {
            synchronized (mCurrentTour) {
                mCurrentTour.setTourState(4);
                mCurrentTour.setPauseStartTime(System.currentTimeMillis());

                // trigger observer
                setChanged();
                notifyObservers();

                E3XApplication.getApplication().getMainActivity().tourStateChanged();
            }
        }
    }

    //-----------------------------------------------------------------------------
    public void stopTour(boolean save) {

        if (mCurrentTour != null) {
            synchronized (mCurrentTour) {
                mCurrentSpeed = 0.0;

                mLocationManager.removeUpdates(this);

                if (save) {
                    // The final save runs before the id is recorded, so restoreLastTour below
                    // finds the complete track.
                    saveCurrentTourToDB();
                    // Only a kept tour becomes the last tour; a discarded one leaves the previous.
                    setLastTourId(mCurrentTrackDBId);
                    E3XApplication.getApplication().getMainActivity().showEditTourNameDialog(mCurrentTrackDBId);
                } else {
                    // delete tour from database
                    mTourDBHelper.delAllEntriesByTrackID(mCurrentTrackDBId);
                }

                mCurrentTour.setTourState(0);

                // trigger observer
                setChanged();
                notifyObservers();

                E3XApplication.getApplication().getMainActivity().tourStateChanged();

                // The timer is cancelled last. A tick that is already running may still see the
                // tour, which the tick's local copy allows for.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }

        // Cleared even when no tour was active, so calling stopTour is harmless when nothing is
        // recording.
        mCurrentTour = null;

        // Reloads lastTour for the id just saved (or the unchanged one) and recomputes the overall
        // figures including this tour.
        restoreLastTour();
        loadAllSavedToursFromDB();
    }

    // -----------------------------------------------------------------------------
    public Tour getCurrentTour() {

        return mCurrentTour;
    }

    //-----------------------------------------------------------------------------
    public int getCurrentTourState() {
        try {
            if (mCurrentTour != null) {
                synchronized (mCurrentTour) {
                    return mCurrentTour.getTourState();
                }
            } else {
                return 0;
            }
        } catch (NullPointerException e) {
            // synchronized on a field that another thread set to null throws NullPointerException.
            // The tour is then discarded and state 0 is reported.
            stopTour(false);
        }
        return 0;
    }

    //-----------------------------------------------------------------------------
    private void saveCurrentTourToDB() {
        if (mCurrentTour != null) {
            synchronized (mCurrentTour) {
                // The id is set on every save so that the update goes to the track row created in
                // startTour.
                mCurrentTour.setTourId(mCurrentTrackDBId);
                mTourDBHelper.updateTrackParameters(mCurrentTour);
            }
        }
    }

    //-----------------------------------------------------------------------------
    private void processNewLocation(Location newLocation) {
        float aktDistance;

        // Read by the delayed check in doLocationModeCheck to tell whether fixes are arriving.
        SystemHelpers.setTimeStampLastLocUpdate(System.currentTimeMillis());

        // save data only when moving
        if (mCurrentTour.getTourState() == 1) {

            // Fixes under 3 m away keep the old reference point, so short steps add up. For
            // example, 2 m and then another 2 m gives 4 m from the stored point, which is then
            // stored.
            if ((mPreviousLocation != null) && (newLocation.distanceTo(mPreviousLocation) < MAX_DIST_BETWEEN_LOCS)) {
                // calculate distance between two points
                aktDistance = newLocation.distanceTo(mPreviousLocation);
                if (aktDistance >= MIN_DIST_FOR_STORE_LOC) {
                    mCurrentTour.addLocation(newLocation);
                    mTourDBHelper.insertNewLocation(mCurrentTrackDBId, newLocation);
                    mPreviousLocation = newLocation;
                }
            } else {
                mPreviousLocation = newLocation;
            }
        }

        // Speed and maximum speed are updated in every state, including auto-pause, which lets the
        // timer notice movement and resume.
        mCurrentSpeed = newLocation.getSpeed();

        // store max speed
        if (mCurrentTour.getMaxSpeed() < newLocation.getSpeed()) {
            mCurrentTour.setMaxSpeed(newLocation.getSpeed());
        }
    }

    //-----------------------------------------------------------------------------
    @Override
    public void onLocationChanged(Location location) {

        // Fixes are processed only for provider states 1, 2 and 3, so state 0 and any other value
        // ignore them.
        switch (SystemHelpers.getLocationProviderEnabledState(mContext)) {
            case 1:
                processNewLocation(location);
                break;
            case 2:
                processNewLocation(location);
                break;
            case 3:
                processNewLocation(location);
                break;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------------------
    @Override
    public void onProviderDisabled(String provider) {
    }

    // -----------------------------------------------------------------------------
    @Override
    public void onProviderEnabled(String provider) {
    }

    // -----------------------------------------------------------------------------
    // -----------------------------------------------------------------------------
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // -----------------------------------------------------------------------------
    public void loadAllSavedToursFromDB() {
        // Locks the same monitor as the synchronized getters, so readers never see figures in the
        // middle of a recompute.
        synchronized (this) {
            ArrayList<Tour> tours = mTourDBHelper.getAllToursFromDBWithoutLocations();

            overallMaxSpeed = 0.0;
            overallAvgSpeed = 0.0;
            overallDistance = 0.0;
            overallTime = 0;

            if (tours.size() > 0) {
                for (Tour t : tours) {
                    if (t.getMaxSpeed() > overallMaxSpeed)
                        overallMaxSpeed = t.getMaxSpeed();
                    // Tour time is cut down to whole seconds, so 2500 ms counts as 2000.
                    overallTime = overallTime + ((t.getTourTime() / 1000) * 1000);
                    overallDistance = overallDistance + t.getTourDist();
                    // The average is weighted by the same whole-second time. For example, 3.0 over
                    // 1000 ms and 6.0 over 2000 ms give (3000 + 12000) / 3000 = 5.0.
                    overallAvgSpeed = overallAvgSpeed + t.getAvgSpeed() * ((t.getTourTime() / 1000) * 1000);
                }

                if (overallTime > 0) {
                    // The sum of speed × time divided by the total time gives a time-weighted
                    // average. A total time of 0 gives 0.0 instead of dividing by zero.
                    overallAvgSpeed = overallAvgSpeed / overallTime;
                } else {
                    overallAvgSpeed = 0.0;
                }

            }
        }
    }

    // -----------------------------------------------------------------------------
    // -----------------------------------------------------------------------------
    public double getCurrentSpeed() {
        // Not synchronized, and written from location callbacks and the pause and stop methods.
        return mCurrentSpeed;
    }


    public synchronized double getOverallAvgSpeed() {
        return overallAvgSpeed;
    }

    public synchronized double getOverallMaxSpeed() {
        return overallMaxSpeed;
    }

    public synchronized double getOverallDistance() {
        return overallDistance;
    }

    public synchronized long getOverallTime() {
        return overallTime;
    }

    // -----------------------------------------------------------------------------
    // -----------------------------------------------------------------------------
    // -----------------------------------------------------------------------------
    // -----------------------------------------------------------------------------
}
