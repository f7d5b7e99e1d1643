/*
 * Inflates a row layout into itself and binds it to one vendor through setVendor. The click
 * handler made in the constructor reads the vendor and listener fields only when a click happens,
 * so setVendor and setListener may be called in either order. A click before both are set does
 * nothing.
 */
package de.synevia.efix_e35.service;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.efix_e35.R;

/**
 * Shows a vendor's name and its state or region; a click reports the vendor to the listener.
 */
public class SingleForeignVendorItem extends LinearLayout {

	private final TextView mCountry;
	private final TextView mName;
	private Vendor mVendor;
	private OnForeignVendorSelectedListener mListener;

	public SingleForeignVendorItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.single_foreign_vendor_item, this, true);
		mCountry = findViewById(R.id.tvVendorCountry);
		mName = findViewById(R.id.tvVendorName);
		setOnClickListener(v -> {
			if (mListener != null && mVendor != null) {
				mListener.onVendorSelected(mVendor);
			}
		});
	}

	/**
	 * The vendor must not be null, since its name is read at once.
	 */
	public void setVendor(Vendor vendor) {
		mVendor = vendor;
		mName.setText(vendor.getName());
		// A null or empty state falls back to the region, the same place Vendor sorts by. A vendor
		// with state "" and region "North" shows "North".
		mCountry.setText(vendor.getState() != null && !vendor.getState().isEmpty() ? vendor.getState() : vendor.getRegion());
	}

	public void setListener(OnForeignVendorSelectedListener listener) {
		mListener = listener;
	}
}
