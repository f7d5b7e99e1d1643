/*
 * Holds a tour's running figures and its points. addLocation adds up distance and ascent from
 * consecutive points. getTourTime works out elapsed time from the start, the pause fields and the
 * state. setTourState freezes that time into mTourTime when the tour moves to state 0. Nothing
 * here updates mPauseStartTime or mCumPauseTime, so callers must set them around pauses. The
 * package-private setters are used by TourDatabaseHelper to restore stored tours.
 */
package de.synevia.efix_e35.tour;

import android.location.Location;

import java.util.ArrayList;

/**
 * One recorded tour. State 0 is none or stopped, 1 running, 2 paused, 4 auto-paused. Distance and
 * ascent are in metres, speeds in m/s, times in ms.
 */
public class Tour {

    /**
     * Stays TourManager.INVALID until an id is set, for example the row id from
     * TourDatabaseHelper.insertNewTrack.
     */
    private long mTourId = TourManager.INVALID;
    private String mTourName = "";
    private long mStartTime;
    private int mTourState = 0;
    private long mPauseStartTime = TourManager.INVALID;
    private long mCumPauseTime = 0;
    /** the recorded time of a stopped tour */
    private long mTourTime = 0;
    private double mTourDist = 0.0;
    private double mAscAltMeters = 0.0;
    private double mMaxSpeed = 0.0;
    private double mAvgSpeed = 0.0;
    private ArrayList<Location> mTrackpoints = new ArrayList<>();

    /**
     * Stores the point; distance and ascent grow by the step from the last stored point.
     */
    public void addLocation(Location location) {
        // The first point only starts the track; it adds no distance.
        if (!mTrackpoints.isEmpty()) {
            Location last = mTrackpoints.get(mTrackpoints.size() - 1);
            mTourDist += last.distanceTo(location);
            // Only climbs count, and only when both points have an altitude. The sequence 100,
            // 105, 103, 110 adds 5 + 7 = 12 m.
            if (last.hasAltitude() && location.hasAltitude() && location.getAltitude() > last.getAltitude()) {
                mAscAltMeters += location.getAltitude() - last.getAltitude();
            }
        }
        mTrackpoints.add(location);
    }

    /**
     * The recorded time less the pauses; it counts up to now while the tour runs.
     */
    public long getTourTime() {
        switch (mTourState) {
            case 1:
                // A tour started 60000 ms ago with 10000 ms of pauses gives 50000.
                return System.currentTimeMillis() - mStartTime - mCumPauseTime;
            case 2:
            case 4:
                // The clock stands at the start of the current pause until the caller adds that
                // pause to mCumPauseTime and sets the state back to 1.
                return mPauseStartTime - mStartTime - mCumPauseTime;
            default:
                // State 0 and any other value return the stored time. Tours loaded from the
                // database are always in state 0, so they return their saved time.
                return mTourTime;
        }
    }

    void setTourTime(long tourTime) {
        mTourTime = tourTime;
    }

    public int getTourState() {
        return mTourState;
    }

    public void setTourState(int tourState) {
        // The time is frozen only on a change from a non-zero state to 0. Setting 0 again keeps
        // the first frozen value. It must happen before the pause fields are changed, because
        // getTourTime reads them here.
        if (tourState == 0 && mTourState != 0) {
            // the time stops with the tour
            mTourTime = getTourTime();
        }
        mTourState = tourState;
    }

    public long getTourId() {
        return mTourId;
    }

    public void setTourId(long tourId) {
        mTourId = tourId;
    }

    public String getTourName() {
        return mTourName;
    }

    void setTourName(String tourName) {
        mTourName = tourName;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setTourStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getPauseStartTime() {
        return mPauseStartTime;
    }

    public void setPauseStartTime(long pauseStartTime) {
        mPauseStartTime = pauseStartTime;
    }

    public long getCumPauseTime() {
        return mCumPauseTime;
    }

    public void setCumPauseTime(long cumPauseTime) {
        mCumPauseTime = cumPauseTime;
    }

    public double getTourDist() {
        return mTourDist;
    }

    void setTourDist(double tourDist) {
        mTourDist = tourDist;
    }

    /**
     * Rounded to whole metres, so 12.5 gives 13.
     */
    public int getAscAltMeters() {
        return (int) Math.round(mAscAltMeters);
    }

    void setAscAltMeters(double ascAltMeters) {
        mAscAltMeters = ascAltMeters;
    }

    public double getMaxSpeed() {
        return mMaxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        mMaxSpeed = maxSpeed;
    }

    public double getAvgSpeed() {
        return mAvgSpeed;
    }

    public void setAvgSpeed(double avgSpeed) {
        mAvgSpeed = avgSpeed;
    }

    public ArrayList<Location> getTrackpoints() {
        return mTrackpoints;
    }

    /**
     * The list is replaced without recomputing distance or ascent.
     */
    public void setTrackpoints(ArrayList<Location> trackpoints) {
        mTrackpoints = trackpoints;
    }
}
