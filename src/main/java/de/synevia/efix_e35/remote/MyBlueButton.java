package de.synevia.efix_e35.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.synevia.efix_e35.R;

/**
 * A round button made of a background image and a coloured ring. Touches are reported as offsets
 * from the frame centre by MyButtonOnTouchListener.
 */
public class MyBlueButton extends FrameLayout
{

	public static final byte X_Y_Axis_ON = 0x00;
	public static final byte YAXIS_OFF = 0x01;
	public static final byte XAXIS_OFF = 0x02;

	private boolean firstcall = true;
	private int mCircleColour = Color.BLUE;

	private ImageView mBackgroundCircle;
	private Bitmap mBackgroundBitmap;

	private ImageView mColouredRingCircle;
	private Bitmap mCircleBitmap;

	protected int mFrameHeight;
	protected int mFrameWidth;
	// radius in pixels
	float mBackgroundCircleRadius;

	protected byte mAxisSate = X_Y_Axis_ON;

	protected ButtonListener myButtonListener = null; // on moved listener

	public interface ButtonListener
	{
		public void onTouch(MyBlueButton v, int xAxis, int yAxis);

		public void onReleasedEvent(View v);

		public void onSizeChanged(int maxRadius);
	}

	/**
	 * Constructor for internal use when instantiating button objects
	 * 
	 * @param context
	 * @param attris
	 */
	public MyBlueButton(Context context, AttributeSet attris) throws IllegalArgumentException
	{

		super(context, attris);
		// ViewGroups skip onDraw by default; enable it.
		setWillNotDraw(false);

		// Read custom attributes: index 0 is the background circle radius.
		TypedArray ta = getContext().obtainStyledAttributes(attris, R.styleable.joystick);
		// This reuses the joystick styleable and reads only index 0. That is why the error message
		// names the Joystick element.
		mBackgroundCircleRadius = ta.getDimension(R.styleable.joystick_background_circle_radius, -1);
		ta.recycle();

		// Throw exceptions if no radius was set.
		if (mBackgroundCircleRadius == -1)
			throw new IllegalArgumentException("Binary XML file: You must supply a background_circle_radius for the Joystick Element");

		mBackgroundCircle = new ImageView(context);
		if (mBackgroundBitmap != null)
		{
			mBackgroundBitmap.recycle();
		}

		mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_button);
		mBackgroundCircle.setAdjustViewBounds(true);
		mBackgroundCircle.setMaxHeight((int) mBackgroundCircleRadius * 2);
		mBackgroundCircle.setMaxWidth((int) mBackgroundCircleRadius * 2);
		// Sized at twice the truncated radius and centred. onSizeChanged later switches to
		// TOP|LEFT with centring margins.
		LayoutParams fl = new LayoutParams((int) mBackgroundCircleRadius * 2, (int) mBackgroundCircleRadius * 2, Gravity.CENTER);
		mBackgroundCircle.setLayoutParams(fl);

		mBackgroundCircle.setImageBitmap(mBackgroundBitmap);

		// adding coloured ring
		mColouredRingCircle = new ImageView(context);
		if (mCircleBitmap != null)
		{
			mCircleBitmap.recycle();
		}
		mCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_blue_circle);
		mColouredRingCircle.setAdjustViewBounds(true);
		mColouredRingCircle.setMaxHeight((int) mBackgroundCircleRadius * 2);
		mColouredRingCircle.setMaxWidth((int) mBackgroundCircleRadius * 2);
		fl = new LayoutParams((int) mBackgroundCircleRadius * 2, (int) mBackgroundCircleRadius * 2, Gravity.CENTER);
		mColouredRingCircle.setLayoutParams(fl);
		mColouredRingCircle.setImageBitmap(mCircleBitmap);

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// once all views are created and sizes have been defined on the screen,
		// set the ring colour and centre both circles
		if (firstcall)
		{
			// The ring gets the colour set last, blue unless a caller chose another.
			setCircleColor(mCircleColour);
			firstcall = false;

			/*
			 * Layout Background Circle
			 */
			LayoutParams params_ColouredRing = new LayoutParams((int) mBackgroundCircleRadius * 2, (int) mBackgroundCircleRadius * 2, Gravity.CENTER);

			// These fresh CENTER params throw away the margins set in onSizeChanged. Both
			// approaches centre the circle.
			mBackgroundCircle.setLayoutParams(params_ColouredRing);
			mBackgroundCircle.invalidate();

			/*
			 * Layout Coloured Ring
			 */
			LayoutParams paramsColoredRingCircle = new LayoutParams((int) mBackgroundCircleRadius * 2, (int) mBackgroundCircleRadius * 2, Gravity.CENTER);

			mColouredRingCircle.setLayoutParams(paramsColoredRingCircle);
			mColouredRingCircle.invalidate();

			// Schedules one more draw. firstcall is already false, so this block does not run
			// again.
			invalidate();
		}

		super.onDraw(canvas);
	}

	/**
	 * Only Color.BLUE and Color.GREEN change the ring. Any other value keeps the current ring
	 * image.
	 */
	public void setCircleColor(int colour)
	{
		mCircleColour = colour;
		switch (colour)
		{
		case Color.BLUE:
			mCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_blue_circle);
			break;
		case Color.GREEN:
			mCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_green_circle);
			break;
		default:
			// the parameter is an colour not supported by the class at the moment
			// do nothing
			break;
		}
		// decodeResource returns null when the resource cannot be decoded. In that case the ring
		// image is left as it was.
		if (mCircleBitmap != null)
		{
			mColouredRingCircle.setImageBitmap(mCircleBitmap);
		}

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		mFrameHeight = h;
		mFrameWidth = w;

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBackgroundCircle.getLayoutParams();
		params.leftMargin = (int) ((mFrameWidth - (2 * mBackgroundCircleRadius)) / 2);
		params.topMargin = (int) ((mFrameHeight - (2 * mBackgroundCircleRadius)) / 2);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		mBackgroundCircle.setLayoutParams(params);

		try
		{
			// addView throws once the child already has a parent, so repeated size changes land in
			// the catch.
			addView(mBackgroundCircle);
		}
		catch (Exception e)
		{
			// It is possible, that the view is already added
		}

		/*
		 * Layout Coloured-Ring
		 */
		FrameLayout.LayoutParams paramsColoredRingCircle = (FrameLayout.LayoutParams) mColouredRingCircle.getLayoutParams();

		paramsColoredRingCircle.leftMargin = (int) ((mFrameWidth - (2 * mBackgroundCircleRadius)) / 2);
		paramsColoredRingCircle.topMargin = (int) ((mFrameHeight - (2 * mBackgroundCircleRadius)) / 2);

		paramsColoredRingCircle.gravity = Gravity.TOP | Gravity.LEFT;
		mColouredRingCircle.setLayoutParams(paramsColoredRingCircle);

		try
		{
			addView(mColouredRingCircle);
		}
		catch (Exception e)
		{
			// It is possible, that the view is already added
		}

		// Register the TouchListener
		this.setOnTouchListener(new MyButtonOnTouchListener(this));

	}

	public void setMyButtonListener(ButtonListener buttonlistener)
	{
		// The listener is read on every touch, so it can be set or replaced at any time.
		this.myButtonListener = buttonlistener;
	}
}
