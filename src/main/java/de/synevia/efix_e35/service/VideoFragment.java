package de.synevia.efix_e35.service;

/**
 * Holds the interface through which the manual's pages ask for a video to be played.
 */
public class VideoFragment {

	public interface OnPlayVideoListener {
		void onPlayVideo(String filepath);
	}
}
