package jp.valdefen.network;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.valdefen.util.HTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the measured locations (check-in) to the check-in URL off the main thread
 * and hands the response body to a {@link PostLocationAsyncTaskDelegate}.
 */
public class PostLocationAsyncTask extends AsyncTask<Void, Void, String> {

	/** Form parameter holding the JSON array of locations. */
	static final String PARAM_LOCATIONS = "locations";

	private final String checkinUrl;
	private final HashMap<String, Location> locations;
	private PostLocationAsyncTaskDelegate delegate;

	/**
	 * @param context    caller's context (not kept)
	 * @param checkinUrl URL the locations are posted to
	 * @param locations  latest location per provider name
	 */
	public PostLocationAsyncTask(final Context context, final String checkinUrl, final HashMap<String, Location> locations) {
		this.checkinUrl = checkinUrl;
		this.locations = locations;
	}

	/** Sets the receiver of the answer. */
	public void setDelegate(final PostLocationAsyncTaskDelegate delegate) {
		this.delegate = delegate;
	}

	/** @return the URL this task posts to (to retry a failed post at the same URL) */
	public String getCheckinUrl() {
		return this.checkinUrl;
	}

	@Override
	protected String doInBackground(final Void... params) {
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put(PARAM_LOCATIONS, toJsonArray(this.locations));
		return HTTP.post(this.checkinUrl, form);
	}

	@Override
	protected void onPostExecute(final String result) {
		// Not called after cancel(), so a cancelled task reports nothing.
		if (this.delegate != null) {
			this.delegate.onPostLocation(result);
		}
	}

	/**
	 * Builds the {@code locations} form value: a JSON array of
	 * {"provider","latitude","longitude","accuracy","time"}, one per location.
	 *
	 * @param locations locations per provider name
	 * @return the JSON array as a string ("[]" when there are none)
	 */
	static String toJsonArray(final HashMap<String, Location> locations) {
		final JSONArray array = new JSONArray();
		for (final Location location : locations.values()) {
			try {
				final JSONObject json = new JSONObject();
				json.put("provider", location.getProvider());
				json.put("latitude", location.getLatitude());
				json.put("longitude", location.getLongitude());
				json.put("accuracy", (double) location.getAccuracy());
				json.put("time", location.getTime());
				array.put(json);
			} catch (final JSONException e) {
				// Only thrown for NaN/infinite numbers; such a fix is skipped.
			}
		}
		return array.toString();
	}
}
