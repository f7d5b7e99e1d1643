/*
 * A single shared SQLiteOpenHelper over two tables, linked by locations.track_id = tracks._id.
 * insertNewTrack creates a tour and returns its row id. insertNewLocation appends points under
 * that id, and updateTrackParameters rewrites the figures. Reads rebuild Tour objects through
 * readTour, and getCompleteTourFromDB also adds the tour's points. The state and pause start are
 * not stored, so loaded tours are in state 0.
 */
package de.synevia.efix_e35.tour;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

/**
 * The recorded tours: a tracks table with each tour's figures and a locations table with its
 * points.
 */
public class TourDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "tours.db";
    /**
     * onUpgrade does nothing, so raising this number on its own leaves existing tables unchanged.
     */
    private static final int DB_VERSION = 1;
    private static final String TRACKS = "tracks";
    private static final String LOCATIONS = "locations";

    private static TourDatabaseHelper mInstance;

    /**
     * The method is synchronized so that two threads cannot each create a helper. Only the
     * application context is kept, so no activity is held.
     */
    public static synchronized TourDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TourDatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private TourDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The figure columns stay NULL until the first updateTrackParameters. readTour reads them
        // as 0.
        db.execSQL("CREATE TABLE " + TRACKS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, start_time INTEGER, "
                + "tour_time INTEGER, cum_pause INTEGER, distance REAL, asc_alt REAL, max_speed REAL, avg_speed REAL)");
        // There is no foreign key, so a track's points are removed only by delAllEntriesByTrackID.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, "
                + "lat REAL, lon REAL, alt REAL, speed REAL, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertNewTrack(String name, long startTime) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("start_time", startTime);
        // Returns the new row id, or -1 when the insert fails. Callers use the result as the tour
        // id.
        return getWritableDatabase().insert(TRACKS, null, values);
    }

    public void insertNewLocation(long trackId, Location location) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("lat", location.getLatitude());
        values.put("lon", location.getLongitude());
        // Accuracy and bearing are not stored. A point without altitude is stored with 0, and
        // after reloading it counts as having altitude 0.
        values.put("alt", location.getAltitude());
        values.put("speed", location.getSpeed());
        values.put("time", location.getTime());
        getWritableDatabase().insert(LOCATIONS, null, values);
    }

    public void updateTrackParameters(Tour tour) {
        ContentValues values = new ContentValues();
        // For a running tour, getTourTime counts up to now, so each update stores the time as of
        // that call.
        values.put("tour_time", tour.getTourTime());
        values.put("cum_pause", tour.getCumPauseTime());
        values.put("distance", tour.getTourDist());
        // getAscAltMeters is already rounded, so the REAL column holds whole metres.
        values.put("asc_alt", tour.getAscAltMeters());
        values.put("max_speed", tour.getMaxSpeed());
        values.put("avg_speed", tour.getAvgSpeed());
        // An id that matches no row, such as INVALID, updates nothing.
        getWritableDatabase().update(TRACKS, values, "_id = ?", new String[]{String.valueOf(tour.getTourId())});
    }

    public void renameTrack(long trackId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        getWritableDatabase().update(TRACKS, values, "_id = ?", new String[]{String.valueOf(trackId)});
    }

    public void delAllEntriesByTrackID(long trackId) {
        SQLiteDatabase db = getWritableDatabase();
        // The points are deleted before the track row.
        db.delete(LOCATIONS, "track_id = ?", new String[]{String.valueOf(trackId)});
        db.delete(TRACKS, "_id = ?", new String[]{String.valueOf(trackId)});
    }

    /**
     * The tour with its points, null when there is no such track.
     */
    public Tour getCompleteTourFromDB(long trackId) {
        try (Cursor c = getReadableDatabase().query(TRACKS, null, "_id = ?", new String[]{String.valueOf(trackId)},
                null, null, null)) {
            // An id with no row gives null and does not query the points.
            if (!c.moveToFirst()) {
                return null;
            }
            // readTour sets no state, so the tour is in state 0 and reports its stored tour_time.
            // The name may be null if none was inserted.
            Tour tour = readTour(c);
            tour.setTrackpoints(getLocations(trackId));
            return tour;
        }
    }

    /**
     * All tours, newest first, without their points.
     */
    public ArrayList<Tour> getAllToursFromDBWithoutLocations() {
        ArrayList<Tour> tours = new ArrayList<>();
        // Newest start time first. Tours with the same start time are ordered by higher id first.
        try (Cursor c = getReadableDatabase().query(TRACKS, null, null, null, null, null, "start_time DESC, _id DESC")) {
            while (c.moveToNext()) {
                tours.add(readTour(c));
            }
        }
        return tours;
    }

    private Tour readTour(Cursor c) {
        Tour tour = new Tour();
        tour.setTourId(c.getLong(c.getColumnIndexOrThrow("_id")));
        tour.setTourName(c.getString(c.getColumnIndexOrThrow("name")));
        tour.setTourStartTime(c.getLong(c.getColumnIndexOrThrow("start_time")));
        tour.setTourTime(c.getLong(c.getColumnIndexOrThrow("tour_time")));
        tour.setCumPauseTime(c.getLong(c.getColumnIndexOrThrow("cum_pause")));
        tour.setTourDist(c.getDouble(c.getColumnIndexOrThrow("distance")));
        tour.setAscAltMeters(c.getDouble(c.getColumnIndexOrThrow("asc_alt")));
        tour.setMaxSpeed(c.getDouble(c.getColumnIndexOrThrow("max_speed")));
        tour.setAvgSpeed(c.getDouble(c.getColumnIndexOrThrow("avg_speed")));
        return tour;
    }

    /**
     * Returns the same list as getLocations.
     */
    public ArrayList<Location> getTrackLocations(long trackId) {
        return getLocations(trackId);
    }

    /**
     * The track's points in the order they were stored.
     */
    public ArrayList<Location> getLocations(long trackId) {
        ArrayList<Location> locations = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(LOCATIONS, null, "track_id = ?", new String[]{String.valueOf(trackId)},
                null, null, "_id")) {
            while (c.moveToNext()) {
                // Every rebuilt point is marked as a GPS point, whatever source it was recorded
                // from.
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(c.getDouble(c.getColumnIndexOrThrow("lat")));
                location.setLongitude(c.getDouble(c.getColumnIndexOrThrow("lon")));
                location.setAltitude(c.getDouble(c.getColumnIndexOrThrow("alt")));
                // Speed is stored as REAL but read back as a float, because Location keeps its
                // speed as a float.
                location.setSpeed(c.getFloat(c.getColumnIndexOrThrow("speed")));
                location.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
                locations.add(location);
            }
        }
        return locations;
    }
}
