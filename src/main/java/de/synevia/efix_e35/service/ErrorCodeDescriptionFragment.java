/*
 * A BaseFragment whose view is only the inflated error_code_description_fragment layout, left
 * unattached so the framework adds it to the container.
 */
package de.synevia.efix_e35.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.synevia.efix_e35.R;

public class ErrorCodeDescriptionFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.error_code_description_fragment, container, false);
	}
}
