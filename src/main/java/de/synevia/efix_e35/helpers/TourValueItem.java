/*
 * Compound view that inflates a layout into itself and offers three text setters for its
 * large-digit, small-digit and unit labels.
 */
package de.synevia.efix_e35.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.efix_e35.R;

public class TourValueItem extends LinearLayout {

	private TextView tvLargeDigits;
	private TextView tvSmallDigits;
	private TextView tvUnit;
	private View mRootview;

	/**
	 * This two-argument form is the only constructor, so the view is made from XML layouts or with
	 * explicit attributes.
	 */
	public TourValueItem(Context context, AttributeSet attrs) {
		super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // attachToRoot true adds the layout's views as children of this LinearLayout, so the
        // returned root is this view itself.
        mRootview = inflater.inflate(R.layout.tour_value_element, this, true);
        tvLargeDigits = (TextView) mRootview.findViewById(R.id.tvLargeDigits);
        tvSmallDigits = (TextView) mRootview.findViewById(R.id.tvSmallDigits);
        tvUnit = (TextView)mRootview.findViewById(R.id.tvUnit);
 	}

	public void setLargeDigitText(String text) {
		tvLargeDigits.setText(text);
	}
	
	public void setSmallDigitText(String text) {
		tvSmallDigits.setText(text);
	}
	
	public void setUnitText(String text) {
		tvUnit.setText(text);
	}

}
