/*
 * Lists stored tours in a ListView and opens the detail screen for a tapped tour. updateFragment
 * reloads the list from TourDatabaseHelper on each resume, each time the fragment is shown again,
 * and after a track is deleted or renamed. Tours are loaded without locations, and only the tapped
 * tour gets its trackpoints, just before it is handed to the main activity.
 */
package de.synevia.efix_e35.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.tour.Tour;
import de.synevia.efix_e35.tour.TourDatabaseHelper;
import de.synevia.efix_e35.tour.TourHistoryArrayAdapter;
import de.synevia.efix_e35.tour.TourManager;

import java.util.ArrayList;

public class CockpitTourListFragment extends Fragment {
    private View mRootView;

    private static CockpitTourListFragment mInstance;

    private ListView mTourListView;
    private ArrayList<Tour> mTours;
    private ImageView middleTab;
    private TourDatabaseHelper mTourDatabaseHelper;
    private ImageView leftTab;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.tour_list_fragment, container, false);
        mTourListView = (ListView) mRootView.findViewById(R.id.tourListView);
        middleTab = (ImageView) mRootView.findViewById(R.id.iv_drivebar_middle);

        leftTab = (ImageView) mRootView.findViewById(R.id.iv_drivebar_left);

        middleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                E3XApplication.getApplication().getMainActivity().showFragment(E3XMainActivity.FragmentIndex.COCKPITTOURFRAGMENT, false);
            }
        });

        leftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                E3XApplication.getApplication().getMainActivity().showFragment(E3XMainActivity.FragmentIndex.COCKPITMAINFRAGMENT, false);
            }
        });
        return mRootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateFragment();
    }

    /**
     * Builds a new adapter from a fresh database read each time, so the list always mirrors the
     * current database contents.
     */
    private void updateFragment() {
        mTourDatabaseHelper = TourDatabaseHelper.getInstance(getContext());
        mTours = mTourDatabaseHelper.getAllToursFromDBWithoutLocations();

        TourManager tm = TourManager.getInstance(getContext());
        // While the manager reports any state other than 0, the first entry of the loaded list is
        // left out of the list.
        if(tm.getCurrentTourState() != 0){
            mTours.remove(0);
        }
        mTourListView.setAdapter(new TourHistoryArrayAdapter(getContext(), mTours));
        mTourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                Tour t = (Tour) mTourListView.getAdapter().getItem(position);
                // Trackpoints are fetched here, for the chosen tour only, before it is passed to
                // the activity for the detail fragment.
                t.setTrackpoints(mTourDatabaseHelper.getTrackLocations(t.getTourId()));
                ((E3XMainActivity)getActivity()).setTourForDetails(t);

                //start details
                ((E3XMainActivity)getActivity()).showFragment(E3XMainActivity.FragmentIndex.COCKPITTOURDETAILFRAGMENT, false);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            updateFragment();
        }
    }

    /**
     * Called after a track is deleted or renamed so the list is read again from the database.
     */
    public void didDeleteTrack() {
        updateFragment();
    }

    public void didRenameTrack() {
        updateFragment();
    }

    /**
     * Lazily created singleton, so navigation always reuses the same fragment object.
     */
    public static CockpitTourListFragment getInstance(){
        if(mInstance == null){
            mInstance = new CockpitTourListFragment();
        }
        return mInstance;
    }
}
