/*
 * Hosts the error-code screens in R.id.content and tracks in mMode which one is shown: the list,
 * the detail for one code, or the description. Codes are loaded lazily from a JSON asset through
 * AssetHelper. Choosing a code in the list replaces the list with a detail fragment on the back
 * stack. Back from the detail or description view pops it and puts a new list fragment in place.
 * The chosen code id and the mode are saved in instance state, so a recreated activity in detail
 * mode reopens the detail view and looks the code up by id.
 */
package de.synevia.efix_e35.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.AssetHelper;

public class FirstAidActivity extends BaseActivity implements
		JSONConsumingActivity<ErrorCodeBeanContainer>,
		ErrorCodeMultiViewFragment.OnErrorCodeSelectedListener {
	
	/**
	 * Mode values stored under KEY_MODE and checked by onCreate and onBackPressed.
	 */
	private static final int MODE_SINGLE_VIEW = 0;
	private static final int MODE_LIST_VIEW = 1;
	private static final int MODE_DETAIL_DESCR = 2;	
	private static final String KEY_CODEID = "codeID";
	private static final String KEY_MODE = "mode";
	public static final int RES_CODE_SYNEVIA_SERVICE = 100;

	/**
	 * Id of the last chosen code. It stays empty until a selection, is kept across recreation, and
	 * is what the detail fragment uses when it has no code set.
	 */
	private String lastChosenCodeID = "";
	private int mMode = MODE_LIST_VIEW;
	private ErrorCodeSingleViewFragment mErrorCodeSingleFragment;
	private ErrorCodeMultiViewFragment mErrorCodeMultiFragment;
	private ErrorCodeDescriptionFragment mErrorCodeDescriptionFragment;
	private ErrorCodeBeanContainer mErrorCodes;
	/**
	 * Set while the description fragment is added over the list. The list stays underneath, so
	 * this flag stops its item clicks from opening a detail; onBackPressed clears it.
	 */
	private boolean blockSingleView = false;

	
	public String getLastChosenCodeID() {
		return lastChosenCodeID;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_activity);
		
		Toolbar mainActionbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(mainActionbar);

		// Only detail mode is restored; any other saved mode falls through to a new list. The
		// detail fragment gets no setCode, so it looks up lastChosenCodeID. The early return skips
		// setupActionBar and code loading, and getErrorCodes loads the codes later on demand.
		if (savedInstanceState != null) {
			lastChosenCodeID = savedInstanceState.getString(KEY_CODEID);
			mMode = savedInstanceState.getInt(KEY_MODE);
			if (mMode == MODE_SINGLE_VIEW)
			{
				if (mErrorCodeSingleFragment == null)
					mErrorCodeSingleFragment = new ErrorCodeSingleViewFragment();
		        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        ft.replace(R.id.content, mErrorCodeSingleFragment);
		        ft.commit();
		        
		        return;
			}			
		}
		mMode = MODE_LIST_VIEW;
		
		// The codes are loaded here and handed to the list fragment before it is committed.
		mErrorCodes = initJSONObject();     
        mErrorCodeMultiFragment = new ErrorCodeMultiViewFragment(); 
        mErrorCodeMultiFragment.setErrorCodes(mErrorCodes);
        
        // first time create fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added without a back stack entry, in place of what a recreated activity restored. Going
        // back is handled by onBackPressed based on mMode.
        ft.replace(R.id.content, mErrorCodeMultiFragment);
        ft.commit();
        setupActionBar();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
    private void setupActionBar() {
    	ActionBar aB = getSupportActionBar();
    	aB.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_bg_grey)));
		String mainTitle = getString(R.string.what_if);
		onTitleChanged(mainTitle);
    	aB.setDisplayHomeAsUpEnabled(true);
    	aB.setDisplayShowTitleEnabled(true);
    }
    
	public ErrorCodeBeanContainer.CodeBean getLastChosenErrorCode() {
		// Goes through getErrorCodes so it also works after a restore in which mErrorCodes was
		// never loaded.
		return getErrorCodes().getCodeById(lastChosenCodeID);
	}	

	/**
	 * Adds the description over the current fragment with a fade, without replacing it and without
	 * a back stack entry. Setting DETAIL_DESCR makes back take the return-to-list path.
	 */
	public void showErrorCodeDescriptionFragment(View v) {
		blockSingleView = true;
		mErrorCodeDescriptionFragment = new ErrorCodeDescriptionFragment();        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(R.id.content, mErrorCodeDescriptionFragment);
        ft.commit();		
        mMode =MODE_DETAIL_DESCR;
        
		hideKeyboard();
	}
	
	private void hideKeyboard() {
		try {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// A missing focused view throws NullPointerException, which the catch ignores.
		inputManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), 0);
		getCurrentFocus().clearFocus();
		}
		catch(NullPointerException e)
		{
			// ignore, no focused view
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_CODEID, lastChosenCodeID);
		outState.putInt(KEY_MODE, mMode);
	}	
	
    /**
     * Loads the asset on first use and reuses the container afterwards.
     */
    protected ErrorCodeBeanContainer getErrorCodes() {
    	if (mErrorCodes == null)
    	{
    		mErrorCodes = initJSONObject();
    	}
    	
    	return mErrorCodes;        
	}
    
	@Override
	public ErrorCodeBeanContainer initJSONObject() {	
		
		AssetHelper<ErrorCodeBeanContainer> assetHelper = new AssetHelper<ErrorCodeBeanContainer>(this);
		// Reads the asset named by the errorCodesFileName string resource and maps it to an
		// ErrorCodeBeanContainer.
		return assetHelper.getContent(getString(R.string.errorCodesFileName), ErrorCodeBeanContainer.class);
	}	
	
	@Override
	public void onErrorCodeSelected(ErrorCodeBeanContainer.CodeBean chosenCodeBean) {
		
		// Selections are ignored while the description is shown over the list.
		if (!blockSingleView)
		{
			mErrorCodeSingleFragment = new ErrorCodeSingleViewFragment();		
			
			lastChosenCodeID = chosenCodeBean.getId();		
			mMode = MODE_SINGLE_VIEW;
			// The bean is handed over directly, so the detail view needs no lookup. The id is
			// stored only for recreation.
			mErrorCodeSingleFragment.setCode(chosenCodeBean);
			
			// Create fragment transaction
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();			
			// Replace multiview list fragment with single view (=detail) fragment
			ft.replace(R.id.content, mErrorCodeSingleFragment);
			// The back stack entry lets popBackStack in onBackPressed remove this transaction.
			ft.addToBackStack(null);
			
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		
		// From the detail or description view, back pops the detail and puts a new list fragment
		// in place of what is shown. From the list, the activity finishes. mErrorCodes may be null
		// here, in which case the new list fragment fetches the codes itself in onCreateView.
		if (mMode == MODE_SINGLE_VIEW || mMode == MODE_DETAIL_DESCR)
		{
			blockSingleView = false;
			mMode = MODE_LIST_VIEW;
			// popBackStack is queued rather than run at once; the replace below is committed after
			// it.
			getSupportFragmentManager().popBackStack();
			mErrorCodeMultiFragment = new ErrorCodeMultiViewFragment();
			mErrorCodeMultiFragment.setErrorCodes(mErrorCodes);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.content, mErrorCodeMultiFragment);
			ft.commit();		
			String mainTitle = getString(R.string.what_if);
			onTitleChanged(mainTitle);
		}
		else
			finish();
	}
	
	/**
	 * Finishes with RES_CODE_SYNEVIA_SERVICE (100) and an empty intent, so the starting activity can
	 * react to it in onActivityResult.
	 */
	public void leaveToShowService()
	{
		setResult(RES_CODE_SYNEVIA_SERVICE, new Intent());
		finish();
	}
}
