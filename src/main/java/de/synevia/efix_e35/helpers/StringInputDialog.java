/*
 * Shows a non-cancelable dialog with one text field and OK and Cancel buttons, and reports the
 * button code together with the field's current text as a String to the listener. Builder settings
 * such as the icon take effect only at the next show, which creates a new dialog each time and
 * stores it in mAlert for dismiss. Hint and input type change the field at once.
 */
package de.synevia.efix_e35.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.synevia.efix_e35.R;

public class StringInputDialog implements DialogInterface.OnClickListener {
	
	public interface StringInputListener {
		public void onStringInput(DialogInterface dialog, int which, String input);
	}

	public AlertDialog mAlert;
	private AlertDialog.Builder mBuilder;
	private StringInputListener mStringInputListener;

	
	private EditText mInput;
	private View myView;
	
	public StringInputDialog(Context context, String title,
										String message, int hintId, StringInputListener stringInputListener) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView = li.inflate(R.layout.dialogs_string_input, null);
		mBuilder = new AlertDialog.Builder(context);
		mBuilder.setTitle(title);
		mBuilder.setMessage(message);
		mBuilder.setCancelable(false);
		mBuilder.setView(myView);
		mBuilder.setPositiveButton(R.string.ok, this);
		mBuilder.setNegativeButton(R.string.cancel, this);
		mInput = ((EditText) myView.findViewById(R.id.strInput));
		// hintId is a string resource id, unlike setHint, which takes literal text.
		mInput.setHint(hintId);
		mInput.requestFocus();
				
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

	public void show() {
		mAlert = mBuilder.create();
		mAlert.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reads the text at click time, so Cancel also delivers whatever was typed; the listener
		// tells the buttons apart by which.
		mStringInputListener.onStringInput(dialog, which, mInput.getText().toString());
	}
	
}
