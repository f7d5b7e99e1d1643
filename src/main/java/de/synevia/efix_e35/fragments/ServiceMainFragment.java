/*
 * Builds the app overview screen as a two-column grid of image buttons from a button-definition
 * asset, and opens a manual, first aid or another fragment when one is tapped. onAttach stores the
 * host activity, and onCreateView relies on it to inflate rows and buttons, open assets and parse
 * the definitions. Each definition's ID picks the click action, its title sets the label, and its
 * image asset becomes an icon sized from the screen height. KM and MI are shared unit codes that
 * SpeedFragment compares against.
 */
package de.synevia.efix_e35.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import de.synevia.efix_e35.E3XMainActivity;
import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.AssetHelper;
import de.synevia.efix_e35.helpers.ScreenFunctions;
import de.synevia.efix_e35.service.ActivityImageButton;
import de.synevia.efix_e35.service.ButtonBeanContainer;

import java.io.IOException;
import java.io.InputStream;

//Fragment for app overview
public final class ServiceMainFragment extends Fragment {

	private static ServiceMainFragment mInstance;

	/**
	 * Set in onAttach, which runs before onCreateView, so the view-building helpers can use it.
	 */
	private E3XMainActivity mActivity;			//MainActivity
	private View mRootview;						//The fragments rootview
	private TableLayout mButtonGrid;			//Grid layout for app buttons
	/**
	 * Parsed once per onCreateView; only the getButtons array is read from it here.
	 */
	private ButtonBeanContainer mJSONButtons;	//The button definitions from the assets
	
	//Button IDs from the button definitions
	private static final int MANUAL = 0;		//User manual
	/**
	 * These values must match the button IDs in the definition asset; an ID outside 0 to 4 gives a
	 * button that does nothing when tapped.
	 */
	private static final int WHATIF = 1;		//First aid
	private static final int ALBERSERVICE = 2;	//General contact info
	private static final int FACHHAENDLER = 3;	//Vendor search
	private static final int PRHELFER = 4;		//PR helper

	/**
	 * The active unit codes, as E3XApplication.getActiveUnit returns them.
	 */
	public static final int KM = 0;
	public static final int MI = 1;

	/**
	 * Inflates UI 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootview = inflater.inflate(R.layout.service_main_layout, container, false);
		super.onCreate(savedInstanceState);
		mButtonGrid = (TableLayout) mRootview.findViewById(R.id.buttons);
		//Initialize buttons
		mJSONButtons = initJSONObject();
		// The definitions must be loaded before the grid is filled, because the grid is built from
		// them.
		initAppButtons(mJSONButtons);
		updateFragment();
		return mRootview;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is any other activity, so this fragment
		// can only live in E3XMainActivity.
		mActivity = ((E3XMainActivity) activity);
	}

	public synchronized void updateFragment() {
		if (!isAdded()) {
			// Fragment is being destroyed or not yet created
			return;
		}
		// call only when the fragment is attached
		if (this.isAdded()) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
	}

	/**
	 * Create the AppButtons, two per table row
	 * @param appButtons
	 */
	private void initAppButtons(final ButtonBeanContainer appButtons) {
		// With an empty array the loop never runs and no row is added to the grid.
		ButtonBeanContainer.SingleButtonBean[] buttonBeans = appButtons.getButtons();
		int counter = 0;
		TableRow newRow = newTableRow();
		for (ButtonBeanContainer.SingleButtonBean buttonBean : buttonBeans) {
			counter++;
			ActivityImageButton newButton = newButton(buttonBean);		//Create button
			newRow.addView(newButton);
			// A row is closed after every second button or at the last one. With 5 buttons,
			// counter hits 2, 4 and 5, giving rows of 2, 2 and 1 buttons.
			if (counter % 2 == 0 || counter == buttonBeans.length) { //New row for every 2nd button or last button
				View rightDivider = newButtonDivider();
				// Index 1 puts the vertical divider between the two buttons; in a one-button row
				// it lands after that button.
				newRow.addView(rightDivider, 1);
				mButtonGrid.addView(newRow);
				View rowDivider = newRowDivider();
				mButtonGrid.addView(rowDivider);
				// A fresh row is made even after the last button, but it is never added to the
				// grid.
				newRow = newTableRow();
			}
		}
	}

	/**
	 * Creates a button from a button definition
	 * @param appButton
	 */
	private ActivityImageButton newButton(final ButtonBeanContainer.SingleButtonBean appButton) {
		final ActivityImageButton button = (ActivityImageButton) mActivity.getLayoutInflater().inflate(R.layout.buttontemplate, null);
		// Weight 1.0 with MATCH_PARENT lets the two buttons in a row share its width equally.
		final TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		button.setLayoutParams(params);
		button.setBtnId(appButton.getBtnID());
		button.setAllCaps(false);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//What should be done with that button
				switch (((ActivityImageButton) v).getBtnId()) {
				case MANUAL:
					mActivity.startManualActivity();
					break;
				case WHATIF:
					mActivity.startFirstAidActivity();
					break;
				case ALBERSERVICE:
					mActivity.showFragment(E3XMainActivity.FragmentIndex.GENERALCONTACTFRAGMENT, false);
					break;
				case FACHHAENDLER:
					mActivity.showFragment(E3XMainActivity.FragmentIndex.VENDORSEARCHFRAGMENT, false);
					break;
				case PRHELFER:
					mActivity.showFragment(E3XMainActivity.FragmentIndex.PRHELPERSFRAGMENT, false);
					break;
				default:
					break;
				}
			}

		});
		button.setText(appButton.getTitle());
		try {
			// The icon is a square one eighth of the screen height; a 1920 px tall screen gives
			// 240 by 240 px.
			int buttonSize = ScreenFunctions.getScreenHeightPxl(mActivity) / 8;//Buttonsize depends on screeen
			if (buttonSize > 0) {
				if (buttonSize > 0) {
					// The image name from the definition is opened as an asset path; if it is
					// missing, the IOException is printed and the button is returned with text
					// only.
					InputStream icon = mActivity.getAssets().open(appButton.getImage());
					Drawable img = Drawable.createFromStream(icon, null);
					icon.close();
					Rect bounds = new Rect(0, 0, buttonSize, buttonSize);
					ScaleDrawable sd = new ScaleDrawable(img, Gravity.TOP, bounds.width(), bounds.height());
					// ScaleDrawable.getDrawable returns the wrapped img itself, so the bounds and
					// the top compound drawable apply to the decoded icon.
					Drawable dd = sd.getDrawable();
					dd.setBounds(bounds);
					button.setCompoundDrawables(null, dd, null, null);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return button;
	}

	private TableRow newTableRow() {
		// The row comes from its own layout file, then gets full-width, wrap-height params with
		// weight 1.0 for the TableLayout.
		final TableRow row = (TableRow) mActivity.getLayoutInflater().inflate(R.layout.partial_dashboard_buttonrow, null);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		row.setLayoutParams(params);
		return row;
	}

	private View newRowDivider() {
		final View div = new View(mActivity);
		div.setBackgroundColor(Color.LTGRAY);
		// Full width and 1 px tall, drawn as a light gray line between rows.
		final TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
		div.setLayoutParams(params);
		return div;
	}

	private View newButtonDivider() {
		final View div = new View(mActivity);
		div.setBackgroundColor(Color.LTGRAY);
		// 1 px wide and as tall as the row, drawn as a light gray line between the two buttons.
		final TableRow.LayoutParams params = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
		div.setLayoutParams(params);
		return div;
	}

	/**
	 * Parses the button definition asset file
	 */
	public ButtonBeanContainer initJSONObject() {
		// Needs mActivity, so this must not be called before onAttach; the asset file name comes
		// from a string resource.
		AssetHelper<ButtonBeanContainer> mapper = new AssetHelper<>(mActivity);
		ButtonBeanContainer result = mapper.getContent(getString(R.string.appButtonsFileName), ButtonBeanContainer.class);
		return result;
	}
}
