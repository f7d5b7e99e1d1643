package de.synevia.websync;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement of the maker's web library (stubs/): a form-encoded HTTP POST of all pairs off the
 * main thread; the answer's body or the error is reported on the main thread.
 */
public class PostValueRequest {

	private final List<NameValuePair> mPairs;
	private final String mUrl;
	private final PostFinishedListener mListener;

	public PostValueRequest(List<NameValuePair> pairs, String url, Object unused, PostFinishedListener listener) {
		mPairs = pairs;
		mUrl = url;
		mListener = listener;
	}

	public void execute(NameValuePair... morePairs) {
		final List<NameValuePair> pairs = new ArrayList<>(mPairs);
		pairs.addAll(Arrays.asList(morePairs));
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				String body = post(pairs);
				mainThread.post(() -> mListener.onRequestSucceeded(body));
			} catch (Exception e) {
				mainThread.post(() -> mListener.onRequestError(e.toString()));
			}
		}, "PostValueRequest").start();
	}

	private String post(List<NameValuePair> pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : pairs) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
				return body.toString("UTF-8").trim();
			}
		} finally {
			connection.disconnect();
		}
	}
}
