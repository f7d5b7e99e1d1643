package de.synevia.efix_e35.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.synevia.efix_e35.R;

public class HintDialog {

	/**
	 * A non-cancelable hint with one OK button; the shown dialog is returned.
	 */
	public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener onOKClick) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
		builder1.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, onOKClick);

		AlertDialog alert = builder1.create();
		alert.show();

		return alert;
	}
}
