package jp.valdefen.network;

/**
 * Receives the answer of a {@link PostLocationAsGuestAsyncTask}.
 */
public interface PostLocationAsGuestAsyncTaskDelegate {

	/**
	 * Called on the main thread when the post ends (not when the task was cancelled).
	 *
	 * @param jsonString the response body (JSON), or null when the post failed
	 */
	void onPostLocationAsGuest(String jsonString);
}
