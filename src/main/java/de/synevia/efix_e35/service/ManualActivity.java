package de.synevia.efix_e35.service;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.AssetHelper;

import java.util.ArrayList;

/*
 * This class is responsible for switching between the different types
 * of views. Those are TableOfContents (All*), MultiViewFragment (topic-specific*),
 * and SingleViewFragment (page-specific*). Furthermore this class handles the navigation
 * between and inside the ActionBar lists.
 * 
 *  *) All   = Screens that show all or at least more than one item.
 * 			   Those can possibly even supply links to other items than
 * 			   the one that has been selected in the beginning.
 * 
 * 	*) topic  = Titles of the different manual sections (i.e. topics).
 *                There are two topic-specific view types. One view
 *                shown as a screen with all pages of a chosen topic
 *                and one view showing a chosen page of a topic in 
 *                full screen mode.
 * 
 * 	*) page = A single page that could be part of a topic.
 */

public class ManualActivity extends BaseActivity implements TopicListFragment.OnTopicSelectedListener,
		MultiViewFragment.OnPageSelectedListener,
		VideoFragment.OnPlayVideoListener,
		ActionBar.OnNavigationListener,
		FragmentManager.OnBackStackChangedListener
{

	// Intent extra
	public static final String INTENT_EXTRA_LINK = "link";

	// Keys for the saved instance state
	private final static String KEY_TOPIC = "topic";
	private final static String KEY_PAGE = "page";

	// Mode definitions
	private static final int MODE_ALL_TOPICS = 0;
	private static final int MODE_TOPIC = 1;
	private static final int MODE_PAGE = 2;

	// Fragments
	private TopicListFragment mTopicListFragment;
	private MultiViewFragment mMultiViewFragment;
	private SingleViewFragment mSingleViewFragment;

	// Allows saving of visited pages (last item most recent)
	private ArrayList<Link> mHistory = new ArrayList<Link>();

	// Variables defining what user clicked to open an activity.
	// Dependent on this the mode changes and the fragment to open is defined
	private ContentBean mContent;
	private int mNextPage = 0;

	private int mMode = MODE_ALL_TOPICS;

	// Last active topic and page; these are stored in and restored from the saved instance state.
	private String linkTopicId = "";
	private int linkPage = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The field starts as "", but null is what marks "no saved topic" in the checks below.
		linkTopicId = null;
		linkPage = -1;

		if (savedInstanceState != null) {
			linkTopicId = savedInstanceState.getString(KEY_TOPIC);
			// A page of -1 means the topic's thumbnail grid was showing rather than a single page.
			linkPage = savedInstanceState.getInt(KEY_PAGE);
		}
		setContentView(R.layout.service_activity);

		Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		// Parse JSON content file
		AssetHelper<ContentBean> ah = new AssetHelper<>(this);
		mContent = ah.getContent(getString(R.string.quickmanualFileName), ContentBean.class);

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// This must run after mContent is parsed, because the navigation list is built from its
		// action bar items.
		setupActionBar();

		// Saved state wins over the intent. A topic with a page restores that page, a topic alone
		// restores its grid, and no topic falls through to the intent link.
		if (linkTopicId != null && linkPage != -1) {
			mNextPage = linkPage;
			showPage(mContent.findTopicById(linkTopicId), mNextPage);
		} else if (linkTopicId != null && linkPage == -1) {
			showTopic(mContent.findTopicById(linkTopicId));
		} else {
			Intent i = getIntent();
			if (i.hasExtra(INTENT_EXTRA_LINK)) {
				// The link has the form "topicId:page". For example, "x:3" opens page 3 of topic
				// x.
				String[] link = i.getStringExtra(INTENT_EXTRA_LINK).split(":");

				ContentBean.Topic targetTopic = mContent.findTopicById(link[0]);
				try {
					// A link with no ':' makes link[1] out of bounds, and a page that is not a
					// number makes valueOf throw. Both end in the catch, which shows the whole
					// topic.
					mNextPage = Integer.valueOf(link[1]);
					showPage(targetTopic, mNextPage);
				} catch (Exception ex) {
					showTopic(targetTopic);
				}
			} else {
				showTopics();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.service_activity));
		System.gc();
	}

	/**
	 * Walks the view tree depth first, detaching each background drawable's callback and emptying
	 * each group after its children. Any exception silently ends the walk.
	 */
	private void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception ex) {
			;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The topic and page are saved as a pair, and onCreate reads them back to choose between
		// page, topic and list.
		outState.putString(KEY_TOPIC, linkTopicId);
		outState.putInt(KEY_PAGE, linkPage);
		super.onSaveInstanceState(outState);
	}

	// Initial setup for ActionBar
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_bg_grey)));

		// Create list navigation for ActionBar
		ArrayAdapter<ContentBean.Topic> adapter =
				new ArrayAdapter<ContentBean.Topic>(
						this,
						R.layout.manual_activity_spinner_item,
						android.R.id.text1, //Use the standard view that simply displays a string
						mContent.getActionBarItems());

		adapter.setDropDownViewResource(R.layout.large_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(adapter, this);
		actionBar.setDefaultDisplayHomeAsUpEnabled(true);

	}

	public void showDefaultNavigation() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		onTitleChanged(mContent.getTitle().toUpperCase());
	}

	private void showListNavigation() {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// Callers must set linkTopicId first, since the list item is looked up from it.
		onListNavigationItemChanged(mContent.findTopicById(linkTopicId).getTitle());
	}

	private void showPage(ContentBean.Topic topic, int pageNum) {

		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		// Set before showListNavigation, which reads linkTopicId.
		linkTopicId = topic.getId();
		linkPage = pageNum;

		if (mSingleViewFragment == null) {
			mSingleViewFragment = new SingleViewFragment();
		}
		mSingleViewFragment.setTopic(topic, pageNum);
		ft.replace(R.id.content, mSingleViewFragment);
		// Page and topic views go on the back stack, but the topic list does not, so the list is
		// the bottom screen.
		ft.addToBackStack(null);
		ft.commit();

		mMode = MODE_PAGE;

		showListNavigation();

	}

	/**
	 * Show all thumbnails of a topic on one page.
	 */
	private void showTopic(ContentBean.Topic topic) {
		linkTopicId = topic.getId();
		linkPage = -1;

		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		if (mMultiViewFragment == null) {
			mMultiViewFragment = new MultiViewFragment();
		}
		mMultiViewFragment.setTopic(topic);
		ft.replace(R.id.content, mMultiViewFragment);
		ft.addToBackStack(null);
		ft.commit();
		mMode = MODE_TOPIC;

		showListNavigation();
	}

	/**
	 * Show overview with all manual topics.
	 */
	public void showTopics() {
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		mTopicListFragment = new TopicListFragment();

		if (mContent == null) {
			// Parse JSON content file
			AssetHelper<ContentBean> ah = new AssetHelper<>(this);
			mContent = ah.getContent(getString(R.string.quickmanualFileName), ContentBean.class);
		}
		mTopicListFragment.setContent(mContent);
		ft.replace(R.id.content, mTopicListFragment);
		// Not added to the back stack, so an empty stack means the list is showing, or nothing is.
		ft.commit();
		mMode = MODE_ALL_TOPICS;

		showDefaultNavigation();
	}

	@Override
	public void onTopicSelected(ContentBean.Topic topic, int position) {
		showTopic(topic);
	}

	@Override
	public void onPageSelected(ContentBean.Topic topic, int pageNum) {
		showPage(topic, pageNum);
	}

	protected void setCurrentPage(int pageNum) {
		linkPage = pageNum;
	}

	@Override
	public void jumpToPage(String topicId, int pageNum, String srcTopic, int srcPage) {
		// An unknown topic id is ignored, and no history entry is recorded for it.
		ContentBean.Topic t = mContent.findTopicById(topicId);
		if (t != null) {
			mNextPage = pageNum;
			// A null source records no history entry. onBackPressed relies on this so that going
			// back does not push a new entry.
			if (srcTopic != null) {
				Link l = new Link(srcTopic, srcPage);
				mHistory.add(l);
			}
			// Only the action bar item is changed here. The target page travels in mNextPage,
			// which onNavigationItemSelected reads.
			onListNavigationItemChanged(t.getTitle());
		}
	}

	@Override
	public void onPlayVideo(String filepath) {
		Intent videoIntent = new Intent(this, VideoActivity.class);
		videoIntent.putExtra("file", filepath);
		startActivity(videoIntent);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				int count = getSupportFragmentManager().getBackStackEntryCount();

				// With stack entries left, Up behaves like Back, so the history is consulted
				// first.
				if (count > 0) {
					onBackPressed();
				}
				// Shown in tableofcontents, go back to mainmenu
				else if (mMode == MODE_ALL_TOPICS) {
					finish();
				} else {
					return super.onOptionsItemSelected(item);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		// In the topic list the spinner is hidden, so its selections are ignored.
		if (mMode == MODE_ALL_TOPICS) return false;

		boolean found = true;

		// The grid follows the topic; a page is only dropped outside page mode, where a jump may
		// have chosen one.
		if (mMultiViewFragment != null) {
			mMultiViewFragment.setTopic(mContent.getActionBarItems()[position]);
			if (mMode != MODE_PAGE) mNextPage = -1;
		}
		// Moving to a different topic while a page is shown passes page -1 to the single view.
		if (mSingleViewFragment != null && mMode == MODE_PAGE) {
			if (!mContent.getActionBarItems()[position].getId().equals(linkTopicId))
				mNextPage = -1;

			mSingleViewFragment.setTopic(mContent.getActionBarItems()[position], mNextPage);
			linkPage = mNextPage;
		}

		// Updated last, so the comparison above still sees the previous topic.
		linkTopicId = mContent.getActionBarItems()[position].getId();

		return found;
	}

	@Override
	public void onBackStackChanged() {

		// An empty stack with a topic list present means the list is on screen again. Without a
		// list, for example when the activity was opened straight into a page by a link, there is
		// nothing left to return to.
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count == 0) {
			if (mTopicListFragment != null) {
				showDefaultNavigation();
			} else {
				this.finish();
			}
		}
	}

	@Override
	public void onListNavigationItemChanged(String title) {
		ContentBean.Topic[] actionBarItems = mContent.getActionBarItems();
		for (int i = 0; i < actionBarItems.length; i++) {
			ContentBean.Topic topic = actionBarItems[i];
			// Topics are matched by title, so with duplicate titles the first one wins. With no
			// match, nothing changes.
			if (topic.getTitle().equals(title)) {
				onListNavigationItemChanged(i);
				linkTopicId = topic.getId();
				break;
			}
		}
	}

	/**
	 * A history exists:
	 * - Jump to the most recent entry in "mHistory" and remove it.
	 *
	 * No history exists:
	 * - Step the mode back and pop the back stack.
	 * - If that fails, show the topic (from MODE_PAGE), the topic list (from MODE_TOPIC)
	 *   or finish the activity.
	 */
	@Override
	public void onBackPressed() {
		// history exists
		int historyCnt = mHistory.size();
		// History is used last-in, first-out, one entry per press.
		if (historyCnt > 0) {
			Link l = mHistory.remove(historyCnt - 1);

			// A null source keeps this jump out of the history.
			jumpToPage(l.topicId, l.page, null, 0);
		} else {
			try {
				// The mode is stepped back before the pop, so listeners fired by the pop already
				// see the new mode.
				// What is saved for a recreation follows the screen that comes back.
				if (mMode == MODE_PAGE) {
					mMode = MODE_TOPIC;
					linkPage = -1;
				} else if (mMode == MODE_TOPIC) {
					mMode = MODE_ALL_TOPICS;
					linkTopicId = null;
				}
				super.onBackPressed();
			} catch (Exception e) {
				switch (mMode) {
					case MODE_PAGE:
						showTopic(mContent.findTopicById(linkTopicId));
						return;

					case MODE_TOPIC:
						showTopics();
						return;

					default:
						finish();
				}
			}
		}
	}

	/**
	 * One history entry: the topic id and page to return to.
	 */
	public static class Link {
		public String topicId;
		public int page;

		public Link(String topic, int page) {
			this.topicId = topic;
			this.page = page;
		}
	}

	/*
	 * The manual images have a size of 1080x1920 pixel.
	 */

	public final static int MANUAL_IMAGE_WIDTH = 1080;
	public final static int MANUAL_IMAGE_HEIGHT = 1920;
	/**
	 * 1080 / 1920 = 0.5625 (width over height).
	 */
	public final static double MANUAL_IMAGE_ASPECT = (double) MANUAL_IMAGE_WIDTH / (double) MANUAL_IMAGE_HEIGHT;

}
