/*
 * Builds and shows a non-cancelable message dialog whose positive and negative buttons share one
 * click listener, and returns the shown dialog. The listener tells the buttons apart by its which
 * argument, and the three overloads differ only in label type and an optional title.
 */
package de.synevia.efix_e35.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TwoButtonDialog {

	/**
	 * Button labels are given as string resource ids.
	 */
	public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener onClickListener,
			int posButtonRessource, int negButtonRessource) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
		builder1.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(posButtonRessource, onClickListener)
		.setNegativeButton(negButtonRessource, onClickListener);
		
		AlertDialog alert = builder1.create();
		alert.show();

		return alert;
	}

	/**
	 * Button labels are given as literal text, with no title.
	 */
	public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener onClickListener,
			String posButtonRessource, String negButtonRessource) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
		builder1.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(posButtonRessource, onClickListener)
		.setNegativeButton(negButtonRessource, onClickListener);
		
		AlertDialog alert = builder1.create();
		alert.show();

		return alert;
	}

	/**
	 * Same as the text-label form, with a title set first.
	 */
	public static AlertDialog show(Context context, String title, String message, DialogInterface.OnClickListener onClickListener,
			String posButtonRessource, String negButtonRessource) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
		builder1.setTitle(title);
		builder1.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(posButtonRessource, onClickListener)
		.setNegativeButton(negButtonRessource, onClickListener);
		
		AlertDialog alert = builder1.create();
		alert.show();

		return alert;
	}
	
}
