/*
 * Shows the user's favorite vendor, read through ServiceFeatures.getFavoriteVendor when the view
 * is created. The vendor's name and address appear as formatted text, with buttons to call the
 * vendor or open its website. Without a favorite vendor, only a fallback message is shown.
 */
package de.synevia.efix_e35.service;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.synevia.efix_e35.R;

public class ErrorCodeResellerFragment extends BaseFragment {
	

    private TextView mAddress;
    private Button mCallButton;
    private Button mWebSiteButton;
	private Vendor mVendor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.error_code_reseller_fragment, container, false);
		
		mAddress = (TextView) v.findViewById(R.id.address);
		mCallButton = (Button) v.findViewById(R.id.callButton);
		mWebSiteButton = (Button) v.findViewById(R.id.websiteButton);
		
		mVendor = ServiceFeatures.getFavoriteVendor(getActivity());
		
		updateUI();		
		
		return v;
	}
	
	private void updateUI()
	{
		// With no vendor, the buttons are left as the layout defines them and get no listeners.
		if (mVendor == null)
		{
			mAddress.setText(getString(R.string.noFavVendor));
		}
		else
		{		
			// we need to use Html.fromHtml to style the text with html tags
            mAddress.setText(Html.fromHtml(formatVendorAddress()));
                   	
	        // A button is shown only when the vendor has that data; GONE otherwise, so it takes no
	        // space. The listeners read mVendor when clicked.
	        if (mVendor.hasPhone())
	        	
	        {
	        	mCallButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {                	
	                	ServiceFeatures.dialNumber(getActivity(), mVendor.getPhone());
	                }
	            });
	        	
	        	mCallButton.setVisibility(View.VISIBLE);
	        }
	        else
	        	mCallButton.setVisibility(View.GONE);	        
	        
	        if (mVendor.hasUrl())
	        {
	        	mWebSiteButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {            	
	                	ServiceFeatures.openUrl(getActivity(), mVendor.getUrl());
	                }
	            });
	        	
	        	mWebSiteButton.setVisibility(View.VISIBLE);
	        }
	        else
	        	mWebSiteButton.setVisibility(View.GONE);
		}
	}	
	
	/**
	 * Builds HTML with the name in bold on the first line, for example "<b>Name</b><br />Street
	 * 1". Any tags inside the address are also interpreted by Html.fromHtml.
	 */
	private String formatVendorAddress()
	{	
		String vendorAddress = "<b>" + mVendor.getCompanyName() + "</b>";
		vendorAddress += "<br />";
		vendorAddress += mVendor.getAddress();
		
		return vendorAddress;
	}
}
