package de.synevia.efix_e35.service;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class MorseCodeDrawingPanel extends View {

	private float widthPX = 0;
	private float heightPX = 0;

	/*
	 * Reference screen size the symbol sizes below are based on.
	 */
	private static final int WIDTH_PX = 1080;
	private static final int HEIGHT_PX = 1920;

	/*
	 * Symbol sizes and spacing in pixels on the reference screen.
	 */
	private static final int DASH_LENGTH = 40;
	private static final int DOT_RADIUS = 10;
	private static final int MARGIN_LEFT = 30;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private String mCode;

	private int mRightBorder = 0;

	private int cnt = 0;

	private double widthFactor = 0f;
	private double heightFactor = 0f;

	public MorseCodeDrawingPanel(Context c, String code) {
		super(c);
		widthPX = c.getResources().getDisplayMetrics().widthPixels;
		heightPX = c.getResources().getDisplayMetrics().heightPixels;

		// Both operands are floats, so the factor keeps fractions. For example, a 720 px wide
		// screen gives 0.667 and a 40 px dash becomes 26 px.
		widthFactor = widthPX / WIDTH_PX;
		heightFactor = heightPX / HEIGHT_PX;

		mCode = code;

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Each drawing pass restarts the layout from the left edge, with cnt counting the
		// characters passed.
		if (cnt == 0 || cnt == mCode.length()) {
			cnt = 0;

			mRightBorder = 0;

			char[] chars = mCode.toCharArray();
			for (char c : chars) {
				switch (c) {
					case '-':
						cnt++;
						drawLongSymbol(canvas);
						break;
					case '.':
						cnt++;
						drawShortSymbol(canvas);
						break;
					default:
						cnt++;
						break;
				}
			}
		}
	}

	/**
	 * Draw a dash. Adds a gap in front of it unless it is the first symbol.
	 */
	private void drawLongSymbol(Canvas canvas) {
		// A gap is added only between symbols, never before the first one.
		if (mRightBorder > 0) {
			mRightBorder += (int) (widthFactor * MARGIN_LEFT);
		}

		int left = mRightBorder;

		canvas.drawRect(new Rect(
			left,
			(int) (20 * heightFactor),
			(int) (left + (widthFactor * DASH_LENGTH)),
			(int) (30 * heightFactor)),
			paint);
		mRightBorder += (int) (widthFactor * DASH_LENGTH);
	}

	/**
	 * Draw a dot. Adds a gap in front of it unless it is the first symbol.
	 */
	private void drawShortSymbol(Canvas canvas) {
		if (mRightBorder > 0) {
			mRightBorder += (int) (widthFactor * MARGIN_LEFT);
		} else {
			// The first dot is shifted right by its radius so the circle is not clipped at the
			// left edge. On the reference screen, ".-" puts the dot centre at 10, then the dash at
			// 50 to 90.
			mRightBorder += (int) (widthFactor * DOT_RADIUS);
		}

		// The dot centre at 25 sits in the middle of the 20 to 30 band used for dashes.
		canvas.drawCircle(mRightBorder, (int) (25 * heightFactor), (int) (widthFactor * DOT_RADIUS), paint);
		mRightBorder += (int) (widthFactor * DOT_RADIUS);
	}
}
