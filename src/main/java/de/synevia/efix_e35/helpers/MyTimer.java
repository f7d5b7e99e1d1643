/*
 * Runs a listener callback on its own thread after mTime milliseconds, once or repeatedly until
 * stopTimer clears the repeat flag.
 */
package de.synevia.efix_e35.helpers;

import android.os.Looper;
import android.util.Log;

public class MyTimer extends Thread {

	private MyTimerListener myTimerListener;
	private int mTime = 0;
	/**
	 * Volatile so a stopTimer call from another thread is seen; a sleep already under way still
	 * ends with one more callback.
	 */
	private volatile boolean mRepeating;
	
	public interface MyTimerListener {
		public void timerExceeded();
	}

	public MyTimer(int time, boolean repeat, MyTimerListener timerListener) {
		this.myTimerListener = timerListener;
		this.mTime = time;
		this.mRepeating = repeat;
	}
	
	public void stopTimer() {
		this.mRepeating = false;
	}

	@Override
	public void run() {
		Looper.prepare();
		try {
			do {
				sleep(this.mTime);
				this.myTimerListener.timerExceeded();
			} while(this.mRepeating);
		} catch (InterruptedException e) {
			Log.e("WriteSettings", "timerRun" + e.toString());
		}
	}
	
}
