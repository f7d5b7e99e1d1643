/*
 * Shows one vendor's contact page: its name, a state or region line, and mail, web and phone
 * buttons that appear only when the vendor has that contact data. The vendor comes in through the
 * constructor and is kept in a field. onCreateView inflates the layout, looks up the views and
 * then calls setVendorAttributes, which fills the texts and wires each visible button to a
 * ServiceFeatures call.
 */
package de.synevia.efix_e35.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;

public class ForeignContactFragment extends Fragment
{

    public ForeignContactFragment(Vendor vendor)
    {
        mVendor = vendor;
    }

    private E3XMainActivity mActivity = (E3XMainActivity) getActivity();
    private View mRootView;
    private Vendor mVendor;
    private Button btnCall;
    private Button btnMail;
    private Button btnWeb;
    private TextView tvVendorCountry;
    private TextView tvVendorName;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_foreign_contact, container, false);

        // Set again here, once the fragment is attached to its activity.
        mActivity = (E3XMainActivity) getActivity();

        btnCall = (Button) mRootView.findViewById(R.id.callVendorButton);
        btnMail = (Button) mRootView.findViewById(R.id.emailVendorButton);
        btnWeb = (Button) mRootView.findViewById(R.id.websiteVendorButton);

        tvVendorCountry = (TextView) mRootView.findViewById(R.id.tvVendorCountry);
        tvVendorName = (TextView) mRootView.findViewById(R.id.tvVendorName);

        // Must run after the lookups above, because setVendorAttributes writes into these views.
        setVendorAttributes();

        return mRootView;
    }

    private void setVendorAttributes()
    {
        // With no vendor, the views keep whatever the inflated layout gives them, including the
        // buttons' default visibility.
        if (mVendor == null) return;

        tvVendorName.setText(mVendor.getName());
        // State wins over region. For example, a state of "" with region "R" shows "R", and a null
        // state also falls back to the region.
        if(mVendor.getState()!= null && !mVendor.getState().equals("")) tvVendorCountry.setText(mVendor.getState());
        else tvVendorCountry.setText(mVendor.getRegion());

        // All three buttons are hidden first, so only those whose data the vendor reports below
        // become visible.
        btnMail.setVisibility(View.GONE);
        btnCall.setVisibility(View.GONE);
        btnWeb.setVisibility(View.GONE);

        if(mVendor.hasEmail())
        {
            btnMail.setVisibility(View.VISIBLE);

            btnMail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the mail app addressed to the vendor with an empty subject and body.
                    ServiceFeatures.openMailClient(getActivity(), mVendor.getEmail(), "", "");
                }
            });
        }

        if(mVendor.hasUrl())
        {
            btnWeb.setVisibility(View.VISIBLE);
            btnWeb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ServiceFeatures.openUrl(getActivity(), mVendor.getUrl());
                }
            });
        }

        if(mVendor.hasPhone())
        {
            btnCall.setVisibility(View.VISIBLE);
            btnCall.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // Uses the same dialNumber helper that the general contact page uses for the
                    // company number.
                    ServiceFeatures.dialNumber(getActivity(), mVendor.getPhone());

                }
            });
        }
    }

}
