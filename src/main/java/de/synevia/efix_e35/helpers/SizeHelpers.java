/*
 * Scales dp to pixels by screen density: 10 dp at density 2.0 gives 20.
 */
package de.synevia.efix_e35.helpers;

import android.content.Context;

public class SizeHelpers {

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
