/*
 * Wraps an AlertDialog around an inflated single-field input view with OK and Cancel buttons. The
 * constructor sets up a builder, so setIcon must come before show, since show creates the dialog
 * from that builder; setHint and setInputTypeNumbers change the shared field directly and take
 * effect at once. Both buttons route to onClick, which hands the dialog, the button code and the
 * EditText itself to the listener, and the caller reads the text from it.
 */
package de.synevia.efix_e35.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import de.synevia.efix_e35.R;

public class PINInputDialog implements DialogInterface.OnClickListener {
	
	public interface PINInputListener {
		public void onStringInput(DialogInterface dialog, int which, EditText input);
	}

	/**
	 * Null until show is called; public so callers can reach the current dialog.
	 */
	public AlertDialog mAlert;
	private AlertDialog.Builder mBuilder;
	private PINInputListener mStringInputListener;

	
	private EditText mInput;
	private View myView;
	private Context mContext;

	
	public PINInputDialog(Context context, String title,
										String message, PINInputListener stringInputListener) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so that each dialog created by show can attach it.
		myView = li.inflate(R.layout.dialogs_pin_input, null);
		this.mContext = context;
		mBuilder = new AlertDialog.Builder(context);
		mBuilder.setTitle(title);
		mBuilder.setMessage(message);
		mBuilder.setCancelable(false);
		mBuilder.setView(myView);
		mBuilder.setPositiveButton(R.string.ok, this);
		mBuilder.setNegativeButton(R.string.cancel, this);
		mInput = (EditText) myView.findViewById(R.id.strInput);
				
		this.mStringInputListener = stringInputListener;
	}
	

	
	public void dismiss() {
		if(mAlert != null)
			mAlert.dismiss();
	}
	
	public void setInputTypeNumbers() {
		EditText input = (EditText) myView.findViewById(R.id.strInput);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	public void setIcon(Drawable iconDrawable) {
		mBuilder.setIcon(iconDrawable);
	}
	
	public void setHint(String hint) {
		EditText input = (EditText) myView.findViewById(R.id.strInput);
		input.setHint(hint);
	}

	/**
	 * Each call creates a new AlertDialog from the builder; mAlert then refers only to the newest
	 * one, so dismiss() closes just that one. The input view moves over from an earlier dialog.
	 */
	public void show() {
		if (myView.getParent() != null) {
			((ViewGroup) myView.getParent()).removeView(myView);
		}
		mAlert = mBuilder.create();
		// Asks for the soft keyboard to open when the dialog window appears.
		mAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mAlert.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Passes the live EditText rather than its text, so the listener reads whatever is typed
		// at click time and tells OK from Cancel by which.
		mStringInputListener.onStringInput(dialog, which, mInput);
	}
	
}
