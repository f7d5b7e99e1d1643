/*
 * setTopic clamps the page index and redraws only while a view exists. onCreateView draws whatever
 * topic was set before it, so setTopic must come first. showPage loads the page image from the
 * assets by the last segment of its path, adds one jump button per linked area, and reports the
 * page to the host. The host activity is cast to MultiViewFragment.OnPageSelectedListener in
 * onAttach and to ManualActivity in showPage, so it must be both.
 */
package de.synevia.efix_e35.service;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import de.synevia.efix_e35.R;

/**
 * One page of a topic: its image with the zoomable areas, its text, buttons to step through the
 * topic's pages and one button per area that links to another page.
 */
public class SingleViewFragment extends BaseFragment {

	private ContentBean.Topic mTopic;
	private int mPage;
	private MultiViewFragment.OnPageSelectedListener mCallback;
	private View mRootView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (MultiViewFragment.OnPageSelectedListener) activity;
	}

	/**
	 * A page below 0 shows the topic's first page.
	 */
	public void setTopic(ContentBean.Topic topic, int page) {
		mTopic = topic;
		// The upper bound is applied first, then the lower one. With 5 pages, 7 becomes 4 and -1
		// becomes 0.
		mPage = Math.max(0, Math.min(page, topic.getPages().length - 1));
		// Before onCreateView or after onDestroyView there is no view to draw into; onCreateView
		// draws the page later.
		if (mRootView != null) {
			showPage();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_manual_singleview, container, false);
		// Both buttons go through setTopic, so stepping past either end is clamped. showPage also
		// disables the button at each end.
		mRootView.findViewById(R.id.btnPrevPage).setOnClickListener(v -> setTopic(mTopic, mPage - 1));
		mRootView.findViewById(R.id.btnNextPage).setOnClickListener(v -> setTopic(mTopic, mPage + 1));
		showPage();
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that a later setTopic stores the page without drawing into a destroyed view.
		mRootView = null;
	}

	private void showPage() {
		ContentBean.Page page = mTopic.getPages()[mPage];
		DetailImageView image = mRootView.findViewById(R.id.pageImage);
		// Only the last segment names the asset, so a path "a/b/p3.png" opens "p3.png" from the
		// asset root.
		String[] path = page.getPath().split("/");
		try (InputStream in = getActivity().getAssets().open(path[path.length - 1])) {
			image.setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (Exception e) {
			// Any failure to open or decode leaves the image empty, and the rest of the page is
			// still shown.
			image.setImageBitmap(null);
		}
		image.setZoomableAreas(page.getZoomableAreas());
		((TextView) mRootView.findViewById(R.id.pageText)).setText(page.getText());
		mRootView.findViewById(R.id.btnPrevPage).setEnabled(mPage > 0);
		mRootView.findViewById(R.id.btnNextPage).setEnabled(mPage < mTopic.getPages().length - 1);

		LinearLayout links = mRootView.findViewById(R.id.pageLinks);
		// showPage runs on every page change, so the previous page's buttons are removed first.
		links.removeAllViews();
		for (ContentBean.ZoomableArea area : page.getZoomableAreas()) {
			if (area.hasLink()) {
				// The link is "topicId:page". For "t2:5" the label gets "t2" and "5", and a click
				// jumps to page 5 of topic t2.
				final String[] link = area.getLink().split(":");
				Button button = new Button(getActivity());
				button.setText(getString(R.string.go_to_page, link[0], link[1]));
				// The topic and page are copied here, so the click reports the page the jump came
				// from even after the fragment has moved on.
				final String srcTopic = mTopic.getId();
				final int srcPage = mPage;
				button.setOnClickListener(v -> mCallback.jumpToPage(link[0], Integer.parseInt(link[1]), srcTopic, srcPage));
				links.addView(button);
			}
		}
		((ManualActivity) getActivity()).setCurrentPage(mPage);
		setActionBarListNavigationItem(mTopic.getTitle());
	}
}
