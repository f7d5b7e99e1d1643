package de.synevia.efix_e35.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.synevia.efix_e35.R;

public class YesNoDialog {

	/**
	 * A non-cancelable question with yes and no; one listener serves both buttons.
	 */
	public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener onClickListener) {
		return TwoButtonDialog.show(context, message, onClickListener, R.string.yes, R.string.no);
	}
}
