/*
 * Shows a non-cancelable dialog holding two numeric fields with OK and Cancel buttons; input
 * filters limit each field to at most four digits. The builder is set up in the constructor, so
 * setIcon must precede show, which creates a fresh dialog each time and keeps the latest one in
 * mAlert for dismiss. Both buttons call onClick, which passes only the dialog and the button code
 * to the listener. The caller reads both fields through the two getters.
 */
package de.synevia.efix_e35.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import de.synevia.efix_e35.R;

public class StorePINDialog implements DialogInterface.OnClickListener {

	private static final String allowedCharsRegex = "[0-9]+";
	private static final int NAME_MAX_LEN = 25;
	private static final int PIN_LEN = 4;
	
	public interface StringInputListener {
		public void onStringInput(DialogInterface dialog, int which);
	}

	public AlertDialog mAlert;
	private AlertDialog.Builder mBuilder;
	private StringInputListener mStringInputListener;

	private EditText mInputPINA;
	private EditText mInputPINB;
	private Context mContext;
	
	private InputFilter mCharacterFilter;
	private InputFilter.LengthFilter mLengthFilter25;
	private InputFilter.LengthFilter mLengthFilter4;

	
	public StorePINDialog(Context context, String title,
			String message, StringInputListener stringInputListener) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.dialogs_store_pin, null);
		mBuilder = new AlertDialog.Builder(context);
		mBuilder.setTitle(title);
		mBuilder.setMessage(null);
		mBuilder.setView(view);
		mBuilder.setPositiveButton(R.string.ok, this);
		mBuilder.setNegativeButton(R.string.cancel, this);
		mBuilder.setCancelable(false);
		
		mInputPINA = (EditText) view.findViewById(R.id.assign_pin);
		mInputPINB = (EditText) view.findViewById(R.id.confirmPIN);
		
		this.mContext = context;
		this.mStringInputListener = stringInputListener;
		
		setInputFilters();
	}
	
	public void setIcon(Drawable iconDrawable) {
		mBuilder.setIcon(iconDrawable);
	}
	
	public Dialog show() {
		mAlert = mBuilder.create();
		// Asks for the soft keyboard to be shown together with the dialog.
		mAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mAlert.show();
		return mAlert;
	}
	
	public void dismiss() {
		if(mAlert != null)
			mAlert.dismiss();
	}
	
	private void setInputFilters() {
		// Keeps inserted text only if all of it is one or more digits and otherwise drops it, so a
		// paste such as "12a" is rejected as a whole; empty source, as on deletion, passes
		// through.
		mCharacterFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
					int dend) {
		        if(source.equals("")){ // for backspace
		            return source;
		        }
		        
		        if(source.toString().matches(allowedCharsRegex)){
		            return source;
		        }

		        return "";
			}
		};
		
		mLengthFilter25 = new InputFilter.LengthFilter(NAME_MAX_LEN);
		mLengthFilter4 = new InputFilter.LengthFilter(PIN_LEN);
		
		// The length filter runs first, so a paste is cut down to fit four characters before the
		// digit check sees it.
		mInputPINA.setFilters(new InputFilter[] { mLengthFilter4, mCharacterFilter });
		mInputPINB.setFilters(new InputFilter[] { mLengthFilter4, mCharacterFilter });
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		mStringInputListener.onStringInput(dialog, which);
	}

	public EditText getInputPINA() {
		return mInputPINA;
	}

	public EditText getInputPINB() {
		return mInputPINB;
	}
	
}
