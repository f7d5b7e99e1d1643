package de.synevia.efix_e35.remote;

/**
 * The joystick values the remote drive command sends, x and y.
 */
public class RemoteControlInterface {
	private int mXValue = 0;
	private int mYValue = 0;

	public int getXValue() {
		return mXValue;
	}

	public void setXValue(int xValue) {
		mXValue = xValue;
	}

	public int getYValue() {
		return mYValue;
	}

	public void setYValue(int yValue) {
		mYValue = yValue;
	}

	public void reset() {
		mXValue = 0;
		mYValue = 0;
	}
}
