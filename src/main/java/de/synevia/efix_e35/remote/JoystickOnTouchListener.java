package de.synevia.efix_e35.remote;

import android.view.MotionEvent;
import android.view.View;

// This class handles the changes in touch events
class JoystickOnTouchListener implements View.OnTouchListener {

	public JoystickOnTouchListener(Joystick joystick) {
		super();
		this.mJoystick = joystick;
	}

	private Joystick mJoystick;

	/**
	 * Respond to touch events when the the FrameLayout of Joystick is touched.
	 * 
	 * @param v
	 *            The touched Joystick view
	 * @param event
	 *            MotionEvent to respond to
	 * @return Always true, so the event is consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// The action is compared unmasked, so only a plain ACTION_UP resets here. Every other
		// action, pointer events included, takes the move branch.
		if (event.getAction() == MotionEvent.ACTION_UP) { // When the finger is out of the touchpad, the joystick is
															// reset:

			// first, set the joystick to the neutral position...
			mJoystick.setCirclePosition(0, 0);
			// ...then invoke onReleasedEvent, if set.
			if (mJoystick.mJoystickListener != null) {
				mJoystick.mJoystickListener.onReleasedEvent(mJoystick);
			}
		} else { // Any other event moves the joystick

			// get the X and Y values:
			float x = event.getX();
			float y = event.getY();

			// A cancelled gesture releases the joystick and returns it to the centre.
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				mJoystick.setCirclePosition(0, 0);
				// onReleasedEvent.
				if (mJoystick.mJoystickListener != null) {
					mJoystick.mJoystickListener.onReleasedEvent(v);
				}
				// The release is the last event of the gesture.
				return true;
			}

			// Normalize the coordinates to Joystick’s center (Joystick’s center will be the new origin):
			double abs_x = (double) x - (mJoystick.mFrameWidth / 2);
			double abs_y = (double) y - (mJoystick.mFrameHeight / 2);

			// The absolute distance to origin has to be smaller than the maximal movable space.
			// If it is not, calculate the point lying on the enclosing circle:
			double radius = Math.hypot(abs_x, abs_y);
			// Points outside the circle are pulled onto it in the same direction. With max 100,
			// the point (120, 160) at radius 200 becomes (60, 80).
			if (mJoystick.mMaxRadius < radius) {
				double theta = Math.atan2(abs_y, abs_x);
				abs_x = mJoystick.mMaxRadius * Math.cos(theta);
				abs_y = Math.sin(theta) * mJoystick.mMaxRadius;
			}

			// Lock the disabled axis to zero:
			if (mJoystick.mAxisSate == Joystick.XAXIS_OFF) {
				abs_x = 0.0;
			} else if (mJoystick.mAxisSate == Joystick.YAXIS_OFF) {
				abs_y = 0.0;
			}

			// type casting necessary:
			mJoystick.setCirclePosition((int) abs_x, (int) abs_y);
			if (mJoystick.mJoystickListener != null) {
				// finally return the coordinates to the callback method, type casting necessary:
				mJoystick.mJoystickListener.onMovedEvent((int) abs_x, (int) abs_y);
			}
		}
		return true;
	}
}
