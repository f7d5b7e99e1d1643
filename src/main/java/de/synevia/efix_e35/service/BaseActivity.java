package de.synevia.efix_e35.service;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity implements BaseFragment.OnTitleChangedListener {

	public static final String KEY_ACTIONBAR_TITLE = "actionbar_title";
	private static final String specialChars = "-+/*!@#$%^&*()\"{}_[]|\\?/<>,.;:~";
	// cached display metrics, filled on first use
	protected static DisplayMetrics DISPLAY_METRICS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra(KEY_ACTIONBAR_TITLE);
		// Only a non-empty extra is applied; onTitleChanged would fall back to the same extra
		// anyway.
		if (title != null && title.length() > 0) onTitleChanged(title);
		
		enableHomeButton(true);
	}

	/**
	 * Use this method to enable the Home button. You should do so if your
	 * activity is not the app's root activity or if the activity is not accessible
	 * from the root activity.
	 */
	protected void enableHomeButton(boolean enableHomeButton) {
		try {
			// An AppCompat activity has the support action bar; a missing bar throws
			// NullPointerException, which is logged and ignored.
			getSupportActionBar().setHomeButtonEnabled(enableHomeButton);
		}
		catch (NullPointerException e) {
			e.printStackTrace(); // Cant set Home Button
		}

	}
	 
	@Override
	public void onTitleChanged(String title) {
		// Null or empty title falls back to the intent extra; if that is also null the title is
		// left unchanged.
		if (TextUtils.isEmpty(title)) title = getIntent().getStringExtra(KEY_ACTIONBAR_TITLE);

		if (title != null) {
			// Titles are always shown upper-cased.
			getSupportActionBar().setTitle(title.toUpperCase());
		}
	}
 
	@Override
	public void onListNavigationItemChanged(int index) {
		try{
			// IllegalStateException from the action bar is logged instead of propagated.
			getSupportActionBar().setSelectedNavigationItem(index);
		}
		catch(IllegalStateException e){
			e.printStackTrace();
		}
	}
 
	@Override
	public void onListNavigationItemChanged(String title) {
		// Subclasses that receive string navigation changes must override this; the base version
		// always throws.
		throw new IllegalStateException("You must override this method with your own title match logic");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; return to the launch activity.
			final Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
			// CLEAR_TOP finishes activities above the launch activity when it is already in the
			// task, instead of stacking a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public DisplayMetrics getDisplayMetrics() {
		// Measured once from the first activity that asks and shared statically by all activities
		// afterwards.
		if (DISPLAY_METRICS == null) {
			DISPLAY_METRICS = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(DISPLAY_METRICS);
		}
		return DISPLAY_METRICS;

	}
}
