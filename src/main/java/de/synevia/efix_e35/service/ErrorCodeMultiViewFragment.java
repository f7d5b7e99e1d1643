/*
 * Shows a searchable list of error codes and passes the tapped one to the host activity through
 * OnErrorCodeSelectedListener. The codes come from setErrorCodes before the view is built or, if
 * none were set, from the host FirstAidActivity in onCreateView. fillErrorCodeList then copies
 * them into a full list and a filtered list, and the adapter is bound to the filtered list. Each
 * change of the search text rebuilds the filtered list from the full list. When nothing matches,
 * the list is swapped for a contact panel with call, website and mail buttons. The scroll position
 * is kept in a static field across pause and resume.
 */
package de.synevia.efix_e35.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import de.synevia.efix_e35.R;
import de.synevia.efix_e35.service.ErrorCodeBeanContainer.CodeBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ErrorCodeMultiViewFragment extends BaseFragment {
	
	/**
	 * Static, so it outlives this fragment instance and is shared by every instance. It is saved
	 * in onPause and applied again in refreshList.
	 */
	private static Parcelable scrollState;

	/**
	 * Holds every code in container order. The filtered list below is what the adapter shows and
	 * what item clicks index into.
	 */
	private List<CodeBean> mErrorCodeArrayFullList;
	private List<CodeBean> mErrorCodeArrayFilteredList;
	private ErrorCodeBeanContainer mErrorCodes;	
    private SearchView mSearchView;
    private OnErrorCodeSelectedListener mCallback;
    private ListView mErrorCodeLayout;
    private ErrorCodeArrayAdapter mAdapter;
    private View mContactLayout;
    private Button mCallButton;
    private Button mSiteButton;
    private Button mMailButton;
    private TextView mNoSearchResult;
    private Context mContext;
    private ImageView mImageView;
    private TextView FirstAidDescription;
    private TextView searchText;
	
	/**
	 * Creates fresh empty lists, which fillErrorCodeList fills later in onCreateView. The lists
	 * must exist before onCreateView runs. When no one called this first, onCreateView calls it
	 * itself.
	 */
	public void setErrorCodes(ErrorCodeBeanContainer mErrorCodes) {
		this.mErrorCodes = mErrorCodes;
		mErrorCodeArrayFullList = new ArrayList<>();
		mErrorCodeArrayFilteredList = new ArrayList<>();		
	}
	
	/**
	 * The container Activity must implement this interface so the fragment can
	 * deliver messages
	 */
	public interface OnErrorCodeSelectedListener {
		/** Called by ErrorCodeMultiViewFragment when a list item is selected */
		public void onErrorCodeSelected(CodeBean chosenCodeBean);
	}

	@Override
	public void onResume() {
		super.onResume();
		setDefaultActionBarTitle();   
		
		// Rebinds the adapter to the possibly new ListView and restores the saved scroll position.
		refreshList();
		
		// Searchview query gets emptied
		if (mSearchView != null)
			mSearchView.setQuery("", true);
	}


	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
		// Reads the ListView's state, including its scroll position, into the static field so the
		// next refreshList can restore it.
		scrollState = mErrorCodeLayout.onSaveInstanceState();
	}
	
	/**
	 * Creates the adapter only once, over the filtered list object, so later changes to that list
	 * are shown without building a new adapter. setAdapter runs on every call because
	 * onDestroyView drops the old ListView. The scroll state is restored after the adapter is set,
	 * since the restore needs the rows to exist.
	 */
	private void refreshList() {
		if (null == mAdapter) {
			mAdapter = new ErrorCodeArrayAdapter(mContext, R.layout.error_code_item,
				mErrorCodeArrayFilteredList);
		}
		
		mErrorCodeLayout.setAdapter(mAdapter);
		
		// The field is null until the first onPause, so the first display starts at the top.
		if (null != scrollState) {
			mErrorCodeLayout.onRestoreInstanceState(scrollState);
		}
		
		mAdapter.notifyDataSetChanged();
	}	

	private void hideKeyboard() {
		// With no activity or no focused view, the lookups throw NullPointerException, which is
		// caught; the call then does nothing.
		try {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
				.getWindowToken(), 0);
		} catch (NullPointerException e)
		{
			// ignore, no activity or no focused view
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mContext = activity;
		
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnErrorCodeSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPageSelectedListener");
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// refreshList and onPause use this field, so they rely on onCreateView setting it again
		// before they run.
		mErrorCodeLayout = null;
	}
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.error_code_multi_fragment, container, false);

		mNoSearchResult = (TextView) view.findViewById(R.id.noSearchResult);
		
		mContactLayout = view.findViewById(R.id.syneviaContactRoot);
		// The contact buttons are looked up inside the contact root, which is shown only when a
		// search finds nothing.
		mCallButton = (Button) mContactLayout.findViewById(R.id.callSyneviaButton);
		mCallButton.setOnClickListener(new PhoneCallListener());
		mSiteButton = (Button) mContactLayout.findViewById(R.id.websiteSyneviaButton);
		mSiteButton.setOnClickListener(new OpenWebsiteListener());
		mMailButton = (Button) mContactLayout.findViewById(R.id.emailSyneviaButton);
		mMailButton.setOnClickListener(new OpenMailClientListener());
		
		mSearchView = (SearchView) view.findViewById(R.id.errorCodeSearchView);

		FirstAidDescription = (TextView) view.findViewById(R.id.first_aid_Description);
		// Caps the line count to what fits in the maximum height. For example, a maximum height of
		// 300 px and a line height of 40 px give 7 lines, because integer division drops the
		// remainder.
		int maxLines = FirstAidDescription.getMaxHeight() / FirstAidDescription.getLineHeight();
		FirstAidDescription.setMaxLines(maxLines);
			
		
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting only hides the keyboard; filtering already happened on each text
				// change.
				hideKeyboard();	
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Spaces are removed and both sides are upper-cased before the substring test. For
				// example, the query "e 1" becomes "E1", which matches the code "e12" ("E12") but
				// not "F3". An empty query is contained in every code, so all codes match.
				mErrorCodeArrayFilteredList.clear();

				// remove empty spaces and go case insensitive
				String query = newText.replaceAll(" ", "").toUpperCase();

				for (CodeBean bean : mErrorCodeArrayFullList) {
					if (bean.getCode().replaceAll(" ", "").toUpperCase()
							.contains(query)) {
						mErrorCodeArrayFilteredList.add(bean);
						continue;
					}
					// the bean does not contain the queried text,
					// but if the queried text is empty let's show
					// the bean
					if (query.length() == 0)
						mErrorCodeArrayFilteredList.add(bean);
				}
				// This listener only fires after onCreateView has set mErrorCodeLayout, which
				// refreshList needs.
				refreshList();
				
			// INVISIBLE hides a view but keeps its space in the layout.
			if (mErrorCodeArrayFilteredList.size() == 0)
			{
				// show contact view
				mErrorCodeLayout.setVisibility(View.INVISIBLE);
				mContactLayout.setVisibility(View.VISIBLE);
				mNoSearchResult.setVisibility(View.VISIBLE);
			}
			else
			{
				// show result list
				mContactLayout.setVisibility(View.INVISIBLE);
				mErrorCodeLayout.setVisibility(View.VISIBLE);
				mNoSearchResult.setVisibility(View.INVISIBLE);
			}	
				return true;
			}
		});

		// Initialize ListView
		mErrorCodeLayout = (ListView) view.findViewById(R.id.errorCodeListView);
		
		mErrorCodeLayout.setTextFilterEnabled(true);
		mErrorCodeLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index,
					long count) {
				// The index matches the filtered list because that list is the adapter's data.
				CodeBean bean = mErrorCodeArrayFilteredList.get(index);										
				mCallback.onErrorCodeSelected(bean);				
			}
		});
		
		// mErrorCodes is null when the fragment was built without setErrorCodes, or with a null
		// container. The host then loads the codes itself, and setErrorCodes creates the lists
		// that fillErrorCodeList needs.
		if (mErrorCodes == null) {
			mErrorCodes = ((FirstAidActivity) getActivity()).getErrorCodes();
			setErrorCodes(mErrorCodes);
		}
		fillErrorCodeList(mErrorCodes);
		
		return view;
	}
	
	/**
	 * Clears both lists first so repeated onCreateView calls do not duplicate entries, then resets
	 * the filter to show every code.
	 */
	private void fillErrorCodeList(ErrorCodeBeanContainer container) {
		mErrorCodeArrayFullList.clear();
		for (Iterator<CodeBean> iter = container.getCodes().iterator(); iter
				.hasNext();) {
			CodeBean bean = iter.next();		
			mErrorCodeArrayFullList.add(bean);
		}
		mErrorCodeArrayFilteredList.clear();
		mErrorCodeArrayFilteredList.addAll(mErrorCodeArrayFullList);
	}

	public class PhoneCallListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {					
			// Uses getActivity, so it only works while the fragment is attached.
			ServiceFeatures.dialNumber(getActivity(), getString(R.string.syneviaPhoneNumber));
		}
	}
	
	public class OpenWebsiteListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ServiceFeatures.openUrl(getActivity(), getString(R.string.syneviaWebsite));		
		}
	}
	
	public class OpenMailClientListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String recipient = getString(R.string.syneviaMail);
			String subject = getString(R.string.mailSubject);
			String body = getString(R.string.mailContent);
			
			ServiceFeatures.openMailClient(getActivity(),recipient,subject,body);	
		}
	}
}
