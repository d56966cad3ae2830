package jp.valdefen.network;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.valdefen.util.HTTP;

/**
 * Posts the measured locations as a guest check-in (with app id, guest user id, time and hash)
 * off the main thread and hands the JSON answer to a {@link PostLocationAsGuestAsyncTaskDelegate}.
 */
public class PostLocationAsGuestAsyncTask extends AsyncTask<Void, Void, String> {

	private final String url;
	private final HashMap<String, Location> locations;
	private final String appId;
	private final String guestUserId;
	private final String time;
	private final String hash;
	private PostLocationAsGuestAsyncTaskDelegate delegate;

	/**
	 * @param context     caller's context (not kept)
	 * @param url         guest check-in post URL
	 * @param locations   latest location per provider name
	 * @param appId       app id (form {@code aid})
	 * @param guestUserId guest user id (form {@code guid})
	 * @param time        time given by the page (form {@code time})
	 * @param hash        hash given by the page (form {@code hash})
	 */
	public PostLocationAsGuestAsyncTask(final Context context, final String url, final HashMap<String, Location> locations,
			final String appId, final String guestUserId, final String time, final String hash) {
		this.url = url;
		this.locations = locations;
		this.appId = appId;
		this.guestUserId = guestUserId;
		this.time = time;
		this.hash = hash;
	}

	/** Sets the receiver of the answer. */
	public void setDelegate(final PostLocationAsGuestAsyncTaskDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected String doInBackground(final Void... params) {
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put(PostLocationAsyncTask.PARAM_LOCATIONS, PostLocationAsyncTask.toJsonArray(this.locations));
		form.put("aid", this.appId);
		form.put("guid", this.guestUserId);
		form.put("time", this.time);
		form.put("hash", this.hash);
		return HTTP.post(this.url, form);
	}

	@Override
	protected void onPostExecute(final String result) {
		// Not called after cancel(), so a cancelled task reports nothing.
		if (this.delegate != null) {
			this.delegate.onPostLocationAsGuest(result);
		}
	}
}
