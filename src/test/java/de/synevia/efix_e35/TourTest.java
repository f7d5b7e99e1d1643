/*
 * Robolectric tests of tour recording and the tour screens. fix builds GPS fixes along one
 * meridian, each 1.1 s of elapsed time after the last, and feed pushes them through the shadow
 * LocationManager so TourManager records them live; storeTour instead writes finished tours
 * straight into TourDatabaseHelper for the list, details, GPX, map and totals tests. Both helpers
 * come from getInstance, and the list test shows the screens reading what storeTour wrote. Each
 * test that starts a tour ends it before returning.
 */
package de.synevia.efix_e35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.synevia.efix_e35.E3XMainActivity.FragmentIndex;
import de.synevia.efix_e35.tour.Tour;
import de.synevia.efix_e35.tour.TourDatabaseHelper;
import de.synevia.efix_e35.tour.TourManager;

@RunWith(RobolectricTestRunner.class)
public class TourTest extends MMITestSupport {

	/** about 89 m of latitude */
	private static final double STEP = 0.0008;

	/** fixes a second apart, as the GPS provider is asked for them */
	private long mElapsedNanos = android.os.SystemClock.elapsedRealtimeNanos();

	private Location fix(double latOffset, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Latitude is 48 plus the offset, longitude fixed, altitude 500 m plus 10000 times the
		// offset: fix(2 * STEP, 2f) sits at 48.0016 with an altitude of 516 m.
		location.setLatitude(48.0 + latOffset);
		location.setLongitude(11.0);
		location.setAltitude(500 + latOffset * 10000);
		location.setSpeed(speed);
		location.setTime(System.currentTimeMillis());
		// Each fix moves the elapsed clock on by 1.1 s, so no two fixes share an elapsed time.
		mElapsedNanos += 1_100_000_000L;
		location.setElapsedRealtimeNanos(mElapsedNanos);
		return location;
	}

	private void feed(Location location) {
		LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		waitFor(() -> true);
	}

	private TourManager tourManager() {
		return TourManager.getInstance(mActivity);
	}

	/** A stopped tour of the given recorded time with a point every STEP. */
	private long storeTour(String name, long startTime, long tourTime, int points, double maxSpeed, double avgSpeed) {
		TourDatabaseHelper db = TourDatabaseHelper.getInstance(mActivity);
		long id = db.insertNewTrack(name, startTime);
		Tour tour = new Tour();
		tour.setTourId(id);
		tour.setTourStartTime(0);
		// Start 0 and pause start tourTime give the tour a recorded time of tourTime; 3723000 ms
		// is 3723 s, shown as 01:02:03 in the details test.
		tour.setPauseStartTime(tourTime);
		tour.setTourState(2);
		for (int i = 0; i < points; i++) {
			Location location = fix(i * STEP, 1f);
			tour.addLocation(location);
			db.insertNewLocation(id, location);
		}
		// Speeds are in m/s: 2.5 and 5.0 show as 9.0 and 18.0 km/h, or 5.6 and 11.2 mph.
		tour.setMaxSpeed(maxSpeed);
		tour.setAvgSpeed(avgSpeed);
		tour.setTourState(0);
		db.updateTrackParameters(tour);
		return id;
	}

	@Test
	public void recordATourWithPauseAndStopAndNameIt() {
		clickView(R.id.iv_drivebar_middle);
		assertEquals(FragmentIndex.COCKPITTOURFRAGMENT, mActivity.getActiveFragment());
		clickView(R.id.footerTourControl);
		assertEquals(1, tourManager().getCurrentTourState());
		waitFor(() -> text(R.id.tvTourStartStop).equals(mActivity.getString(R.string.stopTour)));

		// The first fix only sets the reference, as in the far-fix test, so four fixes give three
		// track points; at 2 m/s the speed shows as 7.2 km/h.
		feed(fix(0, 2f));
		feed(fix(STEP, 2f));
		feed(fix(2 * STEP, 2f));
		feed(fix(3 * STEP, 2f));
		assertEquals(3, tourManager().getCurrentTour().getTrackpoints().size());
		waitFor(() -> text(R.id.tvDistLargeDigits).equals("0.2") && text(R.id.tvSpeedDigits).equals("7.2"));
		waitFor(() -> text(R.id.tvTimeDigits).matches("00:00:0[1-9]"));

		clickView(R.id.footerTourControl);
		// While recording, the control opens a list: item 1 pauses to state 2 and the next click
		// resumes to state 1 without a list; item 0 stops and asks for a name.
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals(2, tourManager().getCurrentTourState());
		clickView(R.id.footerTourControl);
		assertEquals(1, tourManager().getCurrentTourState());

		clickView(R.id.footerTourControl);
		shadowOf(latestDialog()).clickOnItem(0);
		waitFor(() -> true);
		AlertDialog nameDialog = latestDialog();
		((EditText) nameDialog.findViewById(R.id.strInput)).setText("Morning ride");
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(0, tourManager().getCurrentTourState());

		// The named tour is stored with its three points; two gaps of about 89 m give the stored
		// distance of about 178 m, and it becomes the last tour.
		List<Tour> tours = TourDatabaseHelper.getInstance(mActivity).getAllToursFromDBWithoutLocations();
		assertEquals(1, tours.size());
		assertEquals("Morning ride", tours.get(0).getTourName());
		Tour stored = TourDatabaseHelper.getInstance(mActivity).getCompleteTourFromDB(tours.get(0).getTourId());
		assertEquals(3, stored.getTrackpoints().size());
		assertEquals(2 * 89.0, stored.getTourDist(), 2.0);
		assertEquals(tours.get(0).getTourId(), tourManager().getLastTourId());
	}

	@Test
	public void historyListsRenamesDeletesAndOpensTheDetails() {
		// Older has six points, 3723000 ms and speeds 5.0 and 2.5 m/s, which the detail checks
		// below expect; Newer, with the later start, is listed first.
		long older = storeTour("Older", 1000, 3723000, 6, 5.0, 2.5);
		long newer = storeTour("Newer", 2000, 60000, 2, 1.0, 1.0);
		// Newer is made the last tour so that deleting it can be seen to reset the last tour id to
		// INVALID.
		tourManager().setLastTourId(newer);
		showScreen(FragmentIndex.COCKPITTOURLISTFRAGMENT);
		ListView list = view(R.id.tourListView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Newer", ((Tour) list.getAdapter().getItem(0)).getTourName());

		// getView builds a fresh row for position 1, the older tour, and clicking its edit icon
		// opens the rename dialog.
		list.getAdapter().getView(1, null, list).findViewById(R.id.ivEdit).performClick();
		AlertDialog rename = latestDialog();
		((EditText) rename.findViewById(R.id.strInput)).setText("Lake");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		list = view(R.id.tourListView);
		TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.tvTourName);
		assertEquals("Lake", name.getText().toString());

		// Row 0 is still Newer; deleting it after confirmation leaves one tour and removes it from
		// the database.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ivDelete).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		list = view(R.id.tourListView);
		assertEquals(1, list.getAdapter().getCount());
		assertNull(TourDatabaseHelper.getInstance(mActivity).getCompleteTourFromDB(newer));
		assertEquals(TourManager.INVALID, tourManager().getLastTourId());

		// Position 0 is now the older tour; five gaps of about 89 m make about 445 m, shown as 0.4
		// km here and 0.2 mi after the unit change.
		list.performItemClick(null, 0, 0);
		waitFor(() -> true);
		assertEquals(FragmentIndex.COCKPITTOURDETAILFRAGMENT, mActivity.getActiveFragment());
		assertDetail(R.id.avgSpeedTourDetail, "9.0", "km/h");
		assertDetail(R.id.maxSpeedTourDetail, "18.0", "km/h");
		assertDetail(R.id.distTourDetail, "0.4", "km");
		assertDetail(R.id.timeTourDetail, "01:02:03", "h");

		// Unit 1 switches to miles; the list is shown again before reopening the details so they
		// are built under the new unit.
		E3XApplication.getApplication().getAppPrefs().saveIntPreference(mActivity.getString(R.string.pref_key_unit), 1);
		showScreen(FragmentIndex.COCKPITTOURLISTFRAGMENT);
		list = view(R.id.tourListView);
		list.performItemClick(null, 0, 0);
		waitFor(() -> true);
		assertDetail(R.id.avgSpeedTourDetail, "5.6", "mph");
		assertDetail(R.id.maxSpeedTourDetail, "11.2", "mph");
		assertDetail(R.id.distTourDetail, "0.2", "mi");
		assertEquals(older, ((Tour) list.getAdapter().getItem(0)).getTourId());
	}

	private void assertDetail(int item, String digits, String unit) {
		TextView digitsView = view(item).findViewById(R.id.tvTourDetailDigits);
		TextView unitView = view(item).findViewById(R.id.tvTourDetailUnit);
		assertEquals(digits, digitsView.getText().toString());
		assertEquals(unit, unitView.getText().toString());
	}

	private void openDetails(long id) {
		Tour tour = TourDatabaseHelper.getInstance(mActivity).getCompleteTourFromDB(id);
		mActivity.setTourForDetails(tour);
		showScreen(FragmentIndex.COCKPITTOURDETAILFRAGMENT);
	}

	@Test
	public void gpxExportWritesEveryPointAndSharesItThroughTheFileProvider() throws Exception {
		// A single point gives no GPX export: the link shows noPoints and a click starts no
		// activity.
		long single = storeTour("Single", 1000, 60000, 1, 1.0, 1.0);
		openDetails(single);
		assertEquals(mActivity.getString(R.string.noPoints), text(R.id.tvGPSData));
		clickView(R.id.tvGPSData);
		assertNull(shadowOf(mActivity).getNextStartedActivity());

		long id = storeTour("Track", 2000, 60000, 7, 1.0, 1.0);
		openDetails(id);
		clickView(R.id.tvGPSData);
		// The share intent is wrapped in a chooser, and the file travels as a URI under the app's
		// FileProvider authority.
		waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("de.synevia.fileprovider.efix_e35", stream.getAuthority());
		File gpx = new File(new File(mActivity.getCacheDir(), "gpx"), "tour_" + id + ".gpx");
		String content = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
		// Splitting on the opening tag gives one more piece than there are track points: seven
		// points, eight pieces.
		assertEquals(7, content.split("<trkpt ").length - 1);
		assertTrue(content.contains("<gpx version=\"1.1\""));
	}

	@Test
	public void mapDrawsTheTrackWithStartAndEndMarkers() {
		long id = storeTour("Track", 1000, 60000, 8, 1.0, 1.0);
		openDetails(id);
		clickView(R.id.tvShowMap);
		assertEquals(FragmentIndex.TOURMAPFRAGMENT, mActivity.getActiveFragment());
		// A one-element array lets the callback, which the view runs later from its queue, hand
		// the map back to the test.
		GoogleMap[] map = new GoogleMap[1];
		((MapView) view(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
		waitFor(() -> map[0] != null);
		assertEquals(1, map[0].getPolylines().size());
		// the first two stored points are left out of the drawn track
		assertEquals(6, map[0].getPolylines().get(0).getPoints().size());
		// The two markers, green at index 0 and blue at index 1, mark the start and end of the
		// track.
		assertEquals(2, map[0].getMarkers().size());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, map[0].getMarkers().get(0).getIcon().hue, 0f);
		assertEquals(BitmapDescriptorFactory.HUE_BLUE, map[0].getMarkers().get(1).getIcon().hue, 0f);
	}

	@Test
	public void fixesFarAwayMoveTheReferenceAndCloseOnesAreNotStored() {
		tourManager().tryToStartTour();
		feed(fix(0, 2f));
		// 0.002 is about 222 m: the reference moves, nothing is stored
		feed(fix(0.002, 2f));
		assertEquals(0, tourManager().getCurrentTour().getTrackpoints().size());
		// A fix about 89 m from the moved reference is stored while the next, about 1 m on, is
		// not, so storing needs a gap somewhere between those two distances.
		feed(fix(0.002 + STEP, 2f));
		assertEquals(1, tourManager().getCurrentTour().getTrackpoints().size());
		// about 1 m from the last stored fix
		feed(fix(0.002 + STEP + 0.00001, 2f));
		assertEquals(1, tourManager().getCurrentTour().getTrackpoints().size());
		tourManager().stopTour(false);
	}

	@Test
	public void autoPausePausesWhenSlowAndResumesWhenFast() {
		E3XApplication.getApplication().getAppPrefs().saveBooleanPreference(mActivity.getString(R.string.pref_key_autoPause), true);
		tourManager().tryToStartTour();
		// With auto-pause saved as on, a fix at 0.1 m/s brings state 4.
		feed(fix(0, 0.1f));
		waitFor(() -> tourManager().getCurrentTourState() == 4);
		feed(fix(0, 1.0f));
		long fast = System.currentTimeMillis();
		waitFor(() -> tourManager().getCurrentTourState() == 1);
		// State 1 returns no sooner than 1.8 s after the fast fix was fed.
		assertTrue(System.currentTimeMillis() - fast >= 1800);
		tourManager().stopTour(false);
	}

	@Test
	public void overallTotalsWeighTheAverageByTime() {
		// Averages are weighted by time: (3.0 × 1000 + 6.0 × 2000) / 3000 = 5.0. Times add to 3000
		// ms, and one plus two gaps of about 89 m give about 267 m.
		storeTour("A", 1000, 1000, 2, 4.0, 3.0);
		storeTour("B", 2000, 2000, 3, 7.0, 6.0);
		TourManager tm = tourManager();
		// The totals come from the tours this call loads from the database.
		tm.loadAllSavedToursFromDB();
		assertEquals(5.0, tm.getOverallAvgSpeed(), 1e-9);
		assertEquals(7.0, tm.getOverallMaxSpeed(), 1e-9);
		assertEquals(3000, tm.getOverallTime());
		assertEquals(3 * 89.0, tm.getOverallDistance(), 3.0);
	}
}
