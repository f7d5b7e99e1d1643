/*
 * Fills a list of error codes: each row shows the code, a thumbnail loaded off the main thread
 * from the app's assets, and, when morse text is present, a drawn morse pattern with its
 * repetition count. getView inflates a fresh row on every call and starts an ImageLoaderTask that
 * hides the row's progress bar once decoding ends.
 */
package de.synevia.efix_e35.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.synevia.efix_e35.R;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class ErrorCodeArrayAdapter extends ArrayAdapter {
	private List<ErrorCodeBeanContainer.CodeBean> mArrayList;
	private Context mContext;
	/**
	 * Holds only the panel created for the most recently built row.
	 */
	private MorseCodeDrawingPanel mDrawingPanel;
	
	public ErrorCodeArrayAdapter(Context context, int textViewResourceId,
			List<ErrorCodeBeanContainer.CodeBean> list) {
		super(context, textViewResourceId, list);
		
		mArrayList=list;
		mContext=context;
	}

	static class ErrorCodeViewHolder {
		ImageView image;
		LinearLayout morseDescription;
		LinearLayout morseContainer;
		TextView reason;
		TextView title;
		ProgressBar progressbar;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row, so per-row state such as an added morse panel never
		// carries over to another position.
		row = inflater.inflate(R.layout.error_code_item, parent, false);
		
		ErrorCodeViewHolder viewHolder = new ErrorCodeViewHolder();
		viewHolder.image=(ImageView) row.findViewById(R.id.errorCodeListImage);
		viewHolder.title=(TextView) row.findViewById(R.id.errorCode);
		viewHolder.morseContainer=(LinearLayout)row.findViewById(R.id.morseContainer);
		viewHolder.progressbar=(ProgressBar)row.findViewById(R.id.loadingCircle);
		
		viewHolder.progressbar.setVisibility(View.VISIBLE);
		
		ErrorCodeBeanContainer.CodeBean bean=mArrayList.get(position);
		viewHolder.title.setText(bean.getCode());

		// Asynchronously load image
        File file = new File(bean.getPath());        
        String path=file.getAbsolutePath();
        new ImageLoaderTask(viewHolder.image,viewHolder.progressbar).execute((path));
		
		// Rows without morse text hide both the repetition label and the morse container.
		if((null!=bean.getMorseCode())&&(bean.getMorseCode().length()>0)){
			if(null!=bean.getRepetitions()){
				TextView textView = (TextView)row.findViewById(R.id.tvRepetitions);
				textView.setText(bean.getRepetitions());
			}
			mDrawingPanel = new MorseCodeDrawingPanel(mContext,bean.getMorseCode());
			viewHolder.morseContainer.addView(mDrawingPanel);
			viewHolder.morseContainer.invalidate();
		}
		else{
			TextView textView = (TextView)row.findViewById(R.id.tvRepetitions);
			textView.setVisibility(View.GONE);
			viewHolder.morseContainer.setVisibility(View.GONE);
		}
		
		return row;
	}

	class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView mImageView;
		private ProgressBar mPorgressBar;
		private String mFileName;
		public ImageLoaderTask(ImageView imageView,ProgressBar progressBar) {
			mImageView = imageView;
			mPorgressBar = progressBar;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// asset path is made of the last folder and the file name
			String [] fileNames = params[0].split("/");
			// Example: "/x/codes/e12.png" splits into four parts and yields "codes/e12.png".
			mFileName = fileNames[fileNames.length-2];
			mFileName +="/";
			mFileName += fileNames[fileNames.length-1];
			AssetManager am = mContext.getAssets();
			try {
				InputStream is = am.open(mFileName);
				BitmapFactory.Options options = new BitmapFactory.Options();
	            // Decodes at a quarter of each dimension to save memory before cropping to a 300
	            // by 200 thumbnail.
	            options.inSampleSize = 4;
				Bitmap original = BitmapFactory.decodeStream(is,null, options);
				Bitmap thumbnail = ThumbnailUtils.extractThumbnail(original, 300,
						200);
				is.close();
				original.recycle();
				return thumbnail;
			} catch (Exception e) {
				// Any failure, such as a missing asset, yields null, which clears the image in
				// onPostExecute.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap thumbnail) {
			// Runs on the main thread, so touching the views here is allowed; the spinner is
			// hidden whether or not decoding worked.
			mImageView.setImageBitmap(thumbnail);
			mPorgressBar.setVisibility(View.GONE);
		}
	}
}
