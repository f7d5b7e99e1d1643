/*
 * Converts between device pixels and density-independent units using the display density, and
 * reads the screen size in either unit.
 */
package de.synevia.efix_e35.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenFunctions {
	
	public static int pxFromDp(int dp, DisplayMetrics metrics)
	{
	    // Adds 0.5 before the truncating int cast so positive values round to nearest: 3 dp at
	    // density 2.625 is 7.875, plus 0.5 gives 8.375, which becomes 8.
	    return (int) (dp * metrics.density + 0.5f);
	}
	
	public static int pxFromDp(int dp, Context context)
	{
	    return pxFromDp(dp, context.getResources().getDisplayMetrics());
	}
	
	public static int DpFromPx(int px, DisplayMetrics metrics)
	{
	    // Same rounding in reverse: 1080 px at density 2.625 is about 411.4, which gives 411.
	    return (int) (px / metrics.density + 0.5f);
	}
	
	public static int DpFromPx(int px, Context context)
	{
	    return DpFromPx(px, context.getResources().getDisplayMetrics());
	}
	
	public static int getScreenHeightDPs(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return DpFromPx(dm.heightPixels, dm);
	}

	public static int getScreenWidthDPs(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return DpFromPx(dm.widthPixels, dm);
	}
	
	public static int getScreenHeightPxl(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public static int getScreenWidthPxl(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}
}
