/*
 * Splits an Android colour int into red, green and blue components, rebuilds an opaque colour from
 * them, and compares two colours either by their Euclidean RGB distance or through compareTo.
 */
package de.synevia.efix_e35.mmi;

import android.graphics.Color;

public class MMIColour implements Comparable<MMIColour>
{
	/**
	 * Result codes returned by compareTo.
	 */
	public static int COLOURS_NOT_EQUAL = -1;
	public static int COLOURS_SIMILAR = 1;
	public static int COLOURS_EQUAL = 0;

	private int red;
	private int green;
	private int blue;
	private static int RED_DIST;
	private static int BLUE_DIST;
	private static int GREEN_DIST;

	public int getRed()
	{
		return red;
	}

	public int getGreen()
	{
		return green;
	}

	public int getBlue()
	{
		return blue;
	}

	public MMIColour(int color)
	{
		// Masking keeps each component within 0 to 255.
		red = Color.red(color) & 0xff;
		green = Color.green(color) & 0xff;
		blue = Color.blue(color) & 0xff;
	}

	public int getRgbValue()
	{
		// Only the three components are kept, so Color.rgb rebuilds the colour with full alpha.
		return Color.rgb(red, green, blue);
	}

	/**
	 * Calculates the Euclidean distance between two colours in RGB space
	 * 
	 * @param first_color
	 *            COLOR to be compared
	 * @param second_color
	 *            COLOR to be compared
	 * @return The resulted difference
	 */
	public static double calcColorDifference(MMIColour first_color, MMIColour second_color)
	{
		// For (255,0,0) against (0,0,0) the sum is 65025 and the root is 255.
		double result = Math.pow(first_color.getRed() - second_color.getRed(), 2);
		result += Math.pow(first_color.getGreen() - second_color.getGreen(), 2);
		result += Math.pow(first_color.getBlue() - second_color.getBlue(), 2);
		result = Math.sqrt(result);
		return result;
	}

	@Override
	public int compareTo(MMIColour other)
	{

		// An exact match returns 0.
		if ((red == other.getRed()) && (blue == other.getBlue()) && (green == other.getGreen()))
			return COLOURS_EQUAL;
		// Similar needs every channel difference strictly below its own distance field, otherwise
		// -1 is returned.
		if (((Math.abs(red - other.getRed())) < RED_DIST) && ((Math.abs(blue - other.getBlue())) < BLUE_DIST)
				&& Math.abs(green - other.getGreen()) < GREEN_DIST)
			return COLOURS_SIMILAR;

		return COLOURS_NOT_EQUAL;
	}
}
