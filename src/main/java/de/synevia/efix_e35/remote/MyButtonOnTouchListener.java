/*
 * Forwards touches on a MyBlueButton to its ButtonListener. A press reports (-1,-1), a move
 * reports the finger's offset from the view centre, and lifting or cancelling both report a
 * release. Second pointers are ignored, and no event is passed on.
 */
package de.synevia.efix_e35.remote;

import android.view.MotionEvent;
import android.view.View;

public class MyButtonOnTouchListener implements View.OnTouchListener
{

	private MyBlueButton myBlueButton;

	public MyButtonOnTouchListener(MyBlueButton myBlueButton)
	{
		this.myBlueButton = myBlueButton;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{

		final float x = event.getX();
		final float y = event.getY();

		// Offsets are taken from the centre using integer halves of the frame size; for a width of
		// 200 and x of 150 the result is 50.
		double abs_x = (double) x - (myBlueButton.mFrameWidth / 2);
		double abs_y = (double) y - (myBlueButton.mFrameHeight / 2);

		// The masked action is used so that pointer index bits do not hide ACTION_POINTER_DOWN.
		final int action = event.getActionMasked();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			if (myBlueButton.myButtonListener != null)
			{
				// The fixed -1 values mark a press rather than a position.
				myBlueButton.myButtonListener.onTouch(myBlueButton, -1, -1);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// not handle multi-touch event
			break;

		case MotionEvent.ACTION_MOVE:
			if (myBlueButton.myButtonListener != null)
			{
				myBlueButton.myButtonListener.onTouch(myBlueButton, (int) abs_x, (int) abs_y);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (myBlueButton.myButtonListener != null)
			{
				myBlueButton.myButtonListener.onReleasedEvent(myBlueButton);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			if (myBlueButton.myButtonListener != null)
			{
				myBlueButton.myButtonListener.onReleasedEvent(myBlueButton);
			}
			break;
		default:
			break;
		}

		return true; // Always consume the event.
	}

}
