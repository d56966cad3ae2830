package jp.valdefen.network;

/**
 * Receives the answer of a {@link PostLocationAsyncTask}.
 */
public interface PostLocationAsyncTaskDelegate {

	/**
	 * Called on the main thread when the post ends (not when the task was cancelled).
	 *
	 * @param response the response body, or null when the post failed
	 */
	void onPostLocation(String response);
}
