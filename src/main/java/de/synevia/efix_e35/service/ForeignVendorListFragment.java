/*
 * Lists foreign vendors and, above the list, the one nearest to the device. onStart reloads and
 * sorts the vendor list, and refreshList binds it to the ListView through
 * ForeignVendorsArrayAdapter. Tapping a row or the nearest-vendor item opens the contact page
 * through the activity. setNextForeignVendor finds the nearest vendor from the last known
 * location. It runs again on resume, when the fragment is shown, and on each location update.
 * Updates are requested only with permission granted and a provider enabled, and they are removed
 * on pause or hide. Without a location, a placeholder asks the user to turn location on.
 */
package de.synevia.efix_e35.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.SystemHelpers;
import de.synevia.efix_e35.helpers.DefaultActivity;

import java.util.Collections;
import java.util.List;

public class ForeignVendorListFragment extends Fragment implements LocationListener
{
    private ListView mForeignVendorLayout;
    /**
     * Static, so every instance of this fragment shares one list; onStart replaces it.
     */
    private static List<Vendor> mVendorList;
    private LocationManager mLocationManager;
    private ForeignVendorsArrayAdapter mAdapter;
    private E3XMainActivity mActivity;
    private View mRootview;
    private SingleForeignVendorItem mNextVendor;
    private ProgressBar mProgressBar;
    private Context mContext;

    @Override
    public void onStart()
    {
        super.onStart();

        // Reloaded and sorted on every start; the order follows Vendor's natural ordering. The
        // adapter is built anew for the new list.
        mVendorList = Vendor.loadForeignVendorsInArea(null, mActivity);
        Collections.sort(mVendorList);
        mAdapter = null;
        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootview = inflater.inflate(R.layout.fragment_foreign_vendor_list, container, false);
        mActivity = (E3XMainActivity) getActivity();
        mForeignVendorLayout = (ListView) mRootview.findViewById(R.id.lvForeignVendors);
        mForeignVendorLayout.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position indexes this list directly, because the adapter was built on
                // the same list object.
                Vendor v = mVendorList.get(position);

                mActivity.showForeignContactFragment(v);
            }
        });

        mProgressBar = mRootview.findViewById(R.id.progressBar);

        mNextVendor = mRootview.findViewById(R.id.nextVendor);
        // This first listener is replaced once a nearest vendor is shown and cleared while the
        // placeholder is shown.
        mNextVendor.setListener(new OnForeignVendorSelectedListener()
        {

            @Override
            public void onVendorSelected(Vendor v)
            {
                mActivity.showForeignContactFragment(v);

            }

        });

        return mRootview;
    }

    private void setNextForeignVendor()
    {
        // With an empty list, the nearest-vendor item and the progress bar stay as they were.
        if (mVendorList.size() > 0)
        {
            // Any exception during the search leaves the vendor shown before and the progress bar
            // unchanged.
            try
            {

                // The first vendor is the starting candidate, and only a strictly shorter distance
                // replaces it. With distances of 12 km, 5 km and 5 km, the second vendor wins.
                Vendor nextVendor = mVendorList.get(0);
                Location currentLocation = SystemHelpers.getLastKnownLocation(mActivity);

                if(currentLocation == null)
                {
                    setNextVendorUnavailable();
                    return;
                }

                Location v = new Location("vendor");
                v.setLatitude(mVendorList.get(0).getLocation().latitude);
                v.setLongitude(mVendorList.get(0).getLocation().longitude);
                // Location.distanceTo gives the distance in meters; the loop below compares the
                // first vendor with itself too, which changes nothing.
                float lowestDistance = v.distanceTo(currentLocation);

                for (Vendor vendor : mVendorList)
                {
                    Location dealerLoc = new Location("vendor");
                    dealerLoc.setLatitude(vendor.getLocation().latitude);
                    dealerLoc.setLongitude(vendor.getLocation().longitude);
                    float dist = dealerLoc.distanceTo(currentLocation);
                    if (lowestDistance > dist)
                    {
                        lowestDistance = dist;
                        nextVendor = vendor;
                    }
                }

                mNextVendor.setVendor(nextVendor);
                // Re-arms taps, which setNextVendorUnavailable may have cleared.
                mNextVendor.setListener(vendor -> mActivity.showForeignContactFragment(vendor));
                mProgressBar.setVisibility(View.GONE);

            }
            catch (Exception ex)
            {
            }

        }
    }

    /**
     * Shows a placeholder vendor with a "turn on location" hint. Clearing the listener stops taps
     * from opening a contact page until a nearest vendor is shown again.
     */
    private void setNextVendorUnavailable()
    {
        Vendor v = new Vendor();
        v.setName(getString(R.string.not_available));
        v.setState(getString(R.string.turn_on_location));
        mNextVendor.setVendor(v);
        mProgressBar.setVisibility(View.GONE);
        mNextVendor.setListener(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the updates, so onLocationChanged does not recompute while the fragment is paused.
        if (mLocationManager != null) mLocationManager.removeUpdates(this);

    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Hiding stops updates just as onPause does. Showing asks for permission and updates only
        // when access is granted.
        if (hidden)
        {
            if (mLocationManager != null) mLocationManager.removeUpdates(this);
        } else
        {
            mActivity = (E3XMainActivity) getActivity();
            // On a true result, updates start and the list refreshes at once. Otherwise the
            // callback in checkLocationPermission later either starts updates or shows the
            // placeholder.
            if (checkLocationPermission())
            {
                setupLocationManager();
                refreshList();
                setNextForeignVendor();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mActivity = (E3XMainActivity) getActivity();
        // Updates are only requested with access already granted; showing the list again asks for
        // it (onHiddenChanged), asking here would ask again after each refusal.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            setupLocationManager();
        // Runs whether or not permission was granted, so the nearest vendor is computed from
        // whatever last known location exists.
        refreshList();
        setNextForeignVendor();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // After this, refreshList reaches a null ListView, and its catch block absorbs that.
        mForeignVendorLayout = null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mContext = activity;
    }

    private void refreshList()
    {
        if (mAdapter == null)
        {
            // Bound to the list that exists at that time; onStart drops it when it reloads the
            // list.
            mAdapter = new ForeignVendorsArrayAdapter(mContext, R.layout.single_foreign_vendor_item, mVendorList);
        }

        try
        {
            // The adapter is still notified after a failed bind, since it exists in either case.
            mForeignVendorLayout.setAdapter(mAdapter);
        } catch (NullPointerException nEx)
        {
        }
        mAdapter.notifyDataSetChanged();
    }

    private void setupLocationManager()
    {
        // Created once and reused, so onResume and onHiddenChanged add listeners to the same
        // manager.
        if (mLocationManager == null)
            mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        // With both GPS and network off, the placeholder is shown and no updates are requested.
        if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
           !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                setNextVendorUnavailable();
        else
        {
             // At least 100000 ms (100 s) and 200 m apart per provider. Both providers report to
             // this same listener.
             mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100000, 200, this);
             mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100000, 200, this);
        }
    }

    private boolean checkLocationPermission()
    {
        // Assumes the host activity is a DefaultActivity, whose checkPermission also shows the
        // location explanation text.
        return ((DefaultActivity) getActivity()).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                getString(R.string.expl_location_perm_dealer), new DefaultActivity.RequestPermissionCallback()
                {
                    @Override
                    public void onRequestPermissionFinished(String permission, boolean accessPossible)
                    {
                        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && accessPossible)
                            setupLocationManager();
                        else
                            setNextVendorUnavailable();
                    }
                });

    }

    @Override
    public void onLocationChanged(Location location)
    {
        // The location passed in is ignored; the nearest vendor is found again from the last known
        // location.
        setNextForeignVendor();

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    /**
     * Provider changes trigger nothing here. A provider switched on later is only checked on the
     * next resume or show.
     */
    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }
}
