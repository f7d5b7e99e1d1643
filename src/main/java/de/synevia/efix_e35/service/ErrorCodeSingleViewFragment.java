/*
 * Detail page for one error code. It shows the code, its description and solution rendered from
 * HTML, and an image loaded with Picasso. It also offers an optional manual-link button, a service
 * button that leaves the activity and, when the code has a morse pattern, a drawing of it with a
 * play control. The code comes from setCode or, if unset, from the host FirstAidActivity's last
 * chosen code. updateUI fills the views and runs from both onViewCreated and onResume, so it must
 * work when called again.
 */
package de.synevia.efix_e35.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;

import de.synevia.efix_e35.R;

public class ErrorCodeSingleViewFragment extends BaseFragment {

	private ErrorCodeBeanContainer.CodeBean mErrorCode;
	private Vendor mVendor;
	private TextView mErrorCodeView;
	private TextView mDescriptionView;
	private TextView mSolutionView;
	private TextView mAddress;
	private Button mCallSyneviaButton;
	private Button mWebSiteSyneviaButton;
	private Button mEmailSyneviaButton;
	private Button mCallButton;
	private Button mWebSiteButton;
	private Button mLinkButton;
	private Button mSetVendorButton;
	private Button mServiceButton;
	private ViewSwitcher mViewSwitcher;
	private ImageView mErrorDisplayImageView;
	private LinearLayout mContainer;
	private LinearLayout mMorseCodeContainer;
	private MorseCodeDrawingPanel mDrawingPanel;
	private ImageView ivMorseCode;
	private ImageView ivPlayButton;
	private TextView tvHeadingSound;
	private TextView tvRepetitions;
	private Context mContext;
	/**
	 * The morse-area and play-button click handlers set this flag; while it is set, a further tap
	 * changes nothing.
	 */
	private boolean mPlayingSound = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.error_code_detail_page, container,
				false);
		
		mContainer = (LinearLayout)v.findViewById(R.id.container);
		mMorseCodeContainer = (LinearLayout)v.findViewById(R.id.morseContainer);
		tvHeadingSound = (TextView)v.findViewById(R.id.headingSound);
		tvRepetitions = (TextView)v.findViewById(R.id.tvRepetitions);

		mDescriptionView = (TextView) v.findViewById(R.id.singleDescriptionValue);
		mSolutionView = (TextView) v.findViewById(R.id.singleSolutionValue);
		mErrorCodeView = (TextView) v.findViewById(R.id.singleErrorCodeValue);
		mErrorDisplayImageView = (ImageView) v.findViewById(R.id.errorCodeImageView);
		
		mAddress = (TextView) v.findViewById(R.id.address);
		mCallButton = (Button) v.findViewById(R.id.callButton);		
		mWebSiteButton = (Button) v.findViewById(R.id.websiteButton);
		mLinkButton = (Button) v.findViewById(R.id.linkButton);
		mLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The manual link is passed under the "link" extra. mErrorCode is read at click
				// time, not when the listener is created.
				Intent manualIntent = new Intent(mContext, ManualActivity.class);
				manualIntent.putExtra("link", mErrorCode.getLink());
				startActivity(manualIntent);
				
			}
		});
		mServiceButton = (Button) v.findViewById(R.id.serviceButton);
		mServiceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ends the host activity with its service result code.
				showService();				
			}
		});
		
		ivPlayButton = (ImageView)v.findViewById(R.id.ivPlayButton);			
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mErrorDisplayImageView = null;
		// Dropping the code makes a rebuilt view look it up again through the activity, by the
		// last chosen id.
		mErrorCode = null;
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		updateUI();
	}
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);	
		mContext = activity;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		super.onViewCreated(view, savedInstanceState);	
		updateUI();
	}

	public void updateUI() {

		// The lookup runs only when setCode was not called or onDestroyView cleared the code, such
		// as after the activity was recreated.
		if (mErrorCode == null)
			mErrorCode = ((FirstAidActivity) getActivity())
					.getLastChosenErrorCode();
		
		setActionBarTitle(mErrorCode.getCode());
		mErrorCodeView.setText(mErrorCode.getCode());
		mDescriptionView.setText(Html.fromHtml(mErrorCode.getDescription()));		
		mSolutionView.setText(Html.fromHtml(mErrorCode.getSolution()));			
		
		if (mErrorCode.hasLink())
			mLinkButton.setVisibility(View.VISIBLE);
		else
			mLinkButton.setVisibility(View.GONE);			
		
		// fit() scales the image to the ImageView's measured size.
		Picasso.with(mContext)
				.load(mErrorCode.getPath())
				.fit().into(mErrorDisplayImageView);	
		
		// The morse section is used only for a non-null, non-empty pattern. The repetitions text
		// is set only when present; otherwise it keeps the layout's text.
		if (mErrorCode.getMorseCode() != null && mErrorCode.getMorseCode().length() > 0) {
			if(mErrorCode.getRepetitions() != null)
				tvRepetitions.setText(mErrorCode.getRepetitions());

			// Builds a new drawing panel from the pattern on every updateUI call.
			mDrawingPanel = new MorseCodeDrawingPanel(getActivity(),mErrorCode.getMorseCode());
			// updateUI runs more than once, and the new panel takes the place of the last.
			mMorseCodeContainer.removeAllViews();
			mMorseCodeContainer.addView(mDrawingPanel);
			mMorseCodeContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mPlayingSound) {
						mPlayingSound = true;
					}
				}
			});
			mMorseCodeContainer.invalidate();
			
			ivPlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mPlayingSound) {
						mPlayingSound = true;
					}
				}
			});			
		}
		else {
			// no morse sound available, let's hide the view entries for it
			tvHeadingSound.setVisibility(View.GONE);
			tvRepetitions.setVisibility(View.GONE);
			mMorseCodeContainer.setVisibility(View.GONE);
			ivPlayButton.setVisibility(View.GONE);
		}

	}	

	public ErrorCodeBeanContainer.CodeBean getCode() {
		return mErrorCode;
	}
	
	/**
	 * Must be called before the view is shown for this code to be used instead of the activity's
	 * lookup.
	 */
	public void setCode(ErrorCodeBeanContainer.CodeBean errorCode) {
		mErrorCode = errorCode;
	}
	
	private void showService()
	{
    	FirstAidActivity activity = ((FirstAidActivity) getActivity());
    	activity.leaveToShowService();
	}
	
	private void SetPlayingSoundFinished() {
		mPlayingSound = false;
	}
	
	private String formatVendorAddress()
	{	
		String vendorAddress = "<b>" + mVendor.getCompanyName() + "</b>";
		vendorAddress += "<br />";
		vendorAddress += mVendor.getAddress();
		
		return vendorAddress;
	}	
}
