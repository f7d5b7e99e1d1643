/*
 * Shows every page of one topic as a grid of square thumbnails and reports taps back to the
 * hosting activity. setTopic stores the topic, and refreshDataset, run on each onStart, copies its
 * pages into the list the adapter reads. Each bound grid cell starts an ImageLoaderTask that
 * decodes the page image from the app assets in the background. Views that received a bitmap are
 * collected so onDestroyView can recycle their bitmaps. Any failure while refreshing or resuming
 * falls back to the activity's topic list.
 */
package de.synevia.efix_e35.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.synevia.efix_e35.R;
import de.synevia.efix_e35.helpers.ScreenFunctions;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiViewFragment extends BaseFragment {
	/**
	 * Side length of every square thumbnail, set in onCreateView to half the screen width; being
	 * static, it is shared by all instances and read by the loader tasks.
	 */
	private static int THUMBSIZE;

	private OnPageSelectedListener mCallback;
	private VideoFragment.OnPlayVideoListener mVideoListener;

	private PageArrayAdapter mAdapter;
	private GridView mPreviewGrid;
	private ViewGroup mRootView;

	/**
	 * The same list object is handed to the adapter's constructor, so refreshDataset clears and
	 * refills it in place instead of replacing it.
	 */
	private List<ContentBean.Page> mPageArrayList;
	private ContentBean.Topic mTopic;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Filled in onPostExecute and emptied by recycleBitmaps.
	 */
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

	private class PageArrayAdapter extends ArrayAdapter<ContentBean.Page> {
		private class ViewHolder {
			public ImageView image;
			public TextView pageNum;
			public ProgressBar mprogressbar;
		}

		private BitmapFactory.Options mOptions;
		private int[] mThumbSize;

		public PageArrayAdapter() {

			super(mContext, R.layout.page_view_item, mPageArrayList);

			// Example: on a 720 px wide screen the limit is 360, so 1080 halves to 540, then to
			// 270, and is doubled back to 540.
			int minContainSize = getDisplayMetrics().widthPixels / 2; // Half the screen width
			int biggestSize = ManualActivity.MANUAL_IMAGE_WIDTH;

			while (biggestSize > minContainSize) {
				biggestSize /= 2;
			}

			biggestSize *= 2;

			mThumbSize = new int[2];
			mThumbSize[0] = biggestSize;
			// Height keeps the manual image aspect: 540 / (1080 / 1920) gives 960.
			mThumbSize[1] = (int) ((double) mThumbSize[0] / ManualActivity.MANUAL_IMAGE_ASPECT);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			ContentBean.Page currentPage = getItem(position);

			// A recycled cell keeps its views in the holder stored as its tag, so findViewById
			// runs only on inflation.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.page_view_item, parent, false);
				holder.pageNum = (TextView) convertView.findViewById(R.id.num);
				holder.image = (ImageView) convertView.findViewById(R.id.image);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (currentPage.getPageNum() == null) {
				holder.pageNum.setVisibility(View.GONE);
			} else {
				holder.pageNum.setText(currentPage.getPageNum());
				holder.pageNum.setVisibility(View.VISIBLE);
			}

			holder.mprogressbar = (ProgressBar) convertView.findViewById(R.id.loadingCircle2);
			File file = new File(currentPage.getPath());
			String path = file.getAbsolutePath();

			// Every bind starts a fresh load, which clears the image and shows the progress circle
			// until the bitmap arrives.
			new ImageLoaderTask(holder.image, holder.mprogressbar).execute(path);

			return convertView;
		}
	}

	class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
		private String mFileName;
		private ImageView mImageView;
		private ProgressBar mProgressBar;

		public ImageLoaderTask(ImageView imageView, ProgressBar progressBar) {
			this.mImageView = imageView;
			this.mProgressBar = progressBar;
			progressBar.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(null);

		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// Only the last path segment is kept, so "/x/manual/p1.png" opens the asset "p1.png".
			String[] paths = params[0].split("/");
			mFileName = paths[paths.length - 1];
			AssetManager assetManager = mContext.getAssets();
			Bitmap b;
			Bitmap bmap;

			try {
				InputStream is = assetManager.open(mFileName);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at half size in each dimension, so a 1080x1920 page becomes 540x960
				// before cropping.
				options.inSampleSize = 2;
				b = BitmapFactory.decodeStream(is, null, options);
				// Center-crops to a THUMBSIZE square.
				bmap = ThumbnailUtils.extractThumbnail(b, THUMBSIZE, THUMBSIZE);
				is.close();
				b.recycle();
			} catch (Exception ex) {
				// A missing or undecodable asset leaves the cell blank, and the progress circle is
				// still hidden.
				bmap = null;
			}

			return bmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			imageViews.add(mImageView);
			mImageView.setImageBitmap(bitmap);
			mProgressBar.setVisibility(View.GONE);
		}

	}

	// Container Activity must implement this interface
	public interface OnPageSelectedListener {
		void onPageSelected(ContentBean.Topic topic, int pageNum);

		void jumpToPage(String topicId, int pageNum, String srcTopic, int srcPage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		THUMBSIZE = ScreenFunctions.getScreenWidthPxl(getActivity())/2;
		mInflater = inflater;
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_manual_multiview, container, false);

		mPreviewGrid = (GridView) mRootView.findViewById(R.id.previewGrid);
		mPreviewGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Pages with a video start playback; all others open the single page view at the
			// tapped position.
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				ContentBean.Page selectedPage = mPageArrayList.get(pos);
				if (selectedPage.hasVideo()) {
					mVideoListener.onPlayVideo(selectedPage.getVideoPath());
				} else {
					mCallback.onPageSelected(mTopic, pos);
				}
			}
		});

		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Each cast fails right away if the activity lacks one of the two callback interfaces.
			mCallback = (OnPageSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPageSelectedListener");
		}
		try {
			mVideoListener = (VideoFragment.OnPlayVideoListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement VideoFragment.OnPlayVideoListener");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPreviewGrid.removeAllViewsInLayout();
		mPreviewGrid = null;
		// Frees the thumbnails after the grid is gone; a later setTopic then only refills the page
		// list.
		recycleBitmaps();
	}

	@Override
	public void onStart() {
		super.onStart();

		refreshDataset();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setActionBarListNavigationItem(mTopic.getTitle());
		} catch (Exception e) {
			((ManualActivity) getActivity()).showTopics();
		}
	}

	/**
	 * Calculate size for a picture that should be shown in lower resolution if
	 * its width and height are higher than the required width and height.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: a 1080x1920 image with 540x540 requested gives ratios 2 and 4, so 2 is
		// returned.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Take the smaller of both ratios
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Refresh the Pagelist and GridView
	 */
	private void refreshDataset() {
		// On any failure fall back to the topic list
		try {
			if (mPageArrayList == null) {
				mPageArrayList = new ArrayList<ContentBean.Page>();
			}
			mPageArrayList.clear();
			// A null topic throws here, which sends the user back to the topic list.
			mPageArrayList.addAll(Arrays.asList(mTopic.getPages()));

			if (mPreviewGrid != null) {
				mAdapter = (PageArrayAdapter) mPreviewGrid.getAdapter();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					mPreviewGrid.invalidateViews();
				} else {
					mAdapter = new PageArrayAdapter();
					mPreviewGrid.setAdapter(mAdapter);
				}
			}
		} catch (Exception e) {
			((ManualActivity) getActivity()).showTopics();
		}
	}


	/**
	 * Set the topic whose pages are shown.
	 */
	public void setTopic(ContentBean.Topic topic) {
		mTopic = topic;
		// Before the first onStart has built an adapter, the topic is only stored, and onStart
		// loads it later.
		if (mAdapter != null) {
			if (mPreviewGrid != null) {
				mPreviewGrid.removeAllViewsInLayout();
			}
			refreshDataset();
		}
	}

	protected void recycleBitmaps() {
		for (ImageView img : imageViews) {
			try {
				((BitmapDrawable) img.getDrawable()).getBitmap().recycle();
			} catch (NullPointerException npe) {
				// Images whose load failed have no drawable, so they are skipped.
				;
			}
		}
		imageViews.clear();
	}
}
