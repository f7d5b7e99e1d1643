/*
 * Draws a stored tour's track points on a Google MapView as a blue line, zooms to fit them, and
 * marks start and end. The MapView only works if the fragment passes on its lifecycle calls, so
 * onCreateView, onResume, onPause and onDestroy forward them. The map arrives later through
 * getMapAsync; showTour does nothing until both the map and a tour exist, and it runs when the map
 * is ready, when the view is created, and when the fragment is shown again. Handing over a tour
 * through setTour or getInstance marks the view as shown from history, which stops setupMap from
 * turning on the my-location layer and zooming to the device's position.
 */
package de.synevia.efix_e35.fragments;

import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.synevia.efix_e35.R;
import de.synevia.efix_e35.SystemHelpers;
import de.synevia.efix_e35.tour.Tour;
import de.synevia.efix_e35.tour.TourDatabaseHelper;

import java.util.ArrayList;

public class TourMapFragment extends Fragment implements GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {
    private GoogleMap mMap;
    private MapView mMapView;
    private View mRootview;
    private Tour mTour;
    /**
     * Set true by setTour and never set back to false here, so once a tour has been given, the
     * device-location view stays off.
     */
    private boolean shownFromHistory = false;
    private static TourMapFragment mInstance = null;
    int i;
    /**
     * Replaced with the database's list each time showTour runs; the marker logic works on the
     * trimmed list.
     */
    private ArrayList<Location> listOfTrackPoints = new ArrayList<>();
    private ArrayList<Location> colouredSegment = new ArrayList<>();


    public TourMapFragment() {
        super();
    }

    public TourMapFragment(Tour tour) {
        super();
        setTour(tour);
    }

    /**
     * Reuses the one stored fragment for each tour until onDestroy clears it.
     */
    public static TourMapFragment getInstance(Tour tour) {
        if(mInstance == null) {
            mInstance = new TourMapFragment(tour);
        } else {
            mInstance.setTour(tour);
        }
        return mInstance;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        mRootview = inflater.inflate(R.layout.tourmap_fragment, container, false);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mMapView = (MapView) mRootview.findViewById(R.id.mapView);
        // MapView needs its own onCreate with the same bundle before getMapAsync and the other
        // forwarded lifecycle calls.
        mMapView.onCreate(savedInstanceState);
        try {
            // A failure here is only printed, and the map is still requested.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Runs on the main thread once the map is ready; before that mMap is null and
                // showTour returns at once.
                mMap = googleMap;
                setupMap();
                if (listOfTrackPoints != null) {
                    showTour();
                }
            }
        });
        return mRootview;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden == false) {
            showTour();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the fragment is created the first time the map is usually not ready yet, so this
        // only clears an older map when the view is built again.
        if (mMap != null) {
            mMap.clear();
        }
        showTour();
    }

    /**
     * Needs more than two points; with two or fewer the camera stays where it is.
     */
    private void zoomWithBounds(final ArrayList<Location> listPoints) {
        if (listPoints.size() > 2) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Location mPoint : listPoints) {
                LatLng mLatLng = new LatLng(mPoint.getLatitude(), mPoint.getLongitude());
                builder.include(mLatLng);
            }
            final LatLngBounds bounds = builder.build();
            try {
                // newLatLngBounds throws IllegalStateException if the map has not been laid out
                // yet; the padding is 50 px here and 100 px on the retry.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            } catch (IllegalStateException ex) {
                // map not laid out yet: zoom once the layout is done
                if (mMapView.getViewTreeObserver().isAlive()) {
                    mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // only needed once, so remove the listener
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                // Below API 16 the listener can only be removed by this older
                                // name.
                                mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                    bounds, 100));
                        }
                    });
                }
            }
        }
    }

    private void setupMap() {
        if(mMap != null) {
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setOnMyLocationButtonClickListener(this);
            mMap.setOnCameraChangeListener(this);
            mMap.setOnMapClickListener(this);
            if(shownFromHistory == false){
                // Only for live use: a tour handed over from history skips the device location.
                mMap.setMyLocationEnabled(true);
                zoomToMyLocation();
            }
        }
    }

    private void drawTrack(ArrayList<Location> locationsList, int color) {
        PolylineOptions path = new PolylineOptions();
        for (Location mPoint : locationsList) {
            LatLng mGpsPoint = new LatLng(mPoint.getLatitude(), mPoint.getLongitude());
            path.add(mGpsPoint);
        }
        // The line is 10 px wide.
        path.width(10f);
        path.color(color);
        if(mMap != null) {
            mMap.addPolyline(path);
        }
    }

    /**
     * With more than four points, step i=0 finds point 0 equal to itself and places the green
     * start marker; at the step where i+1 is the last index and point i is not point 0, the blue
     * end marker goes on the last point.
     */
    public void setStartEndMarkers() {

        if (listOfTrackPoints.size() > 4) {
            for (int i = 0; i <= listOfTrackPoints.size() - 2; i++) {
                if (listOfTrackPoints.get(i).equals(listOfTrackPoints.get(0))) {
                    setMarker(listOfTrackPoints.get(i), " Start", BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                } else {
                    if (listOfTrackPoints.get(i + 1).equals(listOfTrackPoints.get(listOfTrackPoints
                            .size() - 1))) {
                        setMarker(listOfTrackPoints.get(i + 1), " Ende",
                                BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory
                                        .HUE_BLUE));
                    }
                }
            }
        }

    }


    private void setMarker(Location locItem, String mDescription, BitmapDescriptor mIcon) {
        if (mMap == null) {
            return;
        }
        // Points within 0.1 degrees of latitude and longitude 0 get no marker.
        if (Math.abs(locItem.getLatitude()) < .1 && Math.abs(locItem.getLongitude()) < .1) {
            return;
        }
        LatLng markerLatLng = new LatLng(locItem.getLatitude(),
                locItem.getLongitude());
        mMap.addMarker(new MarkerOptions().position(markerLatLng).
                icon(mIcon).title(mDescription));
    }

    private void zoomToMyLocation() {
        try {
            // If there is no last known location, the NullPointerException is caught and the
            // camera does not move.
            Location mLocation = SystemHelpers
                    .getLastKnownLocation(this.getActivity());
            LatLng myLocation = new LatLng(mLocation.getLatitude(),
                    mLocation.getLongitude());
            // Zoom level 14 on the device's position.
            zoomToLocation(myLocation, 14);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    private void zoomToLocation(LatLng location, int zoom) {
        if (location != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(location).zoom(zoom).build();
            this.mMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map run its default centring on the user's location.
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    public void setTour(Tour tour) {
        // Any tour given here also marks the map as opened from history.
        shownFromHistory = true;
        mTour = tour;
    }

    private void showTour() {
        if ((mMap == null) || (mTour == null)) return;
        mMap.clear();
        // Points come from the database by tour id, not from the Tour object.
        listOfTrackPoints = TourDatabaseHelper.getInstance(getContext()).getLocations(mTour
                .getTourId());
        // Only lists with more than four points are trimmed, e.g. 10 points become 8, while 4 stay
        // 4.
        if (listOfTrackPoints.size() > 4) {
            // The first two stored points are left out of the drawn track.
            listOfTrackPoints.remove(0);
            listOfTrackPoints.remove(0);
        }
        drawTrack(listOfTrackPoints, getResources().getColor(R.color.navi_blue));
        zoomWithBounds(listOfTrackPoints);
        setStartEndMarkers();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null)
            mMapView.onDestroy();
        // MapView.onDestroy runs before the fragment's own teardown.
        super.onDestroy();
        // The next activity creates its own, so this one and its views are not kept.
        if (mInstance == this) mInstance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) mMapView.onPause();
    }

    // hue goes from blue (240 degrees) down towards red as value approaches maxValue
    public int calcColor(float value, float maxValue) {
        // value 0 gives hue 240, half of maxValue gives 120, and maxValue gives 0.
        float hue = 240 - (value * 240 / maxValue);
        return Color.HSVToColor(new float[]{hue, 1f, 2f}); // hue, saturation, value
    }
}
