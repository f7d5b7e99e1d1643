package de.synevia.efix_e35.service;

import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import de.synevia.efix_e35.R;

/**
 * Plays the manual video named by the "file" extra, an asset, in a VideoView.
 */
public class VideoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);
		VideoView video = findViewById(R.id.videoView);
		// the player reads files, not assets: the video is copied to the cache first
		String name = getIntent().getStringExtra("file");
		File file = new File(getCacheDir(), new File(name).getName());
		try (InputStream in = getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		} catch (Exception e) {
			finish();
			return;
		}
		video.setVideoPath(file.getPath());
		video.start();
	}
}
