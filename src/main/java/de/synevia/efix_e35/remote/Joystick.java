package de.synevia.efix_e35.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.ScreenFunctions;

/**
 * Three stacked images: background, coloured ring and a movable knob. The knob is moved by
 * changing its margins relative to the centred position.
 */
public class Joystick extends FrameLayout {

	/**
	 * The touch listener reads these: XAXIS_OFF forces x to 0 and YAXIS_OFF forces y to 0.
	 */
	public static final byte X_Y_Axis_ON = 0x00;
	public static final byte YAXIS_OFF = 0x01;
	public static final byte XAXIS_OFF = 0x02;

	private boolean firstcall = true;

	protected FrameLayout.LayoutParams mJoyParamsMar;

	private ImageView mBackgroundCircle;
	private Bitmap mBackgroundBitmap;

	private ImageView mColouredRingCircle;
	private Bitmap mCircleBitmap;

	protected ImageView mJoystickCircle;
	private Bitmap mJoystickBitmap;

	protected int mFrameHeight;
	protected int mFrameWidth;
	private int mMaxSpace;
	// radii in pixels
	float mBackgroundCircleRadius;
	float mJoystickCircleRadius;
	protected int mMaxRadius;

	protected byte mAxisSate = X_Y_Axis_ON;

	protected JoystickListener mJoystickListener = null; // on moved listener

	public interface JoystickListener {
		public void onMovedEvent(int xAxis, int yAxis);

		public void onReleasedEvent(View v);

		public void onSizeChanged(int maxRadius);
	}

	/**
	 * Constructor for internal use when instantiating Joystick objects
	 * 
	 * @param context
	 * @param attris
	 */
	public Joystick(Context context, AttributeSet attris) throws IllegalArgumentException {

		super(context, attris);
		// ViewGroups skip onDraw by default; enable it.
		setWillNotDraw(false);

		// Read custom attributes: index 0 is the background circle radius, index 1 the joystick circle radius.
		TypedArray ta = getContext().obtainStyledAttributes(attris, R.styleable.joystick);
		// -1 marks an attribute that was not supplied. The background radius is checked first, so
		// when both are missing the error names the background radius.
		mBackgroundCircleRadius = ta.getDimension(R.styleable.joystick_background_circle_radius, -1);
		mJoystickCircleRadius = ta.getDimension(R.styleable.joystick_joystick_circle_radius, -1);
		ta.recycle();

		// Throw exceptions if no radius was set.
		if (mBackgroundCircleRadius == -1)
			throw new IllegalArgumentException("Binary XML file: You must supply a background_circle_radius for the Joystick Element");
		else if (mJoystickCircleRadius == -1)
			throw new IllegalArgumentException("Binary XML file: You must supply a joystick_circle_radius for the Joystick Element");

		mBackgroundCircle = new ImageView(context);
		// In a fresh instance these bitmap fields are still null, so the recycle branches do not
		// run here.
		if (mBackgroundBitmap != null) {
			mBackgroundBitmap.recycle();
		}

		mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_joystick);
		mBackgroundCircle.setAdjustViewBounds(true);
		// The cast binds before the multiplication, so the radius is truncated and then doubled:
		// 20.7 gives 40, not 41.
		mBackgroundCircle.setMaxHeight((int) mBackgroundCircleRadius * 2);
		mBackgroundCircle.setMaxWidth((int) mBackgroundCircleRadius * 2);
		mBackgroundCircle.setLayoutParams(new LayoutParams((int) mBackgroundCircleRadius * 2, (int) mBackgroundCircleRadius * 2));
		mBackgroundCircle.setImageBitmap(mBackgroundBitmap);

		mColouredRingCircle = new ImageView(context);
		if (mCircleBitmap != null) {
			mCircleBitmap.recycle();
		}

		mCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_blue_circle);
		mColouredRingCircle.setAdjustViewBounds(true);
		mColouredRingCircle.setMaxHeight((int) mBackgroundCircleRadius * 2);
		mColouredRingCircle.setMaxWidth((int) mBackgroundCircleRadius * 2);
		mColouredRingCircle.setLayoutParams(new LayoutParams((int) mBackgroundCircleRadius * 2, (int) mBackgroundCircleRadius * 2));
		mColouredRingCircle.setImageBitmap(mCircleBitmap);

		mJoystickCircle = new ImageView(context);
		if (mJoystickBitmap != null) {
			mJoystickBitmap.recycle();
		}

		mJoystickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_joystick_solo);
		mJoystickCircle.setAdjustViewBounds(true);
		mJoystickCircle.setMaxHeight((int) mJoystickCircleRadius * 2);
		mJoystickCircle.setMaxWidth((int) mJoystickCircleRadius * 2);
		// onSizeChanged later fetches these same params as mJoyParamsMar.
		FrameLayout.LayoutParams jp = new LayoutParams((int) mJoystickCircleRadius * 2, (int) mJoystickCircleRadius * 2);

		mJoystickCircle.setLayoutParams(jp);
		mJoystickCircle.setImageBitmap(mJoystickBitmap);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// once all views are created and sizes have been defined on the screen,
		// move the joystick to the middle of the view
		if (firstcall) {
			// setCirclePosition uses mJoyParamsMar, which is only assigned in onSizeChanged. This
			// therefore relies on a size change happening before the first draw.
			setCirclePosition(0, 0);
			firstcall = false;
		}

		super.onDraw(canvas);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mFrameHeight = h;
		mFrameWidth = w;
		// Half of the smaller side: a 600x400 frame gives 200.
		if (w <= h)
			this.mMaxSpace = w / 2;
		else
			this.mMaxSpace = h / 2;

		// Maximum travel of the knob, derived from the available half-size and the screen density
		float densityDpi = getResources().getDisplayMetrics().density * 160.0F;
		// With density 3.0, densityDpi is 480 and the factor is 1, so 200 px is passed to
		// DpFromPx.
		mMaxRadius = ScreenFunctions.DpFromPx((int) (densityDpi / 480.0F * mMaxSpace), getResources().getDisplayMetrics());

		/*
		 * Layout Background-Circle
		 */
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBackgroundCircle.getLayoutParams();
		// Centring margin: a frame 400 wide with radius 100 gives (400 - 200) / 2 = 100. The
		// subtraction is done in float before the cast.
		params.leftMargin = (int) ((mFrameWidth - (2 * mBackgroundCircleRadius)) / 2);
		params.topMargin = (int) ((mFrameHeight - (2 * mBackgroundCircleRadius)) / 2);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		mBackgroundCircle.setLayoutParams(params);

		try {
			// When the view is already added to the view-tree, this would result into a
			// java.lang.IllegalStateException: The specified child already has a parent. You must call removeView()
			// on the child's parent
			// first.
			addView(mBackgroundCircle);
		} catch (Exception e) {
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

		try {
			// When the view is already added to the view-tree, this would result into a
			// java.lang.IllegalStateException: The specified child already has a parent. You must call removeView()
			// on the child's parent
			// first.
			addView(mColouredRingCircle);
		} catch (Exception e) {
			// It is possible, that the view is already added
		}

		/*
		 * Layout Middle-Circle
		 */
		mJoyParamsMar = (FrameLayout.LayoutParams) mJoystickCircle.getLayoutParams();
		mJoyParamsMar.leftMargin = (int) ((mFrameWidth - (2 * mJoystickCircleRadius)) / 2);
		mJoyParamsMar.topMargin = (int) ((mFrameHeight - (2 * mJoystickCircleRadius)) / 2);
		mJoyParamsMar.gravity = Gravity.TOP | Gravity.LEFT;

		mJoystickCircle.setLayoutParams(mJoyParamsMar);
		try {
			// When the view is already added to the view-tree, this would result into a
			// java.lang.IllegalStateException: The specified child already has a parent. You must call removeView()
			// on the child's parent
			// first.
			addView(mJoystickCircle);
		} catch (Exception e) {
			// It is possible, that the view is already added
		}

		// Register the TouchListener
		this.setOnTouchListener(new JoystickOnTouchListener(this));

		// JoystickListener
		if (mJoystickListener != null) {
			// Only a listener set before this point hears the new value. A listener added later
			// can read it with getMaxRadius.
			mJoystickListener.onSizeChanged(mMaxRadius);
		}
	}

	@Override
	public void finalize() {
	}

	/*
	 * Getter & Setter
	 */
	public byte getAxisState() {
		return mAxisSate;
	}

	public void setAxisState(byte axisstate) {
		mAxisSate = axisstate;
	}

	public void setJoystickListener(JoystickListener joystickListener) {
		this.mJoystickListener = joystickListener;
	}

	public void removeJoystickListener() {
		mJoystickListener = null;
	}

	public boolean isJoystickListenerSet() {
		return (mJoystickListener != null);
	}

	public float getBackgroundCircleRadius() {
		return mBackgroundCircleRadius;
	}

	/**
	 * Only the field changes. The views keep the size set in the constructor, but the next
	 * onSizeChanged uses the new value for the centring margins.
	 */
	public void setBackgroundCircleRadius(float radius) {
		mBackgroundCircleRadius = radius;
	}

	public int getMaxRadius() {
		return mMaxRadius;
	}

	/**
	 * x and y are pixel offsets from the centred position, and (0, 0) centres the knob. Call only
	 * after onSizeChanged has assigned mJoyParamsMar.
	 */
	public void setCirclePosition(int x, int y) {
		mJoyParamsMar.leftMargin = (int) ((mFrameWidth - (2 * mJoystickCircleRadius)) / 2) + x;
		mJoyParamsMar.topMargin = (int) ((mFrameHeight - (2 * mJoystickCircleRadius)) / 2) + y;

		mJoystickCircle.setLayoutParams(mJoyParamsMar);
		
		mJoystickCircle.invalidate();
	}
}
