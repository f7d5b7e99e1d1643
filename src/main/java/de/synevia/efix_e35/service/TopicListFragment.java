/*
 * setContent must be called before the view is created, because onCreateView builds the list
 * adapter from the content's action bar items. The host activity is cast to
 * OnTopicSelectedListener in onAttach. A tap passes on the topic at the tapped row together with
 * its position.
 */
package de.synevia.efix_e35.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.synevia.efix_e35.R;

/**
 * Lists the manual's topics; a tap reports the topic.
 */
public class TopicListFragment extends BaseFragment {

	public interface OnTopicSelectedListener {
		void onTopicSelected(ContentBean.Topic topic, int position);
	}

	private ContentBean mContent;
	private OnTopicSelectedListener mCallback;

	public void setContent(ContentBean content) {
		mContent = content;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (OnTopicSelectedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.fragment_topic_list, container, false);
		list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.manual_activity_spinner_item, android.R.id.text1,
				mContent.getActionBarItems()));
		// The adapter is built from the same array, so the row position indexes the topic
		// directly. Row 2 passes getActionBarItems()[2] and 2.
		list.setOnItemClickListener((parent, view, position, id) ->
				mCallback.onTopicSelected(mContent.getActionBarItems()[position], position));
		return list;
	}
}
