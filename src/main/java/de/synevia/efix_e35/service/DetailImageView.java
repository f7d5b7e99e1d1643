package de.synevia.efix_e35.service;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * ImageView that stores the last touch event and, when clicked, looks up the
 * ZoomableArea under the touch point and zooms into it with a translate and
 * scale animation. Clicking again while zoomed reverses the animation.
 */
public class DetailImageView extends ImageView implements View.OnClickListener {

	private int[] mLocationOnScreen;
	private ContentBean.ZoomableArea[] mZooms;
	private Context mContext;
	private MotionEvent mLastTouchEvent;
	private ContentBean.ZoomableArea mLastZoomedArea;

	public DetailImageView(Context context) {
		this(context, null, 0);
	}
	
	public DetailImageView(Context context, ContentBean.ZoomableArea[] zooms) {
		this(context, null, 0);
		setZoomableAreas(zooms);
	}
	
	public DetailImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DetailImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mLocationOnScreen = new int[2];
		setClickable(true);
		setOnClickListener(this);
	}
	
	public DetailImageView setZoomableAreas(ContentBean.ZoomableArea[] zooms) {
		mZooms = zooms;
		return this;
	}

	/**
	 * Zoom view to a ZoomableArea, or reverse that zoom. Does nothing if the
	 * area is null. When zooming in, the area is kept so that zooming out can
	 * play the same animation backwards.
	 * 
	 * @param zoom
	 *            The area to zoom to or back from.
	 * @param zoomingIn
	 *            true to zoom in, false to zoom out.
	 */
	public DetailImageView zoom(ContentBean.ZoomableArea zoom, boolean zoomingIn) {
		// A null area (click outside every area) leaves the view untouched and not zoomed.
		if (zoom != null) {
			Rect rect = getZoomAreaRect(zoom);
			float dx = rect.left;
			float dy = rect.top;
			// Scale makes the area's width fill the view: a 250 px area in a 1000 px view gives
			// scale 4.
			float scale = (float) this.getWidth() / rect.width();
			AnimationSet set = new AnimationSet(true);
			TranslateAnimation t = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -dx,
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -dy);
			// Pivot at 0,0 so the translated corner of the area stays at the view's top-left while
			// scaling.
			ScaleAnimation s = new ScaleAnimation(1.0f, scale, 1.0f, scale, 0.0f, 0.0f);
			set.addAnimation(t);
			set.addAnimation(s);
			set.setDuration(200);
			set.setFillEnabled(true);
			// Fill-after keeps the zoomed transform once the 200 ms animation ends.
			set.setFillAfter(true);
			
			if (zoomingIn) {
				// Kept so zoomOut can replay the same area's animation backwards.
				mLastZoomedArea = zoom;
			} else {
				mLastZoomedArea = null;
				// play the zoom animation backwards
				set.setInterpolator(new Interpolator() {

					@Override
					public float getInterpolation(float input) {
						// Maps 0..1 to 1..0, e.g. 0.25 becomes 0.75, so the set runs from the
						// zoomed state back to identity.
						return Math.abs(input - 1);
					}
				});
			}
			this.startAnimation(set);
		}
		return this;
	}

	public DetailImageView zoomIn(ContentBean.ZoomableArea zoom) {
		return zoom(zoom, true);
	}

	public DetailImageView zoomOut() {
		return zoom(mLastZoomedArea, false);
	}

	public boolean isZoomedToArea() {
		return mLastZoomedArea != null;
	}

	private ContentBean.ZoomableArea findZoomableArea(MotionEvent e) {
		if (mZooms == null || mZooms.length == 0)
			return null;

		// Get this view's x and y positions on the screen for later translation
		this.getLocationOnScreen(mLocationOnScreen);

		// Raw coordinates are screen-based, so the view-relative area rects are shifted by the
		// view's screen position.
		float x = e.getRawX();
		float y = e.getRawY();
		float left = mLocationOnScreen[0];
		float top = mLocationOnScreen[1];

		// Return the first area that contains the touch point
		for (int i = 0; i < mZooms.length; i++) {
			ContentBean.ZoomableArea area = mZooms[i];
			Rect rect = getZoomAreaRect(area);
			float l = left + rect.left;
			float r = left + rect.right;
			float t = top + rect.top;
			float b = top + rect.bottom;

			// Edges count as inside; with overlapping areas the first in array order wins.
			if (l <= x && r >= x && t <= y && b >= y) {
				return area;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index bits so down and up match for multi-touch events too.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Cleared on down so a click only uses the up event of its own gesture.
			mLastTouchEvent = null;
			break;
		case MotionEvent.ACTION_UP:
			// A copy, as the framework recycles the event once it is dispatched.
			mLastTouchEvent = MotionEvent.obtain(event);
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// While zoomed, any click zooms out regardless of where it lands.
		if (isZoomedToArea()) {
			zoomOut();
		} else if (mLastTouchEvent != null) {
			zoomIn(findZoomableArea(mLastTouchEvent));
		}
	}
	
	/**
	 * x and w are fractions of the view width, y and h of the image height (width / aspect). Width
	 * 1000, aspect 2 and view height 400 give image height 500 and offset 50, so y 0.2 maps to top
	 * 100 - 50 = 50.
	 */
	private Rect getZoomAreaRect(ContentBean.ZoomableArea zoom) {
		ContentBean.ZoomableArea.ScaleDimensions dimensions = zoom.getScaleDimensions();
		float width = this.getWidth();
		int w = (int) (dimensions.w * width);
		int height = this.getHeight();
		int scaledHeight = (int) (width / dimensions.aspect);
		
		// image height beyond the view is split evenly above and below
		int heightOffset = (scaledHeight - height) / 2; 
		
		int h = (int) (dimensions.h * scaledHeight);
		int l = (int) (dimensions.x * width);
		int t = (int) (dimensions.y * scaledHeight) - heightOffset;
		int r = l + w;
		int b = t + h;

		return new Rect(l, t, r, b);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mZooms != null && mZooms.length > 0) {
			
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final FrameLayout parent = (FrameLayout) getParent();
					for (int i = 0; i < mZooms.length; i++) {
						addZoomAreaHelper(mZooms[i], parent);
					}
				}
			};
			
			// Add the helpers to the parent once we know how big everything is
			this.post(runnable);
		}
	}
	
	
	private void addZoomAreaHelper(ContentBean.ZoomableArea area, FrameLayout parent) {
	}
}
