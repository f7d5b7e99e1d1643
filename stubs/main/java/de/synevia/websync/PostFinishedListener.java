package de.synevia.websync;

/**
 * Replacement of the maker's web library (stubs/): the outcome of a PostValueRequest, on the main
 * thread.
 */
public interface PostFinishedListener {
	void onRequestSucceeded(String result);

	void onRequestError(String result);
}
